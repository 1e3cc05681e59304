/*
 * Loads the failing locations of one project, picking the communication-device or other-device
 * query by the FailingDevice value given at construction and passing the refresh flag through to
 * the DomainController. The observer and release hooks do nothing.
 */
package com.miletix.uadmin.task;

import android.content.Context;

import com.miletix.uadmin.activity.FailingLocationsActivity;
import com.miletix.uadmin.controller.DomainController;
import com.miletix.uadmin.domain.Location;
import com.miletix.uadmin.exception.MiletixException;

import java.util.List;

public class FailingLocationsLoader extends MyLoader<List<Location>> {

	private final String projectId;
	private final boolean forceRefresh;
	private FailingLocationsActivity.FailingDevice failingDevice;

	public FailingLocationsLoader(Context ctx, String projectId, boolean forceRefresh, FailingLocationsActivity.FailingDevice failingDevice) {
		super(ctx);
		this.projectId = projectId;
		this.forceRefresh = forceRefresh;
		this.failingDevice = failingDevice;
	}

	@Override
	public List<Location> loadInBackground2() throws MiletixException {
		List<Location> list = null;
		// A null failingDevice makes this switch throw NullPointerException before any case is
		// tried.
		switch (failingDevice) {
		case communicationDevice:
			list = DomainController.getInstance().getFailingCommunicationDevices(projectId, forceRefresh);
			break;

		case otherDevice:
			list = DomainController.getInstance().getFailingOtherDevices(projectId, forceRefresh);
			break;

		// Reached only by a FailingDevice constant that has no case here; the load then fails with
		// an unchecked exception instead of returning null.
		default:
			throw new RuntimeException("wtf?");
		}

		return list;
	}

	@Override
	protected void onRegisterDataObserver() {
	}

	@Override
	protected void onUnregisterDataObserver() {
	}

	@Override
	protected void onReleaseResources2(List<Location> data) {
	}

}
