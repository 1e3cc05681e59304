/*
 * Entry screen that starts crash reporting, goes straight to MainActivity when a user token is
 * already stored, and otherwise shows a LoginFragment. It extends AppCompatActivity rather than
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

import com.crashlytics.android.Crashlytics;
import com.miletix.uadmin.App;
import com.miletix.uadmin.R;
import com.miletix.uadmin.controller.UserController;
import com.miletix.uadmin.fragment.LoginFragment;

import io.fabric.sdk.android.Fabric;

public class LoginActivity extends AppCompatActivity {
    public static Intent getCallingIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        // Crash reporting is started first, ahead of the token check.
        Fabric.with(this, new Crashlytics());
        if (new UserController(this).getUserToken() != null) {
            startActivity(MainActivity.getCallingIntent(this));
            // finish() does not return from onCreate, so the layout and fragment below are still
            // built while the screen closes.
            finish();
        }

        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.f_for_fragment);
        setContentView(frame);

        setSupportProgressBarIndeterminateVisibility(false);
        // The title is the app name, " v" and the version, so version 1.4 gives "<name> v1.4"; the
        // subtitle is the package name.
        getSupportActionBar().setTitle(getString(R.string.prompt_app_name) + " v" + App.getInstance().getAppVersion());
        getSupportActionBar().setSubtitle(App.getInstance().getPackageName());

        if (savedInstanceState == null) {
            Fragment fragment = LoginFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.f_for_fragment, fragment).commit();
        }
    }
}
