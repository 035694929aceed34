/*
 * Tests for the SourceSelection screen as the stream's Settings item opens it. Each case seeds
 * settings, opens the screen, and reads the rows after forcing a layout. It taps organizations and
 * their sources, then pauses the activity to trigger the save. Afterwards it checks the stored
 * selections, the stale marks, the change broadcasts collected by a receiver, and the alert
 * triggers the server reports. A third case removes the network and checks the dialog that closes
 * the screen.
 */
package com.belririx.rmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.ServerTestBase;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SourceSelectionTest extends ServerTestBase {
	/**
	 * Kinds of change broadcasts in the order they arrive, filled by the receiver registered
	 * before each test; cases compare both the content and the order.
	 */
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void district() {
		PLUtil.setVirtualHost("sample.portal.example");
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For example "BROADCAST_NEWS_CHANGED" is recorded as "NEWS".
				broadcasts.add(intent.getAction().replace("BROADCAST_", "").replace("_CHANGED", ""));
			}
		};
		// One receiver is registered for all five kinds, so the list shows the order across kinds,
		// INBOX included.
		for (String kind : new String[] {"NEWS", "SPORTS", "CALENDAR", "MEDIA", "INBOX"}) {
			PLUtil.registerReceiver(receiver, "BROADCAST_" + kind + "_CHANGED");
		}
	}

	/** Opens the screen with the extras CommunityStream's Settings item gives it. */
	private ActivityController<SourceSelection> open() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SourceSelection.class);
		i.putExtra("types", EnumSet.of(SourceSelection.SourceType.NEWS, SourceSelection.SourceType.SPORTS,
				SourceSelection.SourceType.CALENDAR, SourceSelection.SourceType.MEDIA, SourceSelection.SourceType.NOTIFICATIONS));
		// With the label the shown data uses, this becomes the "Follow Schools" title asserted
		// below.
		i.putExtra("title", RuntimeEnvironment.getApplication().getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true)));
		i.putExtra("forStream", true);
		return Robolectric.buildActivity(SourceSelection.class, i).setup();
	}

	/** The rows the list shows ("text" or "line1 | line2"), with "+" before ticked ones. */
	private static List<String> rows(ListView list) {
		// The list is measured and laid out at 480 by 4000 px so it creates a child view for each
		// row. Child index p then matches adapter position p, but only while every row fits in
		// that height.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<String> texts = new ArrayList<String>();
		for (int p = 0; p < list.getChildCount(); p++) {
			View v = list.getChildAt(p);
			TextView line2 = (TextView) v.findViewById(android.R.id.text2);
			// Header rows such as "C" or "News" are bare TextViews; other rows hold text1 and
			// sometimes text2.
			TextView line1 = v instanceof TextView ? (TextView) v : (TextView) v.findViewById(android.R.id.text1);
			// Gives entries like "+SVHS News" or "Cedar Middle School | 0 of 2 selected".
			texts.add((list.isItemChecked(p) ? "+" : "") + line1.getText() + (line2 != null ? " | " + line2.getText() : ""));
		}
		return texts;
	}

	/** Waits until the list shows the rows. */
	private static void waitForRows(final ListView list, String... expected) throws Exception {
		// The expected and shown rows are compared through their List string forms.
		final String want = Arrays.asList(expected).toString();
		try {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return want.equals(rows(list).toString());
				}
			});
		} catch (AssertionError e) {
			// If the wait gives up with an AssertionError, this assertion fails again with the
			// expected and actual rows in its message.
			assertEquals(want, rows(list).toString());
		}
	}

	/** Taps the row showing the text. */
	private static void tap(ListView list, String text) {
		List<String> rows = rows(list);
		for (int p = 0; p < rows.size(); p++) {
			// Strips every "+" and any second line. For example "+SVHS News" matches "SVHS News"
			// and "Cedar Middle School | 0 of 2 selected" matches "Cedar Middle School".
			if (rows.get(p).replace("+", "").split(" \\| ")[0].equals(text)) {
				list.performItemClick(list.getChildAt(p), p, 0);
				return;
			}
		}
		// Fails with the rows that were shown, so a misspelt label is easy to spot.
		throw new AssertionError("no row " + text + " in " + rows);
	}

	/** Waits until the server has this device's anonymous alert triggers on for exactly these organizations. */
	private static void waitForTriggers(Integer... orgIDs) throws Exception {
		// For example 102 gives "[102]", and no ids give "[]".
		final String want = new JSONArray(Arrays.asList(orgIDs)).toString();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll sends an empty set with true and compares the organizationIDs array in
				// the reply.
				return want.equals(Api.AlertTriggersPutAnonymous(new TreeSet<Integer>(), true).optJSONArray("organizationIDs").toString());
			}
		});
	}

	@Test
	public void followingFromTheStreamSettings() throws Exception {
		// Pre-selecting feed 402 makes the high school start at "1 of 7 selected".
		PLUtil.addSetting("news_selected", Arrays.asList(402));
		// These resources are marked updated now, so finding them stale at the end shows that the
		// save marked them.
		PLUtil.setUpdatedTime(Resource.FEED_ENTRY_IDS, "news");
		PLUtil.setUpdatedTime(Resource.INBOX);
		ActivityController<SourceSelection> c = open();
		assertEquals("Follow Schools", c.get().getTitle().toString());
		ListView list = c.get().getListView();
		waitForRows(list, "C", "Cedar Middle School | 0 of 2 selected", "M", "Maple Elementary | 0 of 4 selected",
				"S", "Sample Valley High School | 1 of 7 selected", "Sample Valley School District | 0 of 3 selected");

		tap(list, "Sample Valley High School");
		waitForRows(list, "All", "Notifications", "Receive inbox messages", "News", "+SVHS News", "SVHS Video", "Sports",
				"SVHS Athletics", "Media", "SVHS Instagram", "Calendars", "Ms. Rivera's Class", "SVHS Events");
		// Ticks inbox first, so the broadcasts list starts with INBOX; ticking All then ticks
		// every source.
		tap(list, "Receive inbox messages");
		tap(list, "All");
		waitForRows(list, "+All", "Notifications", "+Receive inbox messages", "News", "+SVHS News", "+SVHS Video", "Sports",
				"+SVHS Athletics", "Media", "+SVHS Instagram", "Calendars", "+Ms. Rivera's Class", "+SVHS Events");
		// Back returns to the organization list. Row 5 is the high school: C, Cedar, M, Maple, S,
		// then the high school.
		c.get().onBackPressed();
		assertEquals("Sample Valley High School | 7 of 7 selected", rows(list).get(5));

		// Pausing saves the selections; idling the main looper runs the work the save posts there.
		c.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(102), PLUtil.getInboxOrganizationIDs());
		assertEquals(Arrays.asList(402, 404), PLUtil.getSelectedFeedIDs(1));
		assertEquals(Arrays.asList(403), PLUtil.getSelectedFeedIDs(2));
		assertEquals(Arrays.asList(502, 503), PLUtil.getSelectedCalendarIDs(false));
		assertEquals(Arrays.asList(601), PLUtil.getSelectedMediaSources());
		assertTrue(PLUtil.isResourceStale(Resource.FEED_ENTRY_IDS, "news") && PLUtil.isResourceStale(Resource.INBOX));
		// INBOX comes first, then the kinds in the order asserted.
		assertEquals(Arrays.asList("INBOX", "NEWS", "SPORTS", "CALENDAR", "MEDIA"), broadcasts);
		waitForTriggers(102);
	}

	@Test
	public void unfollowingTurnsTriggersOffEachTimeTheScreenIsLeft() throws Exception {
		// Following 101 and 102 shows the district and the high school at 1 selected each, so 101
		// is the district.
		PLUtil.addSetting("inbox_following", Arrays.asList(101, 102));
		// Only 102 is on at first, so seeing 101 on means both calls of the first save are done.
		Api.AlertTriggersPutAnonymous(new TreeSet<Integer>(Arrays.asList(102)), true);
		ActivityController<SourceSelection> c = open();
		ListView list = c.get().getListView();
		waitForRows(list, "C", "Cedar Middle School | 0 of 2 selected", "M", "Maple Elementary | 0 of 4 selected",
				"S", "Sample Valley High School | 1 of 7 selected", "Sample Valley School District | 1 of 3 selected");

		tap(list, "Sample Valley High School");
		waitForRows(list, "All", "Notifications", "+Receive inbox messages", "News", "SVHS News", "SVHS Video", "Sports",
				"SVHS Athletics", "Media", "SVHS Instagram", "Calendars", "Ms. Rivera's Class", "SVHS Events");
		tap(list, "Receive inbox messages");
		// Unticking inbox for the high school and leaving saves, which leaves only 101 followed.
		c.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(101), PLUtil.getInboxOrganizationIDs());
		assertEquals(Arrays.asList("INBOX"), broadcasts);
		waitForTriggers(101);
		// A resume and pause with nothing changed adds no broadcast, so the list still holds only
		// INBOX.
		c.resume();
		c.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("INBOX"), broadcasts);

		// Back on the screen: ticking All on and off for the district unfollows it too.
		c.resume();
		// The screen still shows the high school's sources, so back returns to the organization
		// list first.
		c.get().onBackPressed();
		tap(list, "Sample Valley School District");
		waitForRows(list, "All", "Notifications", "+Receive inbox messages", "News", "District News", "Calendars",
				"District Calendar");
		tap(list, "All");
		// Ticking All twice turns every source off, including the inbox tick the district had.
		tap(list, "All");
		waitForRows(list, "All", "Notifications", "Receive inbox messages", "News", "District News", "Calendars",
				"District Calendar");
		c.get().onBackPressed();
		// Row 6 is the district, the row after the high school.
		assertEquals("Sample Valley School District | 0 of 3 selected", rows(list).get(6));
		c.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(), PLUtil.getInboxOrganizationIDs());
		// With no ids the expected reply is "[]".
		waitForTriggers();
	}

	@Test
	public void withoutNetworkItSaysSoAndClosesOnOk() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the screen report that a network is required.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<SourceSelection> c = open();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = (TextView) dialog.findViewById(org.holoeverywhere.R.id.message);
		assertEquals(c.get().getString(R.string.network_required), message.getText().toString());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Lets the click's dismissal and the finish it triggers run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
		// Completes the lifecycle of the finished activity.
		c.pause().stop().destroy();
	}
}
