/*
 * Runs the logout off the main thread. The two strings given to execute go to ApiController.logout
 * in order, and the task blocks on the future for the result.
 */
package com.miletix.uadmin.task;

import android.content.Context;
import android.os.AsyncTask;

import com.inqbarna.datasource.FutureData;
import com.miletix.uadmin.Extra;
import com.miletix.uadmin.controller.ApiController;

import java.util.concurrent.ExecutionException;

public class LogoutTask extends AsyncTask<String, Integer, Boolean> implements Extra {

	private final Context context;

	public LogoutTask(Context context) {
		// Keeps only the application context, not the context passed in.
		this.context = context.getApplicationContext();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean success = false;
		try {
			FutureData<Boolean> future = ApiController.getInstance().logout(context, params[0], params[1]);
			success = future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		// Returns false when the wait was interrupted or the logout failed; the failure is only
		// printed.
		return success;
	}

}
