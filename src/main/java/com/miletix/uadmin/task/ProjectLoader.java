/*
 * Loads the zones of one project from the DomainController singleton, optionally forcing a
 * refresh; it registers no observers and holds nothing to free.
 */
package com.miletix.uadmin.task;

import android.content.Context;

import com.miletix.uadmin.controller.DomainController;
import com.miletix.uadmin.domain.Zone;
import com.miletix.uadmin.exception.MiletixException;

import java.util.List;

public class ProjectLoader extends MyLoader<List<Zone>> {

	private String projectId;
	private boolean forceRefresh;

	public ProjectLoader(Context ctx, String projectId, boolean forceRefresh) {
		super(ctx);
		this.projectId = projectId;
		this.forceRefresh = forceRefresh;
	}

	@Override
	public List<Zone> loadInBackground2() throws MiletixException {

		// The projectId given at construction is passed straight through, so each loader serves a
		// single project.
		return DomainController.getInstance().getZones(projectId, forceRefresh);
	}

	@Override
	protected void onRegisterDataObserver() {
	}

	@Override
	protected void onUnregisterDataObserver() {
	}

	@Override
	protected void onReleaseResources2(List<Zone> data) {
	}
}
