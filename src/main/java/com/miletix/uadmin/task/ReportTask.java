/*
 * Sends a maintenance or installation report for a project zone on a background thread, choosing
 * the ApiController call by the action given at construction. It blocks on the returned future and
 * reports the Boolean that comes back.
 */
package com.miletix.uadmin.task;

import android.content.Context;
import android.os.AsyncTask;

import com.inqbarna.datasource.FutureData;
import com.miletix.uadmin.Action;
import com.miletix.uadmin.Extra;
import com.miletix.uadmin.controller.ApiController;

import java.util.concurrent.ExecutionException;

public class ReportTask extends AsyncTask<Object, Integer, Boolean> implements Extra {

	private final Context context;
	private final Action action;

	public ReportTask(Context context, Action action) {
		this.context = context.getApplicationContext();
		this.action = action;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		// Expects execute params as project id String, zone id Integer and email String, in that
		// order.
		final String projectId = (String) params[0];
		final Integer zoneId = (Integer) params[1];
		// An empty email is turned into null before it is sent.
		final String email = params[2].equals("") ? null : (String) params[2];

		FutureData<Boolean> future = null;

		switch (action) {
		case maintenance:
			future = ApiController.getInstance().reportMaintenance(context, projectId, zoneId, email);
			break;

		case installation:
			future = ApiController.getInstance().reportInstallation(context, projectId, zoneId, email);
			break;

		default:
			// Any other action aborts the task with an unchecked exception.
			throw new RuntimeException("wtf?");
		}

		Boolean success = false;
		try {
			success = future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return success;
	}

}
