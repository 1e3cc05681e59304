/*
 * Loads the locations of one zone in a project, filtered by keyword, device types and device
 * statuses, by handing every constructor argument to DomainController. The filters are final, so
 * one loader always queries with the same filter. The hooks for data observers and for releasing
 * results are left empty.
 */
package com.miletix.uadmin.task;

import android.content.Context;

import com.miletix.uadmin.controller.DomainController;
import com.miletix.uadmin.domain.DeviceStatus;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.exception.MiletixException;

import java.util.ArrayList;
import java.util.List;

public class ZoneLoader extends MyLoader<List<Location>> {

	private final String projectId;
	private final int zoneId;
	private final boolean forceRefresh;
    private final String keyword;
	private final ArrayList<DeviceType> deviceType;
	private final ArrayList<DeviceStatus> deviceStatus;

	public ZoneLoader(Context ctx, String projectId, int zoneId,
			boolean forceRefresh, String keyword,
			ArrayList<DeviceType> deviceType,
			ArrayList<DeviceStatus> deviceStatus) {
		super(ctx);
        this.projectId = projectId;
		this.zoneId = zoneId;
		this.forceRefresh = forceRefresh;
		this.keyword = keyword;
		this.deviceType = deviceType;
		this.deviceStatus = deviceStatus;
	}

	@Override
	public List<Location> loadInBackground2() throws MiletixException {
		// forceRefresh is passed last here, after the filters, though the constructor takes it
		// before them.
		return DomainController.getInstance().getLocations(
				projectId, zoneId, keyword, deviceType, deviceStatus,
				forceRefresh);
	}

	@Override
	protected void onRegisterDataObserver() {
	}

	@Override
	protected void onReleaseResources2(List<Location> data) {
	}

	@Override
	protected void onUnregisterDataObserver() {
	}

}
