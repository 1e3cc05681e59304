/*
 * Loads every device type from the DomainController singleton and returns them sorted; nothing is
 * observed or released, so the three hooks are empty.
 */
package com.miletix.uadmin.task;

import android.content.Context;

import com.miletix.uadmin.controller.DomainController;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.exception.MiletixException;

import java.util.Collections;
import java.util.List;

public class DeviceTypeBaseLoader extends MyLoader<List<DeviceType>> {

	public DeviceTypeBaseLoader(Context ctx) {
		super(ctx);
	}

	@Override
	public List<DeviceType> loadInBackground2() throws MiletixException {
		List<DeviceType> list = DomainController.getInstance().findAllDeviceTypes();
		// Sorting happens in place, so the controller must hand back a modifiable list;
		// DeviceType's natural ordering decides the order.
		Collections.sort(list);
		return list;
	}

	@Override
	protected void onRegisterDataObserver() {
	}

	@Override
	protected void onUnregisterDataObserver() {
	}

	@Override
	protected void onReleaseResources2(List<DeviceType> data) {
	}

}
