/*
 * Loads the project list from the DomainController singleton, with the caller deciding whether a
 * refresh is forced; the observer and release hooks are empty.
 */
package com.miletix.uadmin.task;

import android.content.Context;

import com.miletix.uadmin.controller.DomainController;
import com.miletix.uadmin.domain.Project;
import com.miletix.uadmin.exception.MiletixException;

import java.util.List;

public class MainLoader extends MyLoader<List<Project>> {

	private boolean forceRefresh;

	public MainLoader(Context ctx, boolean forceRefresh) {
		super(ctx);
		// The flag is set only here, so forcing a reload takes a new loader.
		this.forceRefresh = forceRefresh;
	}

	@Override
	public List<Project> loadInBackground2() throws MiletixException {
		return DomainController.getInstance().getProjects(forceRefresh);
	}

	@Override
	protected void onRegisterDataObserver() {
	}

	@Override
	protected void onUnregisterDataObserver() {
	}

	@Override
	protected void onReleaseResources2(List<Project> data) {
	}

}
