/*
 * Runs the login off the main thread. The three strings given to execute go to ApiController.login
 * in order, and the task blocks on the future for the user token.
 */
package com.miletix.uadmin.task;

import android.content.Context;
import android.os.AsyncTask;

import com.inqbarna.datasource.FutureData;
import com.miletix.uadmin.Extra;
import com.miletix.uadmin.controller.ApiController;

import java.util.concurrent.ExecutionException;

public class LoginTask extends AsyncTask<String, Integer, String> implements Extra {

	private final Context context;

	public LoginTask(Context context) {
		// Keeps only the application context, not the context passed in.
		this.context = context.getApplicationContext();
	}

	@Override
	protected String doInBackground(String... params) {
		String userToken = null;
		try {
			FutureData<String> future = ApiController.getInstance().login(context, params[0], params[1], params[2]);
			userToken = future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		// Returns null when the wait was interrupted or the login failed; the failure is only
		// printed.
		return userToken;
	}

}
