/*
 * Screen that hosts a ManageServerFragment and takes no extras; it extends AppCompatActivity, not
 * SecuredActivity.
 */
package com.miletix.uadmin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.FrameLayout;

import com.miletix.uadmin.R;
import com.miletix.uadmin.fragment.ManageServerFragment;

public class ManageServersActivity extends AppCompatActivity {
    public static Intent getCallingIntent(Context context) {
        return new Intent(context, ManageServersActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come before super.onCreate and setContentView, since window features are only
        // accepted before content is added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        // This is the container id used by the fragment transaction below.
        frame.setId(R.id.f_for_fragment);
        setContentView(frame);

        setSupportProgressBarIndeterminateVisibility(false);

        // Skipped after recreation, when the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Fragment fragment = ManageServerFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.f_for_fragment, fragment).commit();
        }
    }
}
