/*
 * Replaces the sensor at a pom in two blocking ApiController calls on a background thread: the
 * current sensor is uninstalled first, then the new one is installed. The install runs only if the
 * uninstall returned true. The task result is the Boolean from the last call that completed.
 */
package com.miletix.uadmin.task;

import android.content.Context;
import android.os.AsyncTask;

import com.inqbarna.datasource.FutureData;
import com.miletix.uadmin.Extra;
import com.miletix.uadmin.controller.ApiController;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class ReplaceSensorTask extends AsyncTask<Void, Integer, Boolean> implements Extra {

	private final Context context;
	private final String pomId;
	private final String deviceId;
	private final String technicalVersion;
	private final String deviceType;

	public ReplaceSensorTask(Context context, String pomId, String deviceId, String technicalVerion, String deviceType) {

		this.context = context.getApplicationContext();

		this.pomId = pomId;
		this.deviceId = deviceId;
		// The constructor's technicalVerion is stored under technicalVersion, and deviceType is
		// later passed to installSensor as its type argument.
		this.technicalVersion = technicalVerion;
		this.deviceType = deviceType;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean success = false;
		try {
			FutureData<Boolean> futureUninstall = ApiController.getInstance().uninstallSensor(context, pomId);
			success = futureUninstall.get();

			// If the uninstall fails, the install is skipped and the task returns false.
			if ( success ) {
				FutureData<Boolean> futureInstall = ApiController.getInstance().installSensor(context, pomId, deviceId, technicalVersion, deviceType);
				success = futureInstall.get();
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
