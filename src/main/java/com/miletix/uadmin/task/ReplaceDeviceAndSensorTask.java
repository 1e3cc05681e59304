/*
 * Replaces an old device at a pom with a new device and sensor on a background thread, blocking on
 * one combined ApiController call. When that call returns true and car is non-null, a second call
 * then updates the pom's occupancy. The result is the Boolean from the last call that completed.
 * All input comes through the constructor, and the execute params go unused.
 */
package com.miletix.uadmin.task;

import android.content.Context;
import android.os.AsyncTask;

import com.inqbarna.datasource.FutureData;
import com.miletix.uadmin.Extra;
import com.miletix.uadmin.controller.ApiController;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class ReplaceDeviceAndSensorTask extends AsyncTask<Object, Integer, Boolean> implements Extra {

	private final Context context;
	private final String oldDeviceId;
	private final String pomId;
	private final String newDeviceId;
	private final String newDeviceTechnicalVerion;
	private final String sensorId;
	private final String sensorTechnicalVerion;
	private final String sensorType;
	private final Boolean car;

	public ReplaceDeviceAndSensorTask(Context context, String pomId, String oldDeviceId, String newDeviceId, String newDeviceTechnicalVerion, Boolean car, String sensorId,
		String sensorTechnicalVerion, String sensorType) {
		// Stores the application context so that an Activity passed in is not kept alive by the
		// task.
		this.context = context.getApplicationContext();
		this.oldDeviceId = oldDeviceId;
		this.pomId = pomId;
		this.newDeviceId = newDeviceId;
		this.newDeviceTechnicalVerion = newDeviceTechnicalVerion;
		this.car = car;
		this.sensorId = sensorId;
		this.sensorTechnicalVerion = sensorTechnicalVerion;
		this.sensorType = sensorType;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		Boolean success = false;
		try {
			FutureData<Boolean> future = ApiController.getInstance().replaceDeviceAndSensor(context, pomId, oldDeviceId, newDeviceId, newDeviceTechnicalVerion, sensorId, sensorTechnicalVerion,
				sensorType);
			success = future.get();

			// The occupancy call runs only after a successful replacement. With a null car the
			// result is that of the replacement alone.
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
