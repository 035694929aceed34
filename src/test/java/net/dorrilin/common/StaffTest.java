package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.holoeverywhere.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.PLSearchView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** An organization's staff by role group, searched, and a staff member's card. */
public class StaffTest extends ServerTestBase {
	/**
	 * Set by open and read by search, so open must run before any search.
	 */
	OrganizationAccountList staff;
	ListView list;

	@Before
	public void organizationsStored() throws Exception {
		PLUtil.setVirtualHost("sample.portal.example");
		Organization.fetchAllFromServer(db());
		// Balances the getHelper inside db().
		OpenHelperManager.releaseHelper();
	}

	/** Opens SVHS's staff as OrganizationInfo does (roleGroupIndex -1: every group) and waits for the list. */
	void open(int roleGroupIndex) throws Exception {
		staff = Robolectric.buildActivity(OrganizationAccountList.class, new Intent().putExtra("orgID", 102)
				.putExtra("directoryID", 1).putExtra("roleGroupIndex", roleGroupIndex)).setup().get();
		list = staff.getListView();
		// The adapter appears only once loading finishes, so its presence marks the list as ready.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
	}

	/** Types into the action bar's search view and waits for the filtered rows. */
	void search(String query, final String expected) throws Exception {
		((PLSearchView) staff.action_menu.findItem(R.id.menu_search).getActionView()).setQuery(query, false);
		// The filter runs after setQuery returns, so the loop idles until the joined row texts
		// match exactly.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rowTexts(list).equals(expected);
			}
		});
	}

	/** Waits until a view under root shows exactly text. */
	static void waitForView(final View root, final String text) throws Exception {
		// viewWithText demands an exact match of a shown view, not a substring of the screen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return viewWithText(root, text) != null;
			}
		});
	}

	@Test
	public void listsSearchesAndOpensStaffMembers() throws Exception {
		// Index 1 is Teachers, so the three teachers show, sorted by last name.
		open(1);
		assertEquals("Chen, Lee: English Teacher|Patel, Sky: Science Teacher|Rivera, Dana: Math Teacher|", rowTexts(list));
		search("dana", "Rivera, Dana: Math Teacher|");

		// Tapping the one remaining row opens AccountInfo for 6001 with inDirectory set.
		shadowOf(list).performItemClick(0);
		Intent account = nextStarted(staff);
		assertEquals(AccountInfo.class.getName(), account.getComponent().getClassName());
		assertEquals(6001, account.getIntExtra("accountID", 0));
		assertTrue(account.getBooleanExtra("inDirectory", false));
		AccountInfo info = Robolectric.buildActivity(AccountInfo.class, account).setup().get();
		View screen = info.getWindow().getDecorView();
		// The phone number comes from the server, so its view appearing shows the profile has
		// loaded.
		waitForView(screen, "801-555-0142");
		assertEquals("tel:801-555-0142", click(info, "801-555-0142").getDataString());
		String text = screenText(screen);
		// Passing the text as the message shows the whole screen when the check fails.
		assertTrue(text, text.contains("LinkedIn\nDana Rivera\nTwitter\n@MsRiveraMath\nBio\nMs. Rivera has taught mathematics at Sample "
				+ "Valley High for eight years and coaches the math team.\nClasses\nAlgebra I - Period 1\nAlgebra II - Period 2\n"
				+ "Geometry - Period 4\nEvents\nAlgebra II test review\n"));
		assertEquals("http://linkedin.example/in/dana-rivera", click(info, "Dana Rivera").getDataString());
		assertEquals("http://twitter.example/MsRiveraMath", click(info, "@MsRiveraMath").getDataString());
		assertEquals("503-1", click(info, "Algebra II test review").getStringExtra("eventID"));
		// someone without them shows no empty section
		AccountInfo chen = Robolectric.buildActivity(AccountInfo.class, new Intent(account).putExtra("accountID", 6002)).setup().get();
		// A class title appearing shows this second profile has loaded before its sections are
		// checked.
		waitForView(chen.getWindow().getDecorView(), "Creative Writing - Period 6");
		text = screenText(chen.getWindow().getDecorView());
		// None of the three sections this person lacks may appear, not even as a heading.
		assertTrue(text, !text.contains("Events") && !text.contains("LinkedIn") && !text.contains("Bio"));

		// a key person's card, as OrganizationInfo opens it
		OrganizationAccountInfo card = Robolectric.buildActivity(OrganizationAccountInfo.class, new Intent().putExtra("id", 6003)
				.putExtra("name", "Morgan Hale").putExtra("accountTitle", "Principal")
				.putExtra("orgName", "Sample Valley High School")).setup().get();
		// getRootView reaches the whole window, so the header and the loaded sections are searched
		// together.
		screen = card.findViewById(R.id.headerText).getRootView();
		waitForView(screen, "m.hale@sample-valley.example");
		text = screenText(screen);
		assertTrue(text, text.contains("Morgan Hale\nPrincipal\nSample Valley High School\n")
				&& text.contains("801-555-0121\nBio\nPrincipal of Sample Valley High School.\nEvents\nParent-Teacher Conferences\n"));
		card.findViewById(R.id.phone).performClick();
		assertEquals("tel:801-555-0121", nextStarted(card).getDataString());
		card.findViewById(R.id.email).performClick();
		// Only the scheme-specific part is compared, checking the address without fixing the
		// scheme.
		assertEquals("m.hale@sample-valley.example", nextStarted(card).getData().getSchemeSpecificPart());

		((ViewGroup) card.findViewById(R.id.events)).getChildAt(0).performClick();
		Intent event = nextStarted(card);
		assertEquals(CalendarEventDetail.class.getName(), event.getComponent().getClassName());
		assertEquals("502-1", event.getStringExtra("eventID"));
		// Calendar 502 is stored with its name by the time the card's events show.
		assertEquals("SVHS Events", db().getCalendars().queryForId(502).getName());
		// Balances the db() call above.
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void aCardLeavesOutWhatThePersonHasNot() throws Exception {
		// Only the id and name are passed; the card must still show what the server returns.
		OrganizationAccountInfo card = Robolectric.buildActivity(OrganizationAccountInfo.class, new Intent().putExtra("id", 6002)
				.putExtra("name", "Lee Chen")).setup().get();
		View screen = card.findViewById(R.id.headerText).getRootView();
		waitForView(screen, "l.chen@sample-valley.example");
		String text = screenText(screen);
		// The classes show, while the Events section, which this person has nothing for, is left
		// out.
		assertTrue(text, text.contains("Classes\nEnglish 10 - Period 1\nCreative Writing - Period 6\n") && !text.contains("Events"));
	}

	@Test
	public void groupsComeFromTheStoredDirectoryWhileFreshElseFromTheServerAndTheSearchKeepsMatchingGroups() throws Exception {
		// Index -1 lists every group, each header followed by its members.
		open(-1);
		String all = "Administrators|Hale, Morgan: Principal|Teachers|Chen, Lee: English Teacher|Patel, Sky: Science Teacher|"
				+ "Rivera, Dana: Math Teacher|";
		assertEquals(all, rowTexts(list));

		// the search matches the name, not the "last, first" shown; a group without a match goes
		MenuItem item = staff.action_menu.findItem(R.id.menu_search);
		// The search view is expanded first; collapsing it below must bring back the full list.
		item.expandActionView();
		search("sky p", "Teachers|Patel, Sky: Science Teacher|");
		// all four people, not just the one the filter shows
		assertEquals(4, ((PLArrayAdapter) staff.getListAdapter()).getAllItems().size());
		// A query matching no one leaves no rows, not even group headers.
		search("zz", "");
		item.collapseActionView();
		assertEquals(all, rowTexts(list));

		// stored groups: the administrators' stay fresh, the teachers' go stale
		Data db = db();
		try {
			Directory directory = db.getDirectories().queryForId(1);
			// Groups 0 (Administrators) and 1 (Teachers) of organization 102 each get one invented
			// person, so stored rows can be told apart from fetched ones.
			directory.setAccounts(0, 102, new JSONArray("[{accountID: 6998, name: 'Stored Person', sortName: 'Person, Stored', title: 'Kept'}]"));
			directory.setAccounts(1, 102, new JSONArray("[{accountID: 6999, name: 'Stale Person', sortName: 'Person, Stale', title: 'Dropped'}]"));
			db.getDirectories().createOrUpdate(directory);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		// This cleared update time is what makes the teachers' stored group stale while the
		// administrators' stays fresh.
		PLUtil.clearUpdatedTime(PLUtil.Resource.ACCOUNTS_SEARCH, 102, "2,3");
		open(-1);
		// The fresh group comes from storage, so Stored Person replaces Morgan Hale; the stale
		// group is fetched again, so Stale Person never shows.
		assertEquals(all.replace("Hale, Morgan: Principal", "Person, Stored: Kept"), rowTexts(list));
	}

	@Test
	public void aStaffMemberTheServerDoesNotKnowGivesAnErrorThatCloses() throws Exception {
		// The server knows no staff member with id 5101, so loading this card fails.
		OrganizationAccountInfo card = Robolectric.buildActivity(OrganizationAccountInfo.class, new Intent().putExtra("id", 5101)
				.putExtra("name", "Sam Student")).setup().get();
		assertTrue(waitForDialog().contains("An error occurred"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the looper runs the button's effect before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(card.isFinishing());
	}
}
