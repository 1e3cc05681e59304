/*
 * Hosts a FailingLocationsFragment for one project and one kind of failing device. Callers build
 * the launching Intent with getCallingIntent, which stores both values as extras. onCreate reads
 * them back by the same keys and adds the fragment into a FrameLayout created in code. The nested
 * FailingDevice enum travels through the Intent as its ordinal.
 */
package com.miletix.uadmin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.Window;
import android.widget.FrameLayout;

import com.miletix.uadmin.Extra;
import com.miletix.uadmin.R;
import com.miletix.uadmin.domain.Project;
import com.miletix.uadmin.fragment.FailingLocationsFragment;

public class FailingLocationsActivity extends SecuredActivity {
    private static final String EXTRA_FAILING_DEVICE =
            "com.miletix.uadmin.activity.EXTRA_FAILING_DEVICE";

    public static Intent getCallingIntent(Context context,
                                          Project project,
                                          FailingDevice failingDevice) {
        Intent intent = new Intent(context, FailingLocationsActivity.class);
        intent.putExtra(Extra.EXTRA_PROJECT, project);
        // The cast selects the Parcelable overload of putExtra. An enum is also Serializable, so
        // without the cast the call would be ambiguous.
        intent.putExtra(EXTRA_FAILING_DEVICE, (Parcelable) failingDevice);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this call precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        // The fixed id gives the fragment transaction a container to target, and lets the fragment
        // manager find it again after recreation.
        frame.setId(R.id.f_for_fragment);
        setContentView(frame);
        setSupportProgressBarIndeterminateVisibility(false);

        // The fragment is added only on first creation. After a restore, the fragment manager
        // re-attaches the existing fragment, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Project project = intent.getParcelableExtra(Extra.EXTRA_PROJECT);
            FailingDevice failingDevice = intent.getParcelableExtra(EXTRA_FAILING_DEVICE);
            Fragment fragment = FailingLocationsFragment.newInstance(project, failingDevice);
            getSupportFragmentManager().beginTransaction().add(R.id.f_for_fragment, fragment).commit();
        }
    }

    public enum FailingDevice implements Parcelable {
        communicationDevice,
        otherDevice;

        public static final Creator<FailingDevice> CREATOR = new Creator<FailingDevice>() {
            @Override
            public FailingDevice createFromParcel(Parcel source) {
                // Mirrors writeToParcel: the stored int is used directly as an index into
                // values().
                return values()[source.readInt()];
            }

            @Override
            public FailingDevice[] newArray(int size) {
                return new FailingDevice[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }
}
