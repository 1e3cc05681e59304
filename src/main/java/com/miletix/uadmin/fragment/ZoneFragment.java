/*
 * List screen for the locations of one zone of a project, filtered by keyword, device types and
 * device states passed as arguments. newInstance picks the maintenance or installation subclass
 * from the action and packs the project, zone and filters into the arguments. onCreate reads the
 * project and zone back and starts loader 0, whose ZoneLoader fetches the list. When the list
 * arrives, the adapter is created or refilled and then filtered, and the subclass's possible
 * states stand in when no state was chosen. refresh(pomId) reloads a single location through a
 * separate loader and patches it into the existing adapter.
 */
package com.miletix.uadmin.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.miletix.uadmin.Action;
import com.miletix.uadmin.R;
import com.miletix.uadmin.adapter.LocationAdapter;
import com.miletix.uadmin.domain.DeviceStatus;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.domain.Project;
import com.miletix.uadmin.domain.Zone;
import com.miletix.uadmin.task.LocationLoader;
import com.miletix.uadmin.task.MyLoader;
import com.miletix.uadmin.task.ZoneLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class ZoneFragment extends MiletixListFragment<Location> {
    private static final String ARG_KEYWORD = "com.miletix.uadmin.fragment.ZoneFragment.ARG_KEYWORD";
    private static final String ARG_DEVICE_TYPES = "com.miletix.uadmin.fragment.ZoneFragment.ARG_DEVICE_TYPES";
    private static final String ARG_DEVICE_STATUS = "com.miletix.uadmin.fragment.ZoneFragment.ARG_DEVICE_STATUS";

    /**
     * Separate from the list loader's id 0, so reloading one location does not restart the whole
     * list.
     */
    private static final int LOADER_LOCATION = 1;

    private Project project;
    private Zone zone;

    public static ZoneFragment newInstance(Project project, Zone zone, Action action, String keyword,
                                           ArrayList<DeviceType> deviceTypes, ArrayList<DeviceStatus> deviceStatus) {
        ZoneFragment zoneFragment;

        // Only the maintenance and installation actions have a subclass; any other action throws.
        switch (action) {
            case maintenance:
                zoneFragment = new ZoneMaintenanceFragment();
                break;
            case installation:
                zoneFragment = new ZoneInstallationFragment();
                break;
            default:
                throw new RuntimeException("wtf?");
        }

        Bundle args = new Bundle();
        args.putParcelable(ARG_PROJECT, project);
        args.putParcelable(ARG_ZONE, zone);
        args.putString(ARG_KEYWORD, keyword);
        args.putParcelableArrayList(ARG_DEVICE_TYPES, deviceTypes);
        args.putParcelableArrayList(ARG_DEVICE_STATUS, deviceStatus);
        zoneFragment.setArguments(args);

        return zoneFragment;
    }

    public Project getProject() {
        return project;
    }

    public Zone getZone() {
        return zone;
    }

    @Override
    protected int getEmptyText() {
        return R.string.prompt_no_search_results;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments built by newInstance; the project and zone must be read before
        // the loader starts, because onCreateLoader uses their ids.
        project = getArguments().getParcelable(ARG_PROJECT);
        zone = getArguments().getParcelable(ARG_ZONE);

        // initLoader reuses a loader already registered under id 0, for example after a
        // configuration change, and only creates one with forceRefresh false when none exists.
        getLoaderManager().initLoader(0, createArgsLoader(false), this);
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getTitle());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(
                zone.toString() + " - " + project.toString());

        setHasOptionsMenu(true);
    }

    @Override
    protected Bundle createArgsLoader(boolean forceRefresh) {
        // Only the refresh flag travels in the loader bundle; the filters are read from the
        // fragment arguments in onCreateLoader.
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_FORCE_REFRESH, forceRefresh);
        return bundle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.locations_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refresh();
                break;
            default:
                // Items other than refresh are left to the parent class.
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Reloads from the server the location with the given id
     */
    protected void refresh(String pomId) {
        // restartLoader drops any earlier load under this id and starts a new one for the given
        // location.
        getLoaderManager().restartLoader(LOADER_LOCATION,
                LocationLoader.getCallingArguments(project.getId(), zone.getId(), pomId, true),
                new LoaderManager.LoaderCallbacks<MyLoader.LoaderData<Location>>() {
                    @Override
                    public Loader<MyLoader.LoaderData<Location>> onCreateLoader(int id, Bundle args) {
                        return new LocationLoader(getActivity(), args);
                    }

                    @Override
                    public void onLoadFinished(Loader<MyLoader.LoaderData<Location>> loader, MyLoader.LoaderData<Location> data) {
                        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                        // A location that arrives before the list has an adapter is dropped, and
                        // on error only a toast with the exception's message is shown.
                        LocationAdapter adapter = (LocationAdapter) getListAdapter();
                        if (data.exception != null) {
                            Toast.makeText(getActivity(), data.exception.getMessage(), Toast.LENGTH_LONG).show();
                        } else if (adapter != null) {
                            adapter.updateLocation(data.data);
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<MyLoader.LoaderData<Location>> loader) {
                    }
                });
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
    }

    /**
     * String resource id of the action bar title.
     */
    protected abstract int getTitle();

    /**
     * States used as the filter when the arguments name none.
     */
    protected abstract List<DeviceStatus> getPossibleDeviceStatus();

    @Override
    public Loader<MyLoader.LoaderData<List<Location>>> onCreateLoader(int id, Bundle args) {
        // The filters go to the loader too, not only to the adapter filter.
        return new ZoneLoader(getActivity(), project.getId(), zone.getId(),
                args.getBoolean(ARG_FORCE_REFRESH), getKeyword(),
                getDeviceTypes(), getDeviceStatus());
    }

    /**
     * Creates the adapter on the first load and replaces its data on later ones, so scroll state
     * and list adapter are kept across refreshes.
     */
    @Override
    public void onLoadFinished2(Loader<MyLoader.LoaderData<List<Location>>> loader, List<Location> data) {
        LocationAdapter adapter = (LocationAdapter) getListAdapter();
        if (adapter == null) {
            adapter = new LocationAdapter(getActivity(), data);
            setListAdapter(adapter);
        } else {
            adapter.setNewData(data);
        }

        List<DeviceStatus> states = getDeviceStatus();
        List<DeviceType> types = getDeviceTypes();
        String keyword = getKeyword();
        // With keyword null, states empty and types null, the filter gets "",
        // getPossibleDeviceStatus() and an empty type list; an empty type list given by the caller
        // is passed on as it is.
        adapter.filter(keyword == null ? "" : keyword,
                states == null || states.isEmpty() ? getPossibleDeviceStatus() : states,
                types == null ? new ArrayList<DeviceType>() : types);
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
    }

    /**
     * Read from the arguments on each call and may be null.
     */
    private String getKeyword() {
        return getArguments().getString(ARG_KEYWORD);
    }

    private ArrayList<DeviceType> getDeviceTypes() {
        return getArguments().getParcelableArrayList(ARG_DEVICE_TYPES);
    }

    private ArrayList<DeviceStatus> getDeviceStatus() {
        return getArguments().getParcelableArrayList(ARG_DEVICE_STATUS);
    }
}
