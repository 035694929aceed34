/*
 * Builds a minimal search screen, a ListView whose adapter also handles its clicks, and feeds
 * typed text through the adapter's filter. The filter answers asynchronously, so search polls the
 * row count until it reaches the expected number. Rows are read straight from the adapter: school
 * headers as plain TextViews, accounts as two-line rows. Clicking an account row starts
 * AccountInfo for that account's id. Queries too short after trimming, and districts the server
 * cannot answer for, leave the list empty.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A search screen lists the accounts the server finds under their schools, and a row opens
 * AccountInfo.
 */
public class AccountSearchTest extends ServerTestBase {

	/** A search screen as a caller builds one: a list fed and clicked through the adapter. */
	public static class SearchScreen extends org.holoeverywhere.app.Activity {
		ListView list;
		AccountAdapterBase adapter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The same adapter serves as the list's data and as its item-click listener, so a row
			// click is handled by the adapter.
			adapter = new AccountAdapterBase(this, "STAFF", 1, true);
			list = new ListView(this);
			list.setAdapter(adapter);
			list.setOnItemClickListener(adapter);
			setContentView(list);
		}
	}

	private SearchScreen screen;

	private void search(String text, final int expectedRows) throws Exception {
		// Filtering happens off the calling thread, so the count is not settled when this returns.
		screen.adapter.getFilter().filter(text);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only an exact count ends the wait, so a result of the wrong size fails the wait
				// rather than passing early.
				return screen.adapter.getCount() == expectedRows;
			}
		});
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void typedTextListsAccountsUnderTheirSchoolsAndARowOpensTheAccount() throws Exception {
		logInAsParent1();
		screen = Robolectric.buildActivity(SearchScreen.class).setup().get();

		search("Or", 4);
		// The four rows are two school headers, each followed by one account; the header at
		// position 0 is a bare TextView, not a two-line row.
		assertEquals("Maple Elementary", ((TextView) screen.adapter.getView(0, null, screen.list)).getText().toString());
		View row = screen.adapter.getView(1, null, screen.list);
		assertEquals("Jamie Ortiz", text(row, android.R.id.text1));
		assertEquals("Fourth Grade Teacher (Maple Elementary)", text(row, android.R.id.text2));
		assertEquals("Morgan Hale", text(screen.adapter.getView(3, null, screen.list), android.R.id.text1));
		// Position 2 is the second header, which cannot be clicked.
		assertFalse(screen.adapter.isEnabled(2));

		// The adapter, acting as the click listener, starts AccountInfo with the clicked account's
		// id in "accountID".
		screen.list.performItemClick(row, 1, screen.adapter.getItemId(1));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(AccountInfo.class.getName(), opened.getComponent().getClassName());
		assertEquals(6004, opened.getIntExtra("accountID", 0));
		// The captured intent is handed to a real AccountInfo, to check that it loads the account
		// the row named.
		AccountInfo info = Robolectric.buildActivity(AccountInfo.class, opened).setup().get();
		waitForText(info.getWindow().getDecorView(), "Jamie Ortiz");
	}

	@Test
	public void aShortQueryOrNoAnswerEmptiesTheList() throws Exception {
		// Only a district host is set and no one is signed in.
		PLUtil.setVirtualHost("sample.portal.example");
		screen = Robolectric.buildActivity(SearchScreen.class).setup().get();

		search("Or", 4);
		// One letter after trimming: no server call, and the old rows go.
		search(" o ", 0);
		// Searching again refills the list, so the empty result came from the short query and not
		// from any state left behind.
		search("Or", 4);
		// The server cannot answer for an unknown district.
		PLUtil.setVirtualHost("nowhere.portal.example");
		search("Or", 0);
	}
}
