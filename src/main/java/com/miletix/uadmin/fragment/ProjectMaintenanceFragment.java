/*
 * Maintenance mode of the project screen. Zones open through ZoneActivity's maintenance intent and
 * the title is the maintenance string. No menu items are added beyond ProjectFragment's.
 */
package com.miletix.uadmin.fragment;

import com.miletix.uadmin.R;
import com.miletix.uadmin.activity.ZoneActivity;
import com.miletix.uadmin.domain.DeviceStatus;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.domain.Zone;

import java.util.ArrayList;

public class ProjectMaintenanceFragment extends ProjectFragment {
    @Override
    protected void openZone(Zone zone, String keyword, ArrayList<DeviceType> selectedDeviceTypes, ArrayList<DeviceStatus> selectedDeviceStatus) {
        // Filters are forwarded unchanged, as in installation mode.
        startActivity(ZoneActivity.getCallingIntentMaintenance(getActivity(), getProject(), zone,
                keyword, selectedDeviceTypes, selectedDeviceStatus));
    }

    @Override
    protected int getTitle() {
        return R.string.action_maintenance;
    }
}
