/*
 * Loads the server list by building a new ServerController on the loader's context on every load;
 * there is no data source to observe and nothing to release.
 */
package com.miletix.uadmin.task;

import android.content.Context;

import com.miletix.uadmin.controller.ServerController;
import com.miletix.uadmin.domain.Server;
import com.miletix.uadmin.exception.MiletixException;

import java.util.List;

public class ServerLoader extends MyLoader<List<Server>> {

	public ServerLoader( Context ctx ) {
		super(ctx);
	}

	@Override
	public List<Server> loadInBackground2() throws MiletixException {
		return new ServerController( getContext() ).getServers();
	}

	@Override
	protected void onRegisterDataObserver() {
	}

	@Override
	protected void onUnregisterDataObserver() {
	}

	@Override
	protected void onReleaseResources2( List<Server> data ) {
	}

}
