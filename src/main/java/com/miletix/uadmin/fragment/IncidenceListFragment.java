/*
 * Lists the incidences recorded at one location of a zone in a project, and lets the user add one.
 * onCreate reads project, zone and location from the arguments, sets the toolbar, starts loader 0
 * and shows the spinner. The loader arguments hold the three ids, which onCreateLoader passes to
 * IncidencesLoader. onLoadFinished2 installs an IncidenceAdapter and hides the spinner. A new
 * incidence comes from AddNewIncidenceDialog through onActivityResult and is sent by
 * UploadIncidenceTask. When the upload ends, a toast reports the outcome and the list reloads.
 * Tapping an item opens IncidenceActivity for it.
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
import android.widget.Toast;

import com.miletix.uadmin.R;
import com.miletix.uadmin.activity.IncidenceActivity;
import com.miletix.uadmin.adapter.IncidenceAdapter;
import com.miletix.uadmin.dialog.AddNewIncidenceDialog;
import com.miletix.uadmin.domain.Incidence;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.domain.Project;
import com.miletix.uadmin.domain.Zone;
import com.miletix.uadmin.task.IncidencesLoader;
import com.miletix.uadmin.task.MyLoader;
import com.miletix.uadmin.task.UploadIncidenceTask;

import java.io.File;
import java.util.List;

public class IncidenceListFragment extends MiletixListFragment<Incidence> {

	/** Request codes */
	private static final int REQUEST_CODE_NEW_INCIDENCE = 1;

	/**
	 * Set only in onCreate from the arguments; createArgsLoader, the upload and item clicks all
	 * read them.
	 */
	private Project project;
	private Zone zone;
	private Location location;

	public IncidenceListFragment() {
	}

	public static IncidenceListFragment newInstance(Project project, Zone zone, Location location) {
		IncidenceListFragment fragment = new IncidenceListFragment();
		fragment.setArguments(getCallingArguments(project, zone, location));
		return fragment;
	}

	private static Bundle getCallingArguments(Project project, Zone zone, Location location) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_PROJECT, project);
		args.putParcelable(ARG_ZONE, zone);
		args.putParcelable(ARG_LOCATION, location);

		return args;
	}

	@Override
	protected int getEmptyText() {
		// Prompt shown when the loaded list is empty.
		return R.string.prompt_no_incidences_in_location;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		project = arguments.getParcelable(ARG_PROJECT);
		zone = arguments.getParcelable(ARG_ZONE);
		location = arguments.getParcelable(ARG_LOCATION);

		// set title and subtitle in the toolbar
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.action_incidences);
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(
				location.getPomDesc() + " - " + zone.toString() + " - " + project.toString());

		// Called after the fields are set, because createArgsLoader reads their ids.
		getLoaderManager().initLoader(0, createArgsLoader(false), this);
		((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);

		setHasOptionsMenu(true); // allow fragment to add
									// items to
									// action bar
	}

	@Override
	protected Bundle createArgsLoader(boolean forceRefresh) {
		// The zone id is an int and the project and location ids are strings; onCreateLoader must
		// read them with the matching getInt and getString calls.
		Bundle bundle = new Bundle();
		bundle.putBoolean(ARG_FORCE_REFRESH, forceRefresh);
		bundle.putString(ARG_PROJECT, project.getId());
		bundle.putInt(ARG_ZONE, zone.getId());
		bundle.putString(ARG_LOCATION, location.getId());
		return bundle;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.incidence_list_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		// Refresh reloads the list; add opens the new-incidence dialog.
		switch (item.getItemId()) {
		case R.id.action_refresh:
			refresh();
			break;
		case R.id.action_add_new_incidence:
			addNewIncidence();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_NEW_INCIDENCE: {
			// The dialog returns the description, an optional geolocation and an optional photo
			// path in the result Intent.
			String text = data.getStringExtra(AddNewIncidenceDialog.EXTRA_DESCRITION);
			android.location.Location geolocation = data
					.getParcelableExtra(AddNewIncidenceDialog.EXTRA_GEOLOCATION);
			String photoPath = data.getStringExtra(AddNewIncidenceDialog.EXTRA_PHOTO_PATH);
			// A missing path becomes a null File rather than new File(null), which would throw
			// NullPointerException.
			uploadIncidence(text, geolocation, photoPath == null ? null : new File(photoPath));
			break;
		}
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void uploadIncidence(String text, android.location.Location geolocation, File file) {
		// The task gets the project and location ids. execute passes text, geolocation and file in
		// that order, and onPostExecute drops the result if the fragment has lost its activity.
		new UploadIncidenceTask(getActivity(), project.getId(), location.getId()) {

			@Override
			protected void onPostExecute(Boolean result) {
				Activity activity = IncidenceListFragment.this.getActivity();
				if (activity != null)
					IncidenceListFragment.this.onUplodadIncidence(result);
			}

		}.execute(text, geolocation, file);

		((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
	}

	private void onUplodadIncidence(Boolean result) {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.setSupportProgressBarIndeterminateVisibility(false);

		// The boolean result picks the success or failure message.
		int resString = result ? R.string.prompt_add_incidence_ok
				: R.string.prompt_add_incidence_ko;
		Toast.makeText(activity, resString, Toast.LENGTH_LONG).show();

		// Reloads after every upload, successful or not, so an added incidence appears in the
		// list.
		refresh();
	}

	private void addNewIncidence() {
		// The request code ties the dialog's result to the REQUEST_CODE_NEW_INCIDENCE branch of
		// onActivityResult.
		AddNewIncidenceDialog.newInstance(this, REQUEST_CODE_NEW_INCIDENCE).show(
				getFragmentManager(), null);
	}

	@Override
	protected void onItemClicked(Incidence item) {
		// Passes all three parent objects along with the tapped incidence, so the detail screen
		// can build its subtitle.
		startActivity(IncidenceActivity.getCallingIntent(getActivity(), project, zone, location,
				item));
	}

	@Override
	public Loader<MyLoader.LoaderData<List<Incidence>>> onCreateLoader(int id, Bundle args) {
		return new IncidencesLoader(getActivity(), args.getString(ARG_PROJECT),
				args.getInt(ARG_ZONE), args.getString(ARG_LOCATION),
				args.getBoolean(ARG_FORCE_REFRESH));
	}

	@Override
	public void onLoadFinished2(Loader<MyLoader.LoaderData<List<Incidence>>> loader, List<Incidence> data) {
		// Each load, including after refresh or upload, replaces the adapter with a new one built
		// from the list.
		setListAdapter(new IncidenceAdapter(getActivity(), data));
		((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
	}

}
