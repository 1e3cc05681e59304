/*
 * Shows one incidence of a location: its text, a solved or unsolved status with an icon, its
 * coordinates when both are present, and its image loaded by Picasso. onCreate reads project,
 * zone, location and incidence from the arguments and sets the toolbar title and a subtitle built
 * from all three parents. A deletable incidence gets a remove action. Choosing it opens a
 * YesNoDialog whose answer returns through onActivityResult, and a yes starts RemoveIncidenceTask.
 * Success finishes the activity, failure shows a toast. No loader is used: onCreateLoader returns
 * null and onLoadFinished2 does nothing.
 */
package com.miletix.uadmin.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.miletix.uadmin.R;
import com.miletix.uadmin.dialog.YesNoDialog;
import com.miletix.uadmin.domain.Incidence;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.domain.Project;
import com.miletix.uadmin.domain.Zone;
import com.miletix.uadmin.task.MyLoader;
import com.miletix.uadmin.task.RemoveIncidenceTask;

public class IncidenceFragment extends MiletixFragmentNoList<Void> {

	/**
	 * Bundle key for the Incidence in the fragment arguments.
	 */
	private static final String ARG_INCIDENCE = "com.miletix.uadmin.fragment.ARG_INCIDENCE";

	/** Request codes */
	private static final int REQUEST_CODE_ASK_REMOVE_INCIDENCE = 1;

	/**
	 * These four fields are set only in onCreate; onCreateView and the menu callbacks run after it
	 * and read them.
	 */
	private Project project;
	private Zone zone;
	private Location location;
	private Incidence incidence;

	public IncidenceFragment() {
	}

	/**
	 * Build through this so the four objects survive fragment recreation as arguments.
	 */
	public static IncidenceFragment newInstance(Project project, Zone zone, Location location,
			Incidence incidence) {
		IncidenceFragment fragment = new IncidenceFragment();
		fragment.setArguments(getCallingArguments(project, zone, location, incidence));
		return fragment;
	}

	private static Bundle getCallingArguments(Project project, Zone zone, Location location,
			Incidence incidence) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_PROJECT, project);
		args.putParcelable(ARG_ZONE, zone);
		args.putParcelable(ARG_LOCATION, location);
		args.putParcelable(ARG_INCIDENCE, incidence);

		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The subtitle below reads "location - zone - project", using getPomDesc and the toString
		// of zone and project.
		Bundle arguments = getArguments();
		project = arguments.getParcelable(ARG_PROJECT);
		zone = arguments.getParcelable(ARG_ZONE);
		location = arguments.getParcelable(ARG_LOCATION);
		incidence = arguments.getParcelable(ARG_INCIDENCE);

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.action_incidences);
		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(
				location.getPomDesc() + " - " + zone.toString() + " - " + project.toString());

		setHasOptionsMenu(true); // allow fragment to add
		// items to action bar
	}

	@Override
	protected Bundle createArgsLoader(boolean forceRefresh) {
		// Only the refresh flag is stored, because this screen starts no loader.
		Bundle bundle = new Bundle();
		bundle.putBoolean(ARG_FORCE_REFRESH, forceRefresh);
		return bundle;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only deletable incidences get the remove action, so action_remove can reach
		// onOptionsItemSelected only in that case.
		if (incidence.isDeletable())
			inflater.inflate(R.menu.incidence_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.action_remove:
			askRemove();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_incidence, container, false);

		String text = incidence.getText();
		boolean solved = incidence.isSolved();
		// The status icon and the status text below both follow the same solved flag.
		Drawable drawable = getResources().getDrawable(
				solved ? R.drawable.ic_ok : R.drawable.ic_cancel);
		String latitude = incidence.getLatitude();
		String longitude = incidence.getLongitude();
		String image_uri = incidence.getImageUri();

		((TextView) view.findViewById(R.id.textView)).setText(text);
		TextView textViewStatus = (TextView) view.findViewById(R.id.textView_status);
		textViewStatus.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		textViewStatus.setText(solved ? R.string.prompt_solved : R.string.prompt_unsolved);
		// Coordinates appear only when both are non-null, as "(lat, lon)", for example "(40.4,
		// -3.7)". Otherwise the view is set to GONE so it takes no space.
		if (latitude != null && longitude != null)
			((TextView) view.findViewById(R.id.textView_location)).setText("(" + latitude + ", "
					+ longitude + ")");
		else
			view.findViewById(R.id.textView_location).setVisibility(View.GONE);
		// Picasso fetches the image in the background and fills the ImageView when it arrives.
		Picasso.with(getActivity()).load(image_uri).into((ImageView) view.findViewById(R.id.imageView));

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_ASK_REMOVE_INCIDENCE:
			// A removal needs RESULT_OK and EXTRA_ANSWER true; a missing extra defaults to false,
			// so nothing is removed.
			if (resultCode == Activity.RESULT_OK
					&& data.getBooleanExtra(YesNoDialog.EXTRA_ANSWER, false))
				remove();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void askRemove() {
		// Passes this fragment and the request code so the answer can be matched in
		// onActivityResult.
		YesNoDialog.newInstance(this, REQUEST_CODE_ASK_REMOVE_INCIDENCE,
				getString(R.string.title_confirm_remove_incidence_dialog),
				getString(R.string.message_confirm_remove_incidence_dialog)).show(
				getFragmentManager(), null);
	}

	private void remove() {
		// If the fragment is detached when the task ends, getActivity() returns null and the
		// result is dropped, because onRemoved needs the activity. The spinner turned on after
		// execute is turned off in onRemoved.
		new RemoveIncidenceTask(getActivity(), incidence.getId()) {

			@Override
			protected void onPostExecute(Boolean result) {
				Activity activity = IncidenceFragment.this.getActivity();
				if (activity != null)
					IncidenceFragment.this.onRemoved(result);
			}

		}.execute();

		((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
	}

	private void onRemoved(Boolean result) {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		activity.setSupportProgressBarIndeterminateVisibility(false);

		// result is unboxed here. False keeps the screen open with an error toast; true finishes
		// the activity and closes the incidence view.
		if (!result)
			Toast.makeText(activity, R.string.error_remove_incidence, Toast.LENGTH_LONG).show();
		else
			activity.finish();
	}

	@Override
	public Loader<MyLoader.LoaderData<Void>> onCreateLoader(int id, Bundle args) {
		// This screen loads nothing, so no loader is created.
		return null;
	}

	@Override
	public void onLoadFinished2(Loader<MyLoader.LoaderData<Void>> loader, Void data) {
	}

}
