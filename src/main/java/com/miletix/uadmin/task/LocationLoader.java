/*
 * Loads one location by project, zone and location id, with an optional forced refresh. Callers
 * build the constructor's Bundle with getCallingArguments, and the constructor reads back the same
 * keys, so any key change must be made on both sides.
 */
package com.miletix.uadmin.task;

import android.content.Context;
import android.os.Bundle;

import com.miletix.uadmin.controller.DomainController;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.exception.MiletixException;

public class LocationLoader extends MyLoader<Location> {

	/**
	 * The keys carry the full class name as a prefix, which keeps them apart from other entries
	 * placed in the same Bundle.
	 */
	private static final String ARG_PROJECT_ID = "com.miletix.uadmin.task.LocationLoader.ARG_PROJECT_ID";
	private static final String ARG_ZONE_ID = "com.miletix.uadmin.task.LocationLoader.ARG_ZONE_ID";
	private static final String ARG_LOCATION_ID = "com.miletix.uadmin.task.LocationLoader.ARG_LOCATION_ID";
	private static final String ARG_FORCE_REFRESH = "com.miletix.uadmin.task.LocationLoader.ARG_FORCE_REFRESH";

	public static Bundle getCallingArguments(String projectId, int zoneId, String pomId, boolean forceRefresh) {

		Bundle bundle = new Bundle();
		bundle.putString(ARG_PROJECT_ID, projectId);
		bundle.putInt(ARG_ZONE_ID, zoneId);
		bundle.putString(ARG_LOCATION_ID, pomId);
		bundle.putBoolean(ARG_FORCE_REFRESH, forceRefresh);

		return bundle;
	}

	private final String projectId;
	private final int zoneId;
	private final String pomId;
	private final boolean forceRefresh;

	/**
	 * Absent keys are not rejected: Bundle gives null for a missing string, 0 for a missing int
	 * and false for a missing boolean, so a Bundle not built by getCallingArguments loads with
	 * those defaults.
	 */
	public LocationLoader(Context ctx, Bundle args) {
		super(ctx);
		projectId = args.getString(ARG_PROJECT_ID);
		zoneId = args.getInt(ARG_ZONE_ID);
		pomId = args.getString(ARG_LOCATION_ID);
		forceRefresh = args.getBoolean(ARG_FORCE_REFRESH);
	}

	@Override
	public Location loadInBackground2() throws MiletixException {
		return DomainController.getInstance().getLocation(projectId, zoneId, pomId, forceRefresh);
	}

	@Override
	protected void onRegisterDataObserver() {
	}

	@Override
	protected void onUnregisterDataObserver() {
	}

	@Override
	protected void onReleaseResources2(Location device) {
	}

}
