/*
 * Home screen behind SecuredActivity that hosts MainFragment and turns the back button into a
 * logout prompt. Pressing back shows a YesNoDialog; a yes answer comes back through onYesClicked
 * and runs LogoutHelper.logout, while no does nothing.
 */
package com.miletix.uadmin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.FrameLayout;

import com.miletix.uadmin.App;
import com.miletix.uadmin.R;
import com.miletix.uadmin.dialog.YesNoDialog;
import com.miletix.uadmin.fragment.MainFragment;
import com.miletix.uadmin.helper.LogoutHelper;

public class MainActivity extends SecuredActivity implements YesNoDialog.YesNoListener {
    public static Intent getCallingIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.f_for_fragment);
        setContentView(frame);
        setSupportProgressBarIndeterminateVisibility(false);
        // Same title form as the login screen: app name, " v", then the version, with the package
        // name as subtitle.
        getSupportActionBar().setTitle(getString(R.string.prompt_app_name) + " v" + App.getInstance().getAppVersion());
        getSupportActionBar().setSubtitle(App.getInstance().getPackageName());

        // Only on a first start, since after recreation the fragment manager already holds the
        // restored fragment.
        if (savedInstanceState == null) {
            Fragment fragment = MainFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.f_for_fragment, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back alone cannot close this screen; leaving
        // goes through the dialog.
        YesNoDialog.newInstance(getString(R.string.action_logout), getString(R.string.message_confirm_logout)).show(getSupportFragmentManager(), null);
    }

    private void logout() {
        LogoutHelper.logout(this);
    }

    @Override
    public void onYesClicked() {
        logout();
    }

    @Override
    public void onNoClicked() {
    }
}
