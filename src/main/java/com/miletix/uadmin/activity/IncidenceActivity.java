/*
 * Hosts an IncidenceFragment for one incidence within its project, zone and location.
 * getCallingIntent packs all four objects as Parcelable extras. onCreate unpacks them with the
 * same keys and passes them to the fragment factory in the same order.
 */
package com.miletix.uadmin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.FrameLayout;

import com.miletix.uadmin.Extra;
import com.miletix.uadmin.R;
import com.miletix.uadmin.domain.Incidence;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.domain.Project;
import com.miletix.uadmin.domain.Zone;
import com.miletix.uadmin.fragment.IncidenceFragment;

public class IncidenceActivity extends SecuredActivity {
    /**
     * This key is private, so only getCallingIntent can supply the incidence to this screen.
     */
    private static final String EXTRA_INCIDENCE = "com.miletix.uadmin.activity.EXTRA_INCIDENCE";

    public static Intent getCallingIntent(Context context,
                                          Project project,
                                          Zone zone,
                                          Location location,
                                          Incidence incidence) {
        Intent intent = new Intent(context, IncidenceActivity.class);
        intent.putExtra(Extra.EXTRA_PROJECT, project);
        intent.putExtra(Extra.EXTRA_ZONE, zone);
        intent.putExtra(Extra.EXTRA_LOCATION, location);
        intent.putExtra(EXTRA_INCIDENCE, incidence);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because window features cannot be
        // requested once content exists.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        // The container id is the target of the add transaction, and lets the restored fragment be
        // reattached to the same view.
        frame.setId(R.id.f_for_fragment);
        setContentView(frame);
        setSupportProgressBarIndeterminateVisibility(false);
        // Skipped on recreation, because the fragment manager already restores the fragment it
        // added the first time.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Project project = intent.getParcelableExtra(Extra.EXTRA_PROJECT);
            Zone zone = intent.getParcelableExtra(Extra.EXTRA_ZONE);
            Location location = intent.getParcelableExtra(Extra.EXTRA_LOCATION);
            // getParcelableExtra returns null for a missing key, and that null is passed on to the
            // fragment unchanged.
            Incidence incidence = intent.getParcelableExtra(EXTRA_INCIDENCE);
            Fragment fragment = IncidenceFragment.newInstance(
                    project,
                    zone,
                    location,
                    incidence);
            getSupportFragmentManager().beginTransaction().add(R.id.f_for_fragment, fragment).commit();
        }
    }
}
