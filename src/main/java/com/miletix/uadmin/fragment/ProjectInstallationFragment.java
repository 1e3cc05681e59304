/*
 * Installation mode of the project screen. Zone openings use ZoneActivity's installation intent,
 * and the title is the installation string. It adds a menu whose two entries open
 * FailingLocationsActivity for failing communication network devices or for other failing devices.
 */
package com.miletix.uadmin.fragment;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.miletix.uadmin.R;
import com.miletix.uadmin.activity.FailingLocationsActivity;
import com.miletix.uadmin.activity.ZoneActivity;
import com.miletix.uadmin.domain.DeviceStatus;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.domain.Zone;

import java.util.ArrayList;

public class ProjectInstallationFragment extends ProjectFragment {
    @Override
    protected void openZone(Zone zone, String keyword, ArrayList<DeviceType> selectedDeviceTypes, ArrayList<DeviceStatus> selectedDeviceStatus) {
        // The keyword and the selected device type and status filters are forwarded unchanged.
        startActivity(ZoneActivity.getCallingIntentInstallation(getActivity(), getProject(), zone,
                keyword, selectedDeviceTypes, selectedDeviceStatus));
    }

    @Override
    protected int getTitle() {
        return R.string.action_installation;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The parent menu is inflated first and this menu's items are added to it.
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.project_installation_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        // Only the two failing-location items are handled here. Any other id is left to
        // ProjectFragment, and its result is returned.
        switch (item.getItemId()) {
            case R.id.action_failing_communication_network:
                consumed = true;

                openFailingCommunicationNetwork();
                break;
            case R.id.action_failing_other_devices:
                consumed = true;

                openFailingOtherDevices();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    private void openFailingCommunicationNetwork() {
        // This differs from openFailingOtherDevices only in the FailingDevice value passed.
        startActivity(FailingLocationsActivity.getCallingIntent(getActivity(), getProject(),
                FailingLocationsActivity.FailingDevice.communicationDevice));
    }

    private void openFailingOtherDevices() {
        startActivity(FailingLocationsActivity.getCallingIntent(getActivity(), getProject(),
                FailingLocationsActivity.FailingDevice.otherDevice));
    }
}
