package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import com.belririx.rmb.Login;

import net.dorrilin.common.model.Data;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends ServerTestBase {
	private Login login;

	private void open() {
		PLUtil.setVirtualHost("hillcrest.portal.example");
		PLUtil.setOrgName("Hillcrest Unified School District");
		login = Robolectric.buildActivity(Login.class).setup().get();
	}

	/** Fills in the fields, taps Log In and waits for the stream to open or an error to show. */
	private String logIn(String user, String password) throws Exception {
		login.usernameField.setText(user);
		login.passwordField.setText(password);
		viewWithText(login.getWindow().getDecorView(), login.getString(R.string.log_in)).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The loading dialog is itself a dialog, so dialogText alone would be non-null
				// while the request runs; the loading dialog must also have closed.
				return shadowOf(login).peekNextStartedActivity() != null || (dialogText() != null && !login.loadingDialog.isShowing());
			}
		});
		return dialogText();
	}

	@Test
	public void goodCredentialsStoreTheLoginAndOpenTheStream() throws Exception {
		open();
		assertTrue(screenText(login.getWindow().getDecorView()).contains("Hillcrest Unified School District"));
		logIn("hparent", "hillpass1");
		// A successful login queues CommunityStream as the next activity.
		assertEquals(".CommunityStream", shadowOf(login).getNextStartedActivity().getComponent().getShortClassName());
		assertEquals("tok-hc-parent", PLUtil.getAuthToken());
		assertEquals(7001, PLUtil.getMyAccountID());
		assertEquals("hparent", PLUtil.getLoginID());
		// ORMLite's OpenHelperManager counts helper users, so this getHelper is matched by
		// releaseHelper in finally even when an assertion fails.
		Data db = OpenHelperManager.getHelper(login, Data.class);
		try {
			assertNotNull(db.getAccounts().queryForId(7001));
			assertEquals(2, db.getOrganizations().countOf());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@Test
	public void wrongOrMissingCredentialsAreRefused() throws Exception {
		open();
		assertTrue(logIn("hparent", "wrong").contains(login.getString(R.string.invalid_login_info)));
		// An empty password gets its own message, different from the wrong-password one.
		assertTrue(logIn("hparent", "").contains(login.getString(R.string.Please_provide_login_info)));
		// Neither failed attempt leaves the app logged in.
		assertFalse(PLUtil.isLoggedIn());
	}

	@Test
	public void changeDistrictGoesBackToTheChooser() {
		open();
		// The menu item is fed straight to onOptionsItemSelected instead of through a tap on the
		// action bar.
		login.onOptionsItemSelected(login.action_menu.findItem(R.id.menu_change_district));
		assertEquals(".ChooseDistrict", shadowOf(login).getNextStartedActivity().getComponent().getShortClassName());
	}
}
