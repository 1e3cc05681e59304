/*
 * Hosts a SearchFragment for a keyword passed in the launching Intent. onCreate builds a
 * FrameLayout container in code, then, on first creation only, reads the keyword and adds the
 * fragment.
 */
package com.miletix.uadmin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.FrameLayout;

import com.miletix.uadmin.R;
import com.miletix.uadmin.fragment.SearchFragment;

public class SearchActivity extends SecuredActivity {
    /**
     * The key is private, so getCallingIntent is the only way to pass a keyword to this screen.
     */
    private static final String EXTRA_KEYWORD = "com.miletix.uadmin.activity.SearchActivity.EXTRA_KEYWORD";

    public static Intent getCallingIntent(Context context, String keyword) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(EXTRA_KEYWORD, keyword);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate and setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.f_for_fragment);
        setContentView(frame);
        setSupportProgressBarIndeterminateVisibility(false);

        if (savedInstanceState == null) {
            // getStringExtra returns null if the intent was built without a keyword.
            String keyword = getIntent().getStringExtra(EXTRA_KEYWORD);
            Fragment fragment = SearchFragment.newInstance(keyword);
            getSupportFragmentManager().beginTransaction().add(R.id.f_for_fragment, fragment).commit();
        }
    }
}
