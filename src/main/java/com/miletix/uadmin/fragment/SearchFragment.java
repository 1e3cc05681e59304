/*
 * Shows search results for a keyword passed in through newInstance, each result pairing a project
 * with one of its zones. The keyword is stored in the arguments, read in onCreate and handed to a
 * SearchLoader through loader 0, and the results are shown with a ProjectZoneAdapter. Tapping a
 * result starts a chain of two dialogs: OptionSelectorDialog offers the actions the project
 * permits, then FilterDialog collects a keyword, device types and statuses. Both answers arrive in
 * onActivityResult, told apart by request code. The last answer starts the main, project and zone
 * screens for the chosen action.
 */
package com.miletix.uadmin.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.miletix.uadmin.Action;
import com.miletix.uadmin.R;
import com.miletix.uadmin.activity.MainActivity;
import com.miletix.uadmin.activity.ProjectActivity;
import com.miletix.uadmin.activity.ZoneActivity;
import com.miletix.uadmin.adapter.ProjectZoneAdapter;
import com.miletix.uadmin.dialog.FilterDialog;
import com.miletix.uadmin.dialog.OptionSelectorDialog;
import com.miletix.uadmin.domain.DeviceStatus;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.domain.ProjectZone;
import com.miletix.uadmin.task.MyLoader;
import com.miletix.uadmin.task.SearchLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ProjectFragment it is concrete and handles both actions itself, choosing one per tapped
 * result.
 */
public class SearchFragment extends MiletixListFragment<ProjectZone> {
    /**
     * The two request codes must differ so onActivityResult can tell which dialog answered.
     */
    private static final int REQUEST_CODE_ACTION_SELECTOR = 1;
    private static final int REQUEST_CODE_FILTER = 2;

    /**
     * The class name is a prefix of the key, so it does not collide with other argument keys in
     * the same bundle.
     */
    private static final String ARG_KEYWORD =
            "com.miletix.uadmin.fragment.SearchFragment.ARG_KEYWORD";

    /**
     * Set in onCreate and used by the loader arguments and the subtitle.
     */
    private String keyword;

    public static SearchFragment newInstance(String keyword) {
        SearchFragment fragment = new SearchFragment();

        fragment.setArguments(getCallingArguments(keyword));

        return fragment;
    }

    private static Bundle getCallingArguments(String keyword) {
        Bundle args = new Bundle();

        args.putString(ARG_KEYWORD, keyword);

        return args;
    }

    @Override
    protected int getEmptyText() {
        return R.string.prompt_no_search_results;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        keyword = getArguments().getString(ARG_KEYWORD);

        // The keyword must already be read, because createArgsLoader puts it into the loader
        // bundle.
        getLoaderManager().initLoader(0, createArgsLoader(false), this);
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);

        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setTitle(R.string.action_search);
        ((AppCompatActivity) getActivity()).getSupportActionBar()
                .setSubtitle(keyword);

