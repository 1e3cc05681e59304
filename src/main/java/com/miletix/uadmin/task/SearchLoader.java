/*
 * Runs a keyword search through the DomainController singleton and returns the ProjectZone
 * results; the observer and release hooks do nothing.
 */
package com.miletix.uadmin.task;

import android.content.Context;

import com.miletix.uadmin.controller.DomainController;
import com.miletix.uadmin.domain.ProjectZone;
import com.miletix.uadmin.exception.MiletixException;

import java.util.List;

public class SearchLoader extends MyLoader<List<ProjectZone>> {

	private String keyword;

	public SearchLoader(Context ctx, String keyword) {
		super(ctx);
		this.keyword = keyword;
	}

	@Override
	public List<ProjectZone> loadInBackground2() throws MiletixException {

		// Each loader holds one keyword, so a new search needs a new loader instance.
		return DomainController.getInstance().search(keyword);
	}

	@Override
	protected void onRegisterDataObserver() {
	}

	@Override
	protected void onUnregisterDataObserver() {
	}

	@Override
	protected void onReleaseResources2(List<ProjectZone> data) {
	}
}
