/*
 * Shows a zone's locations for maintenance: a tap opens the location's detail screen, and a long
 * press offers only a refresh. Loaded locations whose status is white are dropped before the base
 * class displays them, and the status list offered here leaves white out as well.
 */
package com.miletix.uadmin.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.Loader;

import com.miletix.uadmin.Action;
import com.miletix.uadmin.R;
import com.miletix.uadmin.activity.LocationActivity;
import com.miletix.uadmin.dialog.OptionSelectorDialog;
import com.miletix.uadmin.domain.DeviceStatus;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.task.MyLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZoneMaintenanceFragment extends ZoneFragment {

    /**
     * Request code for the long-press menu; any other code is passed on to ZoneFragment.
     */
    private static final int REQUEST_CODE_ACTION_SELECTOR = 4;

    @Override
    protected void onItemClicked(Location location) {
        startActivity(LocationActivity.getCallingIntent(
                getActivity(),
                getProject(),
                getZone(),
                location
        ));
    }

    @Override
    protected boolean onItemLongClicked(Location location) {
        // Refresh is the only action, but the same option dialog and result routing as the
        // installation screen are used.
        List<Action> actions = new ArrayList<>();
        actions.add(Action.refresh);

        OptionSelectorDialog.newInstance(
                this,
                REQUEST_CODE_ACTION_SELECTOR,
                getString(R.string.title_select_action_dialog),
                location,
                actions.toArray(new Action[actions.size()])
        ).show(getFragmentManager(), null);

        // Returning true reports the long press as handled.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ACTION_SELECTOR:
                if (resultCode == Activity.RESULT_OK) {
                    Location location =
                            data.getParcelableExtra(OptionSelectorDialog.EXTRA_DATA);
                    Action action =
                            data.getParcelableExtra(OptionSelectorDialog.EXTRA_OPTION);

                    switch (action) {
                        case refresh:
                            refresh(location.getId());
                            break;
                        default:
                            throw new RuntimeException("wtf?");
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected int getTitle() {
        return R.string.action_maintenance;
    }

    @Override
    public void onLoadFinished2(Loader<MyLoader.LoaderData<List<Location>>> loader, List<Location> data) {
        // Filters into a new list, leaving the loader's list untouched; for example, locations
        // with statuses green, white and red pass only green and red to the base class.
        List<Location> d = new ArrayList<>();

        for (Location l : data) {
            if (!l.getStatus().equals(DeviceStatus.white)) {
                d.add(l);
            }
        }

        super.onLoadFinished2(loader, d);
    }

    @Override
    protected List<DeviceStatus> getPossibleDeviceStatus() {
        // Consistent with the filter above: white is absent because no white location is shown.
        return Arrays.asList(DeviceStatus.green, DeviceStatus.red, DeviceStatus.yellow, DeviceStatus.grey);
    }
}
