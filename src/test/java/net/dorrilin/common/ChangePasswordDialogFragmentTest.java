/*
 * Signs parent1 in, shows the change-password dialog fragment and drives it through its text
 * fields and OK button, reading each outcome from a toast. Refusals the dialog makes itself, and
 * those the server returns, both leave the dialog open and the password unchanged. A successful
 * change dismisses the dialog; afterwards only the new password logs in.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.apache.http.auth.InvalidCredentialsException;
import org.holoeverywhere.app.AlertDialog;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordDialogFragmentTest extends ServerTestBase {
	private ChangePasswordDialogFragment fragment;
	private AlertDialog dialog;

	/**
	 * Bad credentials give null instead of an exception, so a test can assert whether a password
	 * still works.
	 */
	private static JSONObject login(String password) {
		try {
			return Api.UserGet("parent1", password);
		} catch (InvalidCredentialsException e) {
			return null;
		}
	}

	/** Logs parent1 in and opens the dialog. */
	@Before
	public void openDialog() throws Exception {
		PLUtil.setVirtualHost("sample.portal.example");
		// The token is stored before the dialog opens, because the change request runs as the
		// signed-in user.
		PLUtil.setAuthToken(login("secret1").getString("token"));
		PLActivity host = Robolectric.buildActivity(PLActivity.class).setup().get();
		fragment = new ChangePasswordDialogFragment();
		fragment.show(host.getSupportFragmentManager(), "password");
		// Fragment show commits a transaction asynchronously, so the dialog is polled until it is
		// showing.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return fragment.getDialog() != null && fragment.getDialog().isShowing();
			}
		});
		dialog = (AlertDialog) fragment.getDialog();
	}

	/** Fills the fields (a null confirmation is left as typed), taps OK and gives the toast's text once one shows. */
	private String submit(String current, String updated, String confirm) throws Exception {
		// The previous toast is cleared, so the wait below only ends on the toast this submit
		// produces.
		ShadowToast.reset();
		((TextView) dialog.findViewById(R.id.current)).setText(current);
		((TextView) dialog.findViewById(R.id.updated)).setText(updated);
		if (confirm != null)
			((TextView) dialog.findViewById(R.id.confirm)).setText(confirm);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	@Test
	public void changesThePasswordOnTheServer() throws Exception {
		// the confirmation typed first, then the new password mended to match it
		((TextView) dialog.findViewById(R.id.updated)).setText("newpass");
		((TextView) dialog.findViewById(R.id.confirm)).setText("newpass1");
		// The mismatch typed before the call is corrected by the new password, so the change
		// succeeds only if the dialog checks the fields at tap time.
		assertEquals("Password changed", submit("secret1", "newpass1", null));
		// A successful change dismisses the dialog, so the fragment no longer holds one.
		assertNull(fragment.getDialog());
		assertNotNull(login("newpass1"));
		assertNull(login("secret1"));
	}

	@Test
	public void refusesWhatTheCodeRefuses() throws Exception {
		// The checks run in order: current password, then a new one, then whether the two new
		// entries match.
		assertEquals(fragment.getString(R.string.Supply_current_password), submit("", "newpass1", "newpass1"));
		assertEquals(fragment.getString(R.string.Supply_new_password), submit("secret1", "newpass1", ""));
		assertEquals(fragment.getString(R.string.New_passwords_dont_match), submit("secret1", "newpass1", "newpass2"));
		// Only the mismatch shows the inline error as well as the toast.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.error_message).getVisibility());
		((TextView) dialog.findViewById(R.id.confirm)).setText("newp");
		// Editing the confirmation hides the error again; INVISIBLE keeps its space in the layout.
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.error_message).getVisibility());
		// the server's refusal keeps the dialog open
		assertEquals("The current password is incorrect.", submit("secret9", "newpass1", "newpass1"));
		assertTrue(dialog.isShowing());
		// The server refused the change, so the old password still logs in.
		assertNotNull(login("secret1"));
	}
}
