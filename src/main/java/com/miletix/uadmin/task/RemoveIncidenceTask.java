/*
 * Removes one incidence off the main thread by asking the ApiController singleton to delete it by
 * id, sent as a decimal string, then waiting for the returned future and giving back its Boolean
 * result.
 */
package com.miletix.uadmin.task;

import android.content.Context;
import android.os.AsyncTask;

import com.inqbarna.datasource.FutureData;
import com.miletix.uadmin.Extra;
import com.miletix.uadmin.controller.ApiController;

import java.util.concurrent.ExecutionException;

public class RemoveIncidenceTask extends AsyncTask<Void, Integer, Boolean> implements Extra {

	private final Context context;
	private final int incidenceId;

	public RemoveIncidenceTask(Context context, int incidenceId) {
		this.context = context.getApplicationContext();
		this.incidenceId = incidenceId;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Stays false if the wait is interrupted or the request fails with an ExecutionException;
		// both are only printed, not rethrown.
		Boolean success = false;
		try {
			FutureData<Boolean> future = ApiController.getInstance().removeIncidence(context, String.valueOf(incidenceId));
			success = future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return success;
	}

}
