/*
 * Swaps the device installed at a pom for a new one on a background thread by blocking on an
 * ApiController future. When the swap returns true and car is non-null, a second call sets the
 * pom's occupancy. The Boolean result comes from the last call that completed. All input comes
 * from the constructor, and the execute params are ignored.
 */
package com.miletix.uadmin.task;

import android.content.Context;
import android.os.AsyncTask;

import com.inqbarna.datasource.FutureData;
import com.miletix.uadmin.Extra;
import com.miletix.uadmin.controller.ApiController;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class ReplaceDeviceTask extends AsyncTask<Object, Integer, Boolean> implements Extra {

	private final Context context;
	private final String oldDeviceId;
	private final String pomId;
	private final String newDeviceId;
	private final String newTechnicalVerion;
	private final Boolean car;

	public ReplaceDeviceTask(Context context, String pomId, String oldDeviceId, String newDeviceId, String newTechnicalVerion, Boolean car) {
		// The application context is kept instead of the caller's, so the task does not retain an
		// Activity.
		this.context = context.getApplicationContext();
		this.oldDeviceId = oldDeviceId;
		this.pomId = pomId;
		this.newDeviceId = newDeviceId;
		this.newTechnicalVerion = newTechnicalVerion;
		this.car = car;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		Boolean success = false;
		try {
			FutureData<Boolean> future = ApiController.getInstance().replaceDevice(context, pomId, oldDeviceId, newDeviceId, newTechnicalVerion);
			success = future.get();

			// A null car means no occupancy update, and the result is the replacement's alone.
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
