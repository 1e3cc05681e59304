/*
 * Installs a sensor of the given code type at a pom on a background thread by blocking on one
 * ApiController future. The Boolean from that future becomes the task result. The execute params
 * are ignored, since every value comes from the constructor.
 */
package com.miletix.uadmin.task;

import android.content.Context;
import android.os.AsyncTask;

import com.inqbarna.datasource.FutureData;
import com.miletix.uadmin.Extra;
import com.miletix.uadmin.controller.ApiController;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class InstallSensorTask extends AsyncTask<String, Integer, Boolean> implements Extra {

	private final Context context;
	private final String pomId;
	private final String deviceId;
	private final String technicalVerion;
	private final String sensorCodeType;

	public InstallSensorTask(Context context, String pomId, String deviceId, String technicalVerion, String sensorCodeType) {

		// Only the application context is kept, so an Activity passed in is not retained while the
		// task runs.
		this.context = context.getApplicationContext();

		this.pomId = pomId;
		this.deviceId = deviceId;
		this.technicalVerion = technicalVerion;
		this.sensorCodeType = sensorCodeType;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean success = false;
		try {
			FutureData<Boolean> future = ApiController.getInstance().installSensor(context, pomId, deviceId, technicalVerion, sensorCodeType);
			success = future.get();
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
