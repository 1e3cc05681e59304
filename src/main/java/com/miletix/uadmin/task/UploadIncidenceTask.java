/*
 * Uploads an incidence off the UI thread: ApiController creates it from a description and optional
 * coordinates, the returned id is awaited, and an optional photo is then uploaded against that id.
 * The result is false if no id arrives or a wait fails, the photo upload's result if a photo is
 * given, and true otherwise.
 */
package com.miletix.uadmin.task;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.inqbarna.datasource.FutureData;
import com.miletix.uadmin.controller.ApiController;

import java.io.File;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class UploadIncidenceTask extends AsyncTask<Object, Integer, Boolean> {

	private final Context context;
	private final String projectId, pomId;

	public UploadIncidenceTask(Context context, String projectId, String pomId) {
		this.context = context.getApplicationContext();
		this.projectId = projectId;
		this.pomId = pomId;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		// Expected params are description, Location or null, then File or null.
		String description = (String) params[0];
		Location geolocation = (Location) params[1];
		// Boxed so that a missing location sends null coordinates.
		Double latitude = null, longitude = null;
		if (geolocation != null) {
			latitude = geolocation.getLatitude();
			longitude = geolocation.getLongitude();
		}

		FutureData<String> data;
		try {
			data = ApiController.getInstance().uploadIncidence(context, projectId,
					pomId, description, latitude, longitude);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		try {
			// Blocks this background thread until the server id arrives.
			final String incidenceId = data.get();
			if (incidenceId == null) {
				return false;
			} else {
				File photo = (File) params[2];
				if(photo != null){
					FutureData<Boolean> subData = ApiController.getInstance()
							.uploadIncidencePhoto(context, incidenceId, photo);
					return subData.get();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return false;
		}
        // Reached only when an id exists and no photo was given.
        return true;
	}

}
