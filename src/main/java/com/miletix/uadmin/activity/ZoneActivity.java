/*
 * Hosts a ZoneFragment for one project and zone, either in maintenance or in installation mode.
 * The static factory methods pack the project, zone, action, keyword and device type and status
 * lists into an intent. onCreate unpacks that intent and passes every value to
 * ZoneFragment.newInstance. The fragment is added only on first creation, so after recreation the
 * fragment manager's restored instance is reused.
 */
package com.miletix.uadmin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.FrameLayout;

import com.miletix.uadmin.Action;
import com.miletix.uadmin.Extra;
import com.miletix.uadmin.R;
import com.miletix.uadmin.domain.DeviceStatus;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.domain.Project;
import com.miletix.uadmin.domain.Zone;
import com.miletix.uadmin.fragment.ZoneFragment;

import java.util.ArrayList;

public class ZoneActivity extends SecuredActivity {

    /**
     * These keys belong to this activity only; project, zone and action use the shared keys from
     * Extra.
     */
    private static final String EXTRA_KEYWORD =
            "com.miletix.uadmin.activity.ZoneActivity.EXTRA_KEYWORD";

    private static final String EXTRA_DEVICE_TYPES =
            "com.miletix.uadmin.activity.ZoneActivity.EXTRA_DEVICE_TYPES";
    private static final String EXTRA_DEVICE_STATUS =
            "com.miletix.uadmin.activity.ZoneActivity.EXTRA_DEVICE_STATUS";

    /**
     * Same as the installation variant except for the Action value passed along.
     */
    public static Intent getCallingIntentMaintenance(Context context, Project project, Zone zone,
            String keyword, ArrayList<DeviceType> deviceTypes,
            ArrayList<DeviceStatus> deviceStatus) {
        return getCallingIntent(context, project, zone, Action.maintenance, keyword, deviceTypes,
                deviceStatus);
    }

    public static Intent getCallingIntentInstallation(Context context, Project project, Zone zone,
            String keyword, ArrayList<DeviceType> deviceTypes,
            ArrayList<DeviceStatus> deviceStatus) {
        return getCallingIntent(context, project, zone, Action.installation, keyword, deviceTypes,
                deviceStatus);
    }

    private static Intent getCallingIntent(Context context, Project project, Zone zone,
            Action action, String keyword, ArrayList<DeviceType> deviceTypes,
            ArrayList<DeviceStatus> deviceStatus) {
        Intent intent = new Intent(context, ZoneActivity.class);
        intent.putExtra(Extra.EXTRA_PROJECT, project);
        intent.putExtra(Extra.EXTRA_ZONE, zone);
        // The cast selects the Parcelable overload of putExtra, matching the getParcelableExtra
        // call that reads it back in onCreate.
        intent.putExtra(Extra.EXTRA_ACTION, (Parcelable) action);
        intent.putExtra(EXTRA_KEYWORD, keyword);
        intent.putExtra(EXTRA_DEVICE_TYPES, deviceTypes);
        intent.putExtra(EXTRA_DEVICE_STATUS, deviceStatus);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // The container is built in code and given a fixed id so the fragment transaction below
        // can target it.
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.f_for_fragment);
        setContentView(frame);

        // The progress spinner starts hidden; only the feature was enabled above.
        setSupportProgressBarIndeterminateVisibility(false);

        // On recreation the fragment manager restores the earlier fragment, so adding another
        // would stack a duplicate.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            ArrayList<DeviceType> deviceType = intent.getParcelableArrayListExtra(
                    EXTRA_DEVICE_TYPES);
            ArrayList<DeviceStatus> deviceStatus = intent.getParcelableArrayListExtra(
                    EXTRA_DEVICE_STATUS);
            Fragment newFragment = ZoneFragment.newInstance(
                    intent.getParcelableExtra(Extra.EXTRA_PROJECT),
                    intent.getParcelableExtra(Extra.EXTRA_ZONE),
                    intent.getParcelableExtra(Extra.EXTRA_ACTION),
                    intent.getStringExtra(EXTRA_KEYWORD), deviceType, deviceStatus
            );
            getSupportFragmentManager().beginTransaction().add(R.id.f_for_fragment, newFragment)
                    .commit();
        }
    }
}