        setHasOptionsMenu(true);
    }

    @Override
    protected Bundle createArgsLoader(boolean forceRefresh) {
        // Only the keyword is stored and forceRefresh is not, so a refresh restarts the loader
        // with the same search.
        Bundle bundle = new Bundle();

        bundle.putString(ARG_KEYWORD, keyword);

        return bundle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case R.id.action_refresh:
                consumed = true;

                refresh();
                break;
            default:
                // Any item other than refresh goes to the default handling.
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    protected void onItemClicked(ProjectZone item) {
        // Actions are offered only for permissions the project grants, installation first; with
        // neither permission the dialog receives an empty array.
        List<Action> actions = new ArrayList<>();

        if (item.project.hasPermission("Installation")) {
            actions.add(Action.installation);
        }
        if (item.project.hasPermission("Maintenance")) {
            actions.add(Action.maintenance);
        }

        // The tapped item goes to the dialog as data, so it returns with the chosen option in
        // EXTRA_DATA.
        OptionSelectorDialog.newInstance(this, REQUEST_CODE_ACTION_SELECTOR,
                getString(R.string.title_select_action_dialog), item,
                actions.toArray(new Action[actions.size()])).show(getFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled dialogs and unknown request codes are ignored.
        switch (requestCode) {
            case REQUEST_CODE_ACTION_SELECTOR:
                if (resultCode == Activity.RESULT_OK) {
                    ProjectZone projectZone = data.getParcelableExtra(OptionSelectorDialog.EXTRA_DATA);
                    Action action = data.getParcelableExtra(OptionSelectorDialog.EXTRA_OPTION);

                    // The second step of the chain: the chosen action and result go to the filter
                    // dialog.
                    openFilter(projectZone, action);
                }
                break;
            case REQUEST_CODE_FILTER:
                if (resultCode == Activity.RESULT_OK) {
                    Action action = data.getParcelableExtra(FilterDialog.EXTRA_ACTION);
                    ProjectZone projectZone = data.getParcelableExtra(FilterDialog.EXTRA_PARCELABLE);
                    // This local keyword is the filter text from the dialog and hides the search
                    // keyword field.
                    String keyword = data.getStringExtra(FilterDialog.EXTRA_KEYWORD);
                    ArrayList<DeviceType> selectedDeviceTypes = data
                            .getParcelableArrayListExtra(FilterDialog.EXTRA_SELECTED_TYPES);
                    ArrayList<DeviceStatus> selectedDeviceStatus = data
                            .getParcelableArrayListExtra(FilterDialog.EXTRA_SELECTED_STATES);

                    // Only maintenance and installation are handled; any other action throws.
                    switch (action) {
                        case maintenance:
                            openMaintenance(projectZone, keyword, selectedDeviceTypes,
                                    selectedDeviceStatus);
                            break;
                        case installation:
                            openInstallation(projectZone, keyword, selectedDeviceTypes,
                                    selectedDeviceStatus);
                            break;
                        default:
                            throw new RuntimeException("wtf?");
                    }
                }
                break;
        }
    }

    private void openFilter(ProjectZone projectZone, Action action) {
        // Its answer comes back under REQUEST_CODE_FILTER with the action, result and filters.
        FilterDialog.newInstance(this, REQUEST_CODE_FILTER, projectZone, action)
                .show(getFragmentManager(), null);
    }

    private void openInstallation(ProjectZone projectZone, String keyword,
                                  ArrayList<DeviceType> selectedDeviceTypes, ArrayList<DeviceStatus> selectedDeviceStatus) {
        // The main screen, the project's installation screen and the zone's installation screen
        // start in that order; the zone screen, started last, gets the filters.
        startActivity(MainActivity.getCallingIntent(getActivity()));
        startActivity(ProjectActivity.getCallingIntentInstallation(getActivity(),
                projectZone.project));
        startActivity(ZoneActivity.getCallingIntentInstallation(getActivity(),
                projectZone.project, projectZone.zone, keyword, selectedDeviceTypes,
                selectedDeviceStatus));
    }

    private void openMaintenance(ProjectZone projectZone, String keyword,
                                 ArrayList<DeviceType> selectedDeviceTypes, ArrayList<DeviceStatus> selectedDeviceStatus) {
        // Same order as openInstallation, using the maintenance screens.
        startActivity(MainActivity.getCallingIntent(getActivity()));
        startActivity(ProjectActivity.getCallingIntentMaintenance(getActivity(),
                projectZone.project));
        startActivity(ZoneActivity.getCallingIntentMaintenance(getActivity(),
                projectZone.project, projectZone.zone, keyword, selectedDeviceTypes,
                selectedDeviceStatus));
    }

    @Override
    public Loader<MyLoader.LoaderData<List<ProjectZone>>> onCreateLoader(int id, Bundle args) {
        // The search loader takes only the keyword and has no force flag.
        return new SearchLoader(getActivity(), args.getString(ARG_KEYWORD));
    }

    @Override
    public void onLoadFinished2(Loader<MyLoader.LoaderData<List<ProjectZone>>> loader,
                                List<ProjectZone> data) {
        // Each finished search builds a new adapter, replacing the list, then hides the spinner
        // shown by onCreate or refresh.
        setListAdapter(new ProjectZoneAdapter(getActivity(), data));
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onLoaderReset(Loader<MyLoader.LoaderData<List<ProjectZone>>> loader) {
    }
}
