/*
 * Tests of where SplashScreen sends the user, which depends on the district host, the login and
 * the server's answers. start() builds the splash screen and polls until it starts an activity or
 * shows a dialog. It returns the short class name of the started screen, or null when a dialog
 * showed instead.
 */
package com.belririx.rmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.content.Intent;

import net.dorrilin.common.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ServerTestBase {

	/** Starts the launcher and gives back the screen it opens, or null when it shows a dialog instead. */
	private String start() throws Exception {
		final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// A one-element array lets the anonymous Callable hand the started intent back.
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(splash).getNextStartedActivity();
				return next[0] != null || dialogText() != null;
			}
		});
		// The short name is relative to the package, for example ".CommunityStream".
		return next[0] == null ? null : next[0].getComponent().getShortClassName();
	}

	@Test
	public void theLauncherRoutesByDistrictAndLogin() throws Exception {
		// With no district host set, the launcher asks for one.
		assertEquals(".ChooseDistrict", start());

		PLUtil.setVirtualHost("sample.portal.example");
		assertEquals(".CommunityStream", start());
		// The route to the stream stores the district's four organizations.
		assertEquals(4, storedOrganizations());

		// Another district, as if chosen on a fresh install.
		PLUtil.setVirtualHost("hillcrest.portal.example");
		// Cleared so the new host's school information is fetched and not taken from the previous
		// host.
		PLUtil.clearUpdatedTime(PLUtil.Resource.SCHOOL_INFO);
		assertEquals(".Login", start());
	}

	@Test
	public void anObsoleteVersionIsToldAndGoesNowhere() throws Exception {
		PLUtil.setVirtualHost("oldmill.portal.example");
		assertNull(start());
		assertTrue(dialogText().contains("Obsolete Version"));
	}

	@Test
	public void aLoggedInUsersPermissionsAreFetchedOnce() throws Exception {
		PLUtil.setVirtualHost("hillcrest.portal.example");
		PLUtil.setAuthToken("tok-hc-parent");
		PLUtil.setMyAccountID(7001);
		// Not stored yet, so the first start has to fetch the permissions.
		assertFalse(PLUtil.getSetting("permissions_added", false));

		assertEquals(".CommunityStream", start());
		assertTrue(PLUtil.getSetting("permissions_added", false));
		assertTrue(PLUtil.getSetting("canViewStudents", false));

		// Once stored, they are not asked for again: a changed value stays as it was.
		PLUtil.addSetting("canViewStudents", false);
		assertEquals(".CommunityStream", start());
		// The default is true, so reading false shows the stored value was kept rather than
		// fetched again.
		assertFalse(PLUtil.getSetting("canViewStudents", true));
	}
}
