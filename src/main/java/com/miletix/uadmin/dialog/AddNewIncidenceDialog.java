/*
 * Collects a description, an optional location and an optional photo, then hands them to the
 * fragment that opened the dialog by calling its onActivityResult with RESULT_OK. The location and
 * photo path survive recreation through the saved-state bundle, and the camera helper saves and
 * restores its own state from the same bundle. The location comes from a MyLocation listener that
 * stops on a good fix, after ten updates, or after fifteen seconds. The photo comes back through
 * startActivityForResult, is resized in place, and is then shown with Picasso.
 */
package com.miletix.uadmin.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.inqbarna.datasource.util.ImageProcesing;
import com.inqbarna.helpers.CameraPhotoImageGetterHelper;
import com.inqbarna.helpers.GalleryImageGetterHelper;
import com.inqbarna.helpers.ReceivePhotoListener;
import com.inqbarna.utils.MyLocation;
import com.squareup.picasso.Picasso;
import com.miletix.uadmin.R;

import java.io.File;

public class AddNewIncidenceDialog extends DialogFragment {
	public static final String EXTRA_DESCRITION =
		"com.miletix.uadmin.dialog.AddNewIncidenceDialog.ARG_LOCATION";

	public static final String EXTRA_GEOLOCATION =
		"com.miletix.uadmin.dialog.AddNewIncidenceDialog.EXTRA_GEOLOCATION";
	public static final String EXTRA_PHOTO_PATH =
		"com.miletix.uadmin.dialog.AddNewIncidenceDialog.ARG_PHOTO_PATH";

	private Location location;
	private File photo;
	private CameraPhotoImageGetterHelper photoHelper;
	private MyLocation myLocation;

	/**
	 * The target fragment and request code set here are what addNewIncidence later uses to deliver
	 * the result, so a dialog built any other way has no target to send to.
	 */
	public static AddNewIncidenceDialog newInstance(Fragment targetFragment, int requestCode) {
		AddNewIncidenceDialog f = new AddNewIncidenceDialog();

		f.setTargetFragment(targetFragment, requestCode);
		f.setArguments(getCallingArguments());

		return f;
	}

	private static Bundle getCallingArguments() {
		return new Bundle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The bundle is null on first creation, and the photo path key exists only if a photo was
		// attached when state was saved.
		if (savedInstanceState != null) {
			location = savedInstanceState.getParcelable(EXTRA_GEOLOCATION);
			String photoPath = savedInstanceState.getString(EXTRA_PHOTO_PATH);
			if (photoPath != null) {
				photo = new File(photoPath);
			}
		}

		// The helper gets the same bundle that photoHelper.onSave writes into in
		// onSaveInstanceState.
		photoHelper = new CameraPhotoImageGetterHelper(getActivity(), null, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(EXTRA_GEOLOCATION, location);
		if (photo != null) {
			outState.putString(EXTRA_PHOTO_PATH, photo.getAbsolutePath());
		}

		photoHelper.onSave(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_new_incidence, null, false);

		view.findViewById(R.id.button_add_geolocation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findGeolocation();
			}
		});
		view.findViewById(R.id.button_add_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attachPhoto();
			}
		});
		view.findViewById(R.id.action_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String description = ((EditText) view.findViewById(R.id.editText_description)).getText().toString();

				// Location and photo path are each null when the user never set them.
				addNewIncidence(description, location, photo == null ? null : photo.getAbsolutePath());

				// The result is delivered before dismissing, while the target is still reachable.
				dismiss();
			}
		});
		view.findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Values restored in onCreate existed before the view did, so they are drawn here.
		showGeolocation(view);
		showPhoto(view);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.title_add_new_incidence_dialog);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A position that comes after the dialog is gone has nowhere to be shown
		if (myLocation != null) {
			myLocation.setListener(null);
			((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	private void setGeolocation(Location geolocation) {
		location = geolocation;
		// This uses getView(), so it is only valid while the view exists; onDestroyView detaches
		// the listener that calls it.
		showGeolocation(getView());
	}

	private void showGeolocation(View view) {
		// With no location, the text keeps whatever the layout gives it.
		if (location != null) {
			((TextView) view.findViewById(R.id.textView_geolocation)).setText(
				getString(R.string.geolocation, location.getLatitude(), location.getLongitude()));
		}
	}

	private void setPhoto(File photo) {
		this.photo = photo;
		showPhoto(getView());
	}

	private void showPhoto(View view) {
		if (photo != null) {
			Picasso.with(getActivity()).load(photo).into((ImageView) view.findViewById(R.id.imageView_photo));
		}
	}

	private void findGeolocation() {
		// One MyLocation is created and reused across repeated taps.
		if (myLocation == null)
			myLocation = new MyLocation(getActivity(), 1000, 50);
		boolean result = myLocation.setListener(new MyLocation.LocationListener() {
			// Each tap registers a new listener, so this update count restarts at zero.
			private int i = 0;

			@Override
			public void onLocationUpdated(Location location) {
				i++;
				// The first fix with accuracy at or under 50 metres is accepted, or else the tenth
				// update whatever its accuracy; for updates of 120, 80 and 40 metres, the third is
				// taken.
				if (i >= 10 || location.getAccuracy() <= 50) {
					myLocation.setListener(null);
					setGeolocation(location);
					((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
				}
			}
		});
		// When the listener is not registered, there is no timeout and no progress indicator.
		if (result) {
			// Stop search if it takes too much time
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// After 15000 ms the search stops even if no fix was accepted, leaving any
					// earlier location in place; the activity check covers the dialog having been
					// detached by then.
					myLocation.setListener(null);
					if (getActivity() != null)
						((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
				}
			}, 15000);
			((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	/******** Attach photo ******/
	private static final int REQUEST_CODE_GET_IMAGE = 10;

	private void attachPhoto() {
		// The chosen image comes back to onActivityResult under REQUEST_CODE_GET_IMAGE.
		startActivityForResult(photoHelper.getCallingIntent(getActivity()), REQUEST_CODE_GET_IMAGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_GET_IMAGE:
				photoHelper.getFile(getActivity(), resultCode, data, new ReceivePhotoListener() {
							@Override
							public void onFileReceived(Pair<GalleryImageGetterHelper.StatusFile, File> fileResult) {
								// Only a successful file result is used; other statuses and the
								// bitmap callback leave the current photo unchanged.
								if (fileResult.first == GalleryImageGetterHelper.StatusFile.fileSuccessFull) {
									File file = fileResult.second;
									try {
										// The source and destination are the same File, so the
										// picked image is overwritten by its resized copy.
										ImageProcesing.resizeImageJPEG(file, file, 80, 512, 512);
									} catch (Exception e) {
										// an image that can't be read is not attached
										e.printStackTrace();
										return;
									}
									setPhoto(file);
								}
							}

							@Override
							public void onBitmapReceived(Pair<GalleryImageGetterHelper.StatusFile, Bitmap> bitmapResult) {

							}
						}, null
				);
				break;
			default:
				// Other request codes go to the default handling.
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	private void addNewIncidence(String description, Location geolocation, String photoPath) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DESCRITION, description);
		intent.putExtra(EXTRA_GEOLOCATION, geolocation);
		intent.putExtra(EXTRA_PHOTO_PATH, photoPath);
		// The extras use the public keys above, so the target reads them back with the same
		// constants.
		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
	}
}
