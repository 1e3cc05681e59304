/*
 * Shows, for one project, the locations whose devices of a chosen kind are failing. newInstance
 * packs the Project and the FailingDevice kind into the fragment arguments. onCreate reads them
 * back, starts loader 0 with the project id and kind, shows the toolbar spinner and sets the title
 * by kind. onCreateLoader turns those loader arguments into a FailingLocationsLoader.
 * onLoadFinished2 hands the list to a LocationAdapter and hides the spinner, and the refresh menu
 * item calls the inherited refresh().
 */
package com.miletix.uadmin.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.miletix.uadmin.R;
import com.miletix.uadmin.activity.FailingLocationsActivity.FailingDevice;
import com.miletix.uadmin.adapter.LocationAdapter;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.domain.Project;
import com.miletix.uadmin.task.FailingLocationsLoader;
import com.miletix.uadmin.task.MyLoader;

import java.util.List;

public class FailingLocationsFragment extends MiletixListFragment<Location> {

	/**
	 * Bundle key for the FailingDevice kind, used both in the fragment arguments and in the loader
	 * arguments built by createArgsLoader.
	 */
	private static final String ARG_FAILING_DEVICE = "com.miletix.uadmin.fragment.ARG_FAILING_DEVICE";

	private Project project;

	private FailingDevice failingDevice;

	/**
	 * Empty public constructor, because the framework recreates fragments without arguments; all
	 * state comes from the Bundle set in newInstance.
	 */
	public FailingLocationsFragment() {
	}

	/**
	 * Use this instead of the constructor so project and kind survive recreation through
	 * setArguments.
	 */
	public static FailingLocationsFragment newInstance(Project project, FailingDevice failingDevice) {
		FailingLocationsFragment fragment = new FailingLocationsFragment();
		fragment.setArguments(getCallingArguments(project, failingDevice));
		return fragment;
	}

	private static Bundle getCallingArguments(Project project, FailingDevice failingDevice) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_PROJECT, project);
		args.putParcelable(ARG_FAILING_DEVICE, failingDevice);

		return args;
	}

	@Override
	protected int getEmptyText() {
		// The prompt depends on the device kind, so an empty list names the category that has no
		// failures.
		int resString = 0;
		// Relies on onCreate having already read failingDevice; a switch on a null enum throws
		// NullPointerException.
		switch (failingDevice) {
		case communicationDevice:
			resString = R.string.prompt_no_failing_communication_network_in_project;
			break;
		case otherDevice:
			resString = R.string.prompt_no_failing_other_devices_in_project;
			break;
		default:
			new RuntimeException("wtf?");
			break;
		}

		return resString;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		project = arguments.getParcelable(ARG_PROJECT);
		failingDevice = arguments.getParcelable(ARG_FAILING_DEVICE);

		// initLoader reuses an existing loader with id 0, for example after rotation, instead of
		// creating a new one; the spinner turned on here is turned off in onLoadFinished2.
		getLoaderManager().initLoader(0, createArgsLoader(false), this);
		((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		int resString = 0;
		// The same two kinds as in getEmptyText pick the toolbar title.
		switch (failingDevice) {
		case communicationDevice:
			resString = R.string.action_failing_communication_network;
			break;
		case otherDevice:
			resString = R.string.action_failing_other_devices;
			break;
		default:
			new RuntimeException("wtf?");
			break;
		}
		// set title and subtitle in the toolbar
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(resString);
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(project.toString());

		setHasOptionsMenu(true); // allow fragment to add
		// items to action bar
	}

	@Override
	protected Bundle createArgsLoader(boolean forceRefresh) {
		// Keys written here must match the ones read in onCreateLoader. The project goes in as its
		// id string under ARG_PROJECT, not as the Parcelable that the fragment arguments hold
		// under the same key.
		Bundle bundle = new Bundle();
		bundle.putBoolean(ARG_FORCE_REFRESH, forceRefresh);
		bundle.putString(ARG_PROJECT, project.getId());
		bundle.putParcelable(ARG_FAILING_DEVICE, failingDevice);
		return bundle;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.locations_list_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so handled items report consumed; unknown ids take the superclass answer.
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.action_refresh:
			refresh();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	@Override
	protected void onItemClicked(Location item) {
		// This fragment does not have to deal with item clicks
	}

	@Override
	public Loader<MyLoader.LoaderData<List<Location>>> onCreateLoader(int id, Bundle args) {
        // The loader arguments come from createArgsLoader, either false from onCreate or the value
        // refresh passes.
        return new FailingLocationsLoader(
                getActivity(),
                args.getString(ARG_PROJECT),
                args.getBoolean(ARG_FORCE_REFRESH),
                args.getParcelable(ARG_FAILING_DEVICE));
    }

    @Override
    public void onLoadFinished2(Loader<MyLoader.LoaderData<List<Location>>> loader, List<Location> data) {
        // On the first load there is no adapter yet, so one is created; later loads give the new
        // list to the existing adapter through setNewData.
        LocationAdapter listAdapter = (LocationAdapter) getListAdapter();
        if (listAdapter != null)
            listAdapter.setNewData(data);
        else
            setListAdapter(new LocationAdapter(getActivity(), data));
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
    }

}
