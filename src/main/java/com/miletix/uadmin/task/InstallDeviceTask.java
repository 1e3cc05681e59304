/*
 * Installs a device at a pom on a background thread, blocking on the ApiController futures in
 * order. When the install returns true and car is non-null, a second call sets the pom's
 * occupancy. The Boolean result is the outcome of the last call that completed. All input comes
 * through the constructor, and the execute params are ignored.
 */
package com.miletix.uadmin.task;

import android.content.Context;
import android.os.AsyncTask;

import com.inqbarna.datasource.FutureData;
import com.miletix.uadmin.Extra;
import com.miletix.uadmin.controller.ApiController;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class InstallDeviceTask extends AsyncTask<Object, Integer, Boolean> implements Extra {

	private final Context context;
	private final String pomId;
	private final String deviceId;
	private final String technicalVerion;
	private final Boolean car;

	public InstallDeviceTask(Context context, String pomId, String deviceId, String technicalVerion, Boolean car) {
		// Keeps the application context so the running task does not hold on to an Activity.
		this.context = context.getApplicationContext();
		this.pomId = pomId;
		this.deviceId = deviceId;
		this.technicalVerion = technicalVerion;
		this.car = car;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		Boolean success = false;
		try {
			FutureData<Boolean> future = ApiController.getInstance().installDevice(context, pomId, deviceId, technicalVerion);
			success = future.get();

			// A null car skips the occupancy call, so the result is that of the install alone.
			if ( success && car != null ) {
				future = ApiController.getInstance().uspotOccupancy(context, pomId, car);
				success = future.get();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return success;
	}

}
