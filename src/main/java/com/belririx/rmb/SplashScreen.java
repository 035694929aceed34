package com.belririx.rmb;

import android.content.Intent;

import net.dorrilin.common.SplashScreenBase;
import net.dorrilin.common.model.Data;

/**
 * The launcher: upgrades the database once per build, then opens the district chooser, the login or the
 * community stream.
 */
public class SplashScreen extends SplashScreenBase {

	@Override
	protected void setup() {
		Data.resetDatabaseOnUpgrade();
	}

	/**
	 * With no district chosen nothing is needed yet. Otherwise the district's settings are refreshed when
	 * stale; null when they have never been retrieved.
	 */
	@Override
	protected Boolean checkNeedsLogin() {
		if (!PLUtil.validateString(PLUtil.getVirtualHost())) {
			return false;
		}
		if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOL_INFO)) {
			Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet());
		}
		return PLUtil.<Boolean>getSetting("communityAppRequireLogin");
	}

	@Override
	protected void goToLogin() {
		startActivity(new Intent(this, Login.class).putExtra("hideBack", true));
	}

	@Override
	protected void goToChooseDistrict() {
		startActivity(new Intent(this, ChooseDistrict.class));
	}

	@Override
	protected void goToHomeScreen() {
		PLUtil.openHomeScreen(this);
	}
}
