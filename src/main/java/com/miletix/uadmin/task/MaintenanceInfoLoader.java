/*
 * Loads a location and its maintenance info and returns both as one Pair, so the caller receives
 * them in a single result.
 */
package com.miletix.uadmin.task;

import android.content.Context;
import android.util.Pair;

import com.miletix.uadmin.controller.DomainController;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.domain.MaintenanceInfo;
import com.miletix.uadmin.exception.MiletixException;

public class MaintenanceInfoLoader extends MyLoader<Pair<Location, MaintenanceInfo>> {

	private final String projectId;
	private final int zoneId;
	private final String pomId;
	private final boolean forceRefresh;

	public MaintenanceInfoLoader(Context ctx, String projectId, int zoneId, String pomId, boolean forceRefresh) {
		super(ctx);
		this.projectId = projectId;
		this.zoneId = zoneId;
		this.pomId = pomId;
		this.forceRefresh = forceRefresh;
	}

	@Override
	public Pair<Location, MaintenanceInfo> loadInBackground2() throws MiletixException {
		// The location is fetched first, with the refresh flag; if this throws MiletixException
		// the maintenance lookup is never made.
		Location location = DomainController.getInstance().getLocation(projectId, zoneId, pomId, forceRefresh);
		// Maintenance info is looked up by pomId only, without the project, zone or refresh flag.
		MaintenanceInfo maintenanceInfo = DomainController.getInstance().getMaintenanceInfo(pomId);
		return new Pair<Location, MaintenanceInfo>(location, maintenanceInfo);
	}

	@Override
	protected void onRegisterDataObserver() {
	}

	@Override
	protected void onUnregisterDataObserver() {
	}

	@Override
	protected void onReleaseResources2(Pair<Location, MaintenanceInfo> data) {
	}

}
