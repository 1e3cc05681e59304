/*
 * Loads the incidences for one location id through the DomainController singleton; no observers
 * are registered and no resources are released.
 */
package com.miletix.uadmin.task;

import android.content.Context;

import com.miletix.uadmin.controller.DomainController;
import com.miletix.uadmin.domain.Incidence;
import com.miletix.uadmin.exception.MiletixException;

import java.util.List;

public class IncidencesLoader extends MyLoader<List<Incidence>> {

	private final String projectId;
	private final int zoneId;
	private final String pomId;
	private final boolean forceRefresh;

	/**
	 * All fields are final and set only here, so a different location needs a new loader instance.
	 */
	public IncidencesLoader(Context ctx, String projectId, int zoneId, String pomId, boolean forceRefresh) {
		super(ctx);
		this.projectId = projectId;
		this.zoneId = zoneId;
		this.pomId = pomId;
		this.forceRefresh = forceRefresh;
	}

	@Override
	public List<Incidence> loadInBackground2() throws MiletixException {

		// The lookup is keyed by pomId alone, since getIncidences takes that single argument.
		return DomainController.getInstance().getIncidences(pomId);
	}

	@Override
	protected void onRegisterDataObserver() {
	}

	@Override
	protected void onUnregisterDataObserver() {
	}

	@Override
	protected void onReleaseResources2(List<Incidence> data) {
	}
}
