package com.belririx.rmb;

import android.content.Intent;

import net.dorrilin.common.ChooseDistrictBase;

public class ChooseDistrict extends ChooseDistrictBase {

	/**
	 * Read from the settings that goToNextActivity has just stored for the chosen district; null when they
	 * could not be retrieved.
	 */
	@Override
	protected Boolean organizationRequiresLogin() {
		if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOL_INFO)) {
			return null;
		}
		return PLUtil.getSetting("communityAppRequireLogin", false);
	}

	@Override
	protected void goToLogin() {
		startActivity(new Intent(this, Login.class));
	}

	@Override
	protected void goToHomescreen() {
		PLUtil.openHomeScreen(this);
	}
}
