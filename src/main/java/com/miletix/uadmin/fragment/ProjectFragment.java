/*
 * Lists the zones of one project, for either maintenance or installation work. newInstance picks
 * the concrete subclass from the Action and stores the project and action in the arguments.
 * onCreate reads the project back and starts loader 0, whose ProjectLoader fetches the zones that
 * onLoadFinished2 shows through a ZoneAdapter. Tapping a zone opens a FilterDialog, and the report
 * menu item opens an email dialog; both answer through onActivityResult, told apart by request
 * code, and lead to openZone in the subclass or to a ReportTask. The action bar spinner is shown
 * when loading or reporting starts and hidden when it ends.
 */
package com.miletix.uadmin.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.miletix.uadmin.Action;
import com.miletix.uadmin.App;
import com.miletix.uadmin.R;
import com.miletix.uadmin.adapter.ZoneAdapter;
import com.miletix.uadmin.dialog.EditTextDialog;
import com.miletix.uadmin.dialog.FilterDialog;
import com.miletix.uadmin.domain.DeviceStatus;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.domain.Project;
import com.miletix.uadmin.domain.Zone;
import com.miletix.uadmin.task.MyLoader;
import com.miletix.uadmin.task.ProjectLoader;
import com.miletix.uadmin.task.ReportTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the action bar title and decide what openZone does with a chosen zone and its
 * filters.
 */
public abstract class ProjectFragment extends MiletixListFragment<Zone> {
    /**
     * Request codes that tell the two dialog results apart in onActivityResult, so the two values
     * must differ.
     */
    private static final int REQUEST_CODE_REPORT = 2;
    private static final int REQUEST_CODE_FILTER = 3;

    /**
     * Set from the arguments in onCreate and used for the loader arguments, the subtitle and
     * reports; it is null before onCreate.
     */
    private Project project;

    public static ProjectFragment newInstance(Project project, Action action) {
        ProjectFragment projectFragment;

        // Only the two known actions map to a subclass; any other value throws.
        switch (action) {
            case maintenance:
                projectFragment = new ProjectMaintenanceFragment();
                break;
            case installation:
                projectFragment = new ProjectInstallationFragment();
                break;
            default:
                throw new RuntimeException("wtf?");
        }

        // Both values go into the arguments rather than fields, so getAction and onCreate can read
        // them back after the fragment is recreated.
        projectFragment.setArguments(getCallingArguments(project, action));

        return projectFragment;
    }

    private static Bundle getCallingArguments(Project project, Action action) {
        Bundle args = new Bundle();

        args.putParcelable(ARG_PROJECT, project);
        args.putParcelable(ARG_ACTION, action);

        return args;
    }

    public Project getProject() {
        return project;
    }

    @Override
    protected int getEmptyText() {
        return R.string.prompt_no_zones_in_project;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before createArgsLoader below, which reads project.getId().
        project = getArguments().getParcelable(ARG_PROJECT);

        // Passes forceRefresh false; only refresh asks the loader to force a reload.
        getLoaderManager().initLoader(0, createArgsLoader(false), this);
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);


        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getTitle());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(project.toString());

        setHasOptionsMenu(true);
    }

    @Override
    protected Bundle createArgsLoader(boolean forceRefresh) {
        Bundle bundle = new Bundle();

        bundle.putBoolean(ARG_FORCE_REFRESH, forceRefresh);
        // Only the project id is passed, under the same ARG_PROJECT key that onCreateLoader reads
        // back as a string.
        bundle.putString(ARG_PROJECT, project.getId());

        return bundle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.project_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case R.id.action_refresh:
                consumed = true;

                refresh();
                break;
            case R.id.action_report:
                consumed = true;

                report();
                break;
            default:
                // Items this fragment does not know fall through to the default handling.
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view from the parent is built inside fragment_project and appended as its last
        // child, so that layout wraps the list.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_project, container, false);
        View listLayout = super.onCreateView(inflater, layout, savedInstanceState);
        layout.addView(listLayout);

        return layout;
    }

    @Override
    protected final void onItemClicked(Zone zone) {
        // The zone and the current action go to the dialog, which returns the zone and the filter
        // choices under REQUEST_CODE_FILTER.
        FilterDialog.newInstance(this, REQUEST_CODE_FILTER, zone, getAction())
                .show(getFragmentManager(), null);
    }

    private void report() {
        // The email input type sets the dialog's keyboard for an address, which comes back under
        // REQUEST_CODE_REPORT.
        EditTextDialog.newInstance(this, REQUEST_CODE_REPORT, getString(R.string.title_report_dialog),
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).show(getFragmentManager(), null);
    }

    private void report(String email) {
        // The task gets the project id, null and the address; on completion it hides the spinner
        // only if the fragment still has an activity, and shows any failure toast through the
        // application instance, so it does not depend on that activity.
        new ReportTask(getActivity(), getAction()) {
            @Override
            protected void onPostExecute(Boolean ok) {
                AppCompatActivity activity = (AppCompatActivity) ProjectFragment.this.getActivity();
                if (activity != null) {
                    activity.setSupportProgressBarIndeterminateVisibility(false);
                }

                if (!ok) {
                    Toast.makeText(App.getInstance(), R.string.error_report_send, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(project.getId(), null, email);

        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
    }

    private Action getAction() {
        // The action is read from the arguments each time instead of being kept in a field.
        return getArguments().getParcelable(ARG_ACTION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled dialogs and unknown request codes do nothing.
        switch (requestCode) {
            case REQUEST_CODE_REPORT:
                if (resultCode == Activity.RESULT_OK) {
                    String email = data.getStringExtra(EditTextDialog.EXTRA_STRING);
                    report(email);
                }
                break;
            case REQUEST_CODE_FILTER:
                if (resultCode == Activity.RESULT_OK) {
                    Zone zone = data.getParcelableExtra(FilterDialog.EXTRA_PARCELABLE);
                    String keyword = data.getStringExtra(FilterDialog.EXTRA_KEYWORD);
                    ArrayList<DeviceType> selectedDeviceTypes = data
                            .getParcelableArrayListExtra(FilterDialog.EXTRA_SELECTED_TYPES);
                    ArrayList<DeviceStatus> selectedDeviceStatus = data
                            .getParcelableArrayListExtra(FilterDialog.EXTRA_SELECTED_STATES);

                    // The subclass decides how the chosen zone is opened with the keyword, device
                    // types and statuses from the dialog.
                    openZone(zone, keyword, selectedDeviceTypes, selectedDeviceStatus);
                }
                break;
        }
    }

    protected abstract void openZone(Zone zone, String keyword, ArrayList<DeviceType> selectedDeviceTypes, ArrayList<DeviceStatus> selectedDeviceStatus);
    protected abstract int getTitle();

    @Override
    public Loader<MyLoader.LoaderData<List<Zone>>> onCreateLoader(int id, Bundle args) {
        // The force flag is false on the first load and true after refresh, as set by
        // createArgsLoader.
        return new ProjectLoader(getActivity(), args.getString(ARG_PROJECT),
                args.getBoolean(ARG_FORCE_REFRESH));
    }

    @Override
    public void onLoadFinished2(Loader<MyLoader.LoaderData<List<Zone>>> loader,
                                List<Zone> data) {
        // Each finished load builds a new adapter, replacing the whole list, then hides the
        // spinner shown by onCreate or refresh.
        setListAdapter(new ZoneAdapter(getActivity(), data));
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onLoaderReset(Loader<MyLoader.LoaderData<List<Zone>>> loader) {
    }
}
