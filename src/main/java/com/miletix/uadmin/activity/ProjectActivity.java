/*
 * Hosts a ProjectFragment for a project in either maintenance or installation mode. The two public
 * factory methods differ only in the Action they pass to the private getCallingIntent. onCreate
 * reads the project and action back and gives both to the fragment.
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
import com.miletix.uadmin.domain.Project;
import com.miletix.uadmin.fragment.ProjectFragment;

public class ProjectActivity extends SecuredActivity {

    public static Intent getCallingIntentMaintenance(Context context, Project project) {
        return getCallingIntent(context, project, Action.maintenance);
    }

    public static Intent getCallingIntentInstallation(Context context, Project project) {
        return getCallingIntent(context, project, Action.installation);
    }

    /**
     * Private, so callers can launch this screen only with the maintenance or installation action.
     */
    private static Intent getCallingIntent(Context context, Project project, Action action) {
        Intent intent = new Intent(context, ProjectActivity.class);
        intent.putExtra(Extra.EXTRA_PROJECT, project);
        // Casting to Parcelable picks that putExtra overload, since an enum also matches the
        // Serializable one.
        intent.putExtra(Extra.EXTRA_ACTION, (Parcelable) action);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate, as window features must be set before the content view.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.f_for_fragment);
        setContentView(frame);
        setSupportProgressBarIndeterminateVisibility(false);

        // Only on first creation; after a restore, the saved fragment is already back in the
        // container.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Project project = intent.getParcelableExtra(Extra.EXTRA_PROJECT);
            Action action = intent.getParcelableExtra(Extra.EXTRA_ACTION);
            Fragment projectFragment = ProjectFragment.newInstance(project, action);
            getSupportFragmentManager().beginTransaction().add(R.id.f_for_fragment, projectFragment).commit();
        }
    }
}
