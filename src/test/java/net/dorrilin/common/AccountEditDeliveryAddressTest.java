/*
 * Drives the delivery-address edit screen as AccountInfo's rows open it: a row click gives the
 * intent, the test types into the edit fields, taps Done and reads either a refusal dialog or
 * AccountInfo's refreshed rows. The done helper ties these together, because a successful save
 * closes the screen while a refused one leaves it open behind a dialog. After an edit the account
 * is read back from the server, so the checks cover what was stored and not only what is shown.
 * Done on a screen whose account never loaded, and the directory form of AccountInfo, are checked
 * as well.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

/** A phone number, email address or postal address added or edited, stored by the server and shown again. */
public class AccountEditDeliveryAddressTest extends AccountTestBase {

	/**
	 * The cast fails if the id names anything but an EditText, so only text-entry fields can be
	 * passed here.
	 */
	private static void enter(AccountEditDeliveryAddress edit, int field, String text) {
		((EditText) edit.findViewById(field)).setText(text);
	}

	/** Taps Done and waits until the screen closes or shows a dialog, whose texts it returns. */
	private static String done(final AccountEditDeliveryAddress edit) throws Exception {
		// Done lives in the action bar's custom view, not in the activity's content layout, so it
		// is looked up there.
		edit.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A save ends by finishing the activity and a refusal shows a dialog; the dialog
				// only counts once its OK button text is rendered as a line of its own, so the
				// dialog's text is complete when it is returned.
				return edit.isFinishing() || (dialogText() != null && dialogText().contains("\nOK\n"));
			}
		});
		// Null means no dialog appeared, which the tests read as a save that went through.
		return dialogText();
	}

	@Test
	public void aPhoneAddedAndAnEmailEditedAreStoredAndShown() throws Exception {
		AccountInfo info = accountInfo(PAT);
		AccountEditDeliveryAddress edit = start(AccountEditDeliveryAddress.class, click(info, "Add phone"));
		waitForContent(edit);
		enter(edit, R.id.row_text, "801-555-0199");
		assertNull(done(edit));
		// The new number is listed after the account's existing one, and the "Add phone" row still
		// closes the list.
		waitForText(info.findViewById(R.id.container), "801-555-0177\nHome\n801-555-0199\nHome\nAdd phone\n");

		edit = start(AccountEditDeliveryAddress.class, click(info, "pat.parent@mail.example"));
		waitForContent(edit);
		assertEquals("pat.parent@mail.example\n", screenText(edit.findViewById(R.id.row_text)));
		// The field opened for an email row is set up for email entry without suggestions; the
		// address form checks a different input type further down.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
				((EditText) edit.findViewById(R.id.row_text)).getInputType());
		enter(edit, R.id.row_text, "pat@mail.example");
		assertNull(done(edit));
		waitForText(info.findViewById(R.id.container), "Email\npat@mail.example\nHome\nAdd email\n");

		// The match on the serialized JSON depends on the key order the server writes.
		String stored = Api.AccountGet(PAT).getJSONObject("deliveryAddresses").toString();
		assertTrue(stored, stored.contains("\"id\":803,\"location\":\"Home\",\"enable\":true,"));
		assertTrue(stored, stored.contains("\"emailAddress\":\"pat@mail.example\"") && stored.contains("801-555-0199"));
	}

	@Test
	public void anEmptyOrInvalidValueIsRefusedAndACompleteAddressIsAdded() throws Exception {
		AccountInfo info = accountInfo(PAT);
		AccountEditDeliveryAddress edit = start(AccountEditDeliveryAddress.class, click(info, "Add address"));
		waitForContent(edit);
		// Only the postal-address form shows the city and postal-code fields.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.extraAddressFields).getVisibility());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
				((EditText) edit.findViewById(R.id.row_text)).getInputType());
		// The checks run in order: with every field empty, the empty-value message comes first;
		// once a city alone is filled, the street check answers instead.
		assertEquals("You must enter a value before saving.\nOK\n", done(edit));
		enter(edit, R.id.addressCity, "Sample Valley");
		assertEquals("The street address is required.\nOK\n", done(edit));
		enter(edit, R.id.row_text, "12 Elm Street");
		enter(edit, R.id.addressPostal, "84003");
		assertNull(done(edit));
		waitForText(info.findViewById(R.id.container), "12 Elm Street\nSample Valley, 84003\nHome\nAdd address\n");

		edit = start(AccountEditDeliveryAddress.class, click(info, "801-555-0188"));
		waitForContent(edit);
		enter(edit, R.id.row_text, "12");
		// The short value is refused by the phone check and not the empty check, so validation
		// here depends on the row's type.
		assertEquals("\"12\" is not a valid phone number.\nOK\n", done(edit));
		assertFalse(edit.isFinishing());
		// The refusal left the server's copy of the old number untouched.
		assertTrue(Api.AccountGet(PAT).toString().contains("801-555-0188"));
	}

	@Test
	public void doneWhileTheAccountIsNotLoadedDoesNothing() throws Exception {
		// Nothing listens on port 1, so loading the account fails and the screen shows an error
		// dialog.
		PLUtil.addSetting("api_server", "http://127.0.0.1:1");
		AccountEditDeliveryAddress edit = start(AccountEditDeliveryAddress.class, new Intent().putExtra("accountID", PAT));
		String error = waitForDialog();
		edit.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		// The same dialog text and an unfinished activity show that Done neither saved nor raised
		// a second dialog.
		assertEquals(error, dialogText());
		assertFalse(edit.isFinishing());
	}

	@Test
	public void inADirectoryTheDirectoryPhoneAndEmailReplaceTheAddresses() throws Exception {
		AccountInfo staff = start(AccountInfo.class, new Intent().putExtra("accountID", 6001).putExtra("inDirectory", true));
		waitForContent(staff);
		String shown = screenText(staff.findViewById(R.id.container));
		assertTrue(shown, shown.startsWith("Phone\n801-555-0142\nEmail\nd.rivera@sample-valley.example\nLinkedIn\n"));
		// A phone row in the directory starts an intent that carries a tel: URI for the number.
		assertEquals("tel:801-555-0142", click(staff, "801-555-0142").getData().toString());
	}
}
