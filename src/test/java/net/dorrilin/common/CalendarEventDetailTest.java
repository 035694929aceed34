/*
 * Stores a district's organizations and a page of stream items for two selected calendars before
 * each test, then opens the event detail screen by event id and checks its rows. The actions on
 * the screen are checked through the intents it starts, the broadcasts it sends and the stored
 * my-events set. The notes round trip builds the notes activity from the detail's intent and hands
 * its result back, as the framework would. Rows without content must be hidden, and an unknown
 * event or a failing database lookup must raise an error dialog.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.StreamItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class CalendarEventDetailTest extends ServerTestBase {

	/** Stores the district's organizations and a stream page of two calendars, as the stream screen does. */
	@Before
	public void loadEvents() throws Exception {
		PLUtil.setVirtualHost("sample.portal.example");
		// Only calendars 501 and 502 are selected, so the stream page returns events from those
		// two.
		PLUtil.addSetting("calendars_selected_native", Arrays.asList(501, 502));
		Organization.fetchAllFromServer(db());
		JSONObject page = com.belririx.rmb.Api.StreamGetPage(null, null);
		List<StreamItem> items = new ArrayList<StreamItem>();
		JSONArray jItems = page.optJSONArray("items");
		for (int i = 0; i < jItems.length(); i++)
			items.add(StreamItem.fromJson(jItems.optJSONObject(i), page));
		// The items are saved on a background task; waiting until it finishes makes sure each
		// test's open finds its event in the database.
		final AsyncTask<?, ?, ?> save = new StreamItem.CreateOrUpdateTask(items, page).execute();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return save.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
	}

	/**
	 * Each call builds a new activity that reads the event afresh, which is how the notes are
	 * shown to persist.
	 */
	private CalendarEventDetail open(String eventID) {
		return Robolectric.buildActivity(CalendarEventDetail.class, new Intent().putExtra("eventID", eventID)).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheEventAndActsOnIt() throws Exception {
		PLUtil.addSetting("myEventsEnabled", true);
		// A calendar app that accepts ACTION_EDIT on event items is registered, so the
		// device-calendar row has an activity to start.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName calendarApp = new ComponentName("com.example.calendar", "com.example.calendar.Edit");
		IntentFilter filter = new IntentFilter(Intent.ACTION_EDIT);
		filter.addDataType("vnd.android.cursor.item/event");
		pm.addActivityIfNotPresent(calendarApp);
		pm.addIntentFilterForActivity(calendarApp, filter);
		// A one-element array lets the anonymous receiver count the broadcasts.
		final int[] broadcasts = new int[1];
		PLUtil.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				broadcasts[0]++;
			}
		}, "BROADCAST_MY_EVENTS_CHANGED");

		CalendarEventDetail detail = open("502-1");
		assertEquals("Parent-Teacher Conferences", text(detail, R.id.summary));
		assertTrue(text(detail, R.id.time).endsWith("\nFrom 6:30 PM to 8:00 PM"));
		assertEquals("SVHS Commons", text(detail, R.id.location));
		assertEquals("SVHS Events\nSample Valley High School", text(detail, R.id.calendar_org));
		assertEquals("Meet your student's teachers.", text(detail, R.id.description));
		ViewGroup accounts = (ViewGroup) detail.findViewById(R.id.accountsList);
		assertEquals(5, accounts.getChildCount()); // three people, two dividers
		accounts.getChildAt(0).performClick();
		Intent account = shadowOf(detail).getNextStartedActivity();
		assertEquals(AccountInfo.class.getName(), account.getComponent().getClassName());
		assertEquals(6001, account.getIntExtra("accountID", 0));

		detail.findViewById(R.id.myEvents).performClick();
		// Idling the main looper runs the posted work, including broadcast delivery, before the
		// my-events set is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(CalendarEvent.getMyEvents().contains("502-1"));
		detail.findViewById(R.id.myEvents).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Adding and then removing the event each send one broadcast.
		assertEquals(2, broadcasts[0]);
		assertFalse(CalendarEvent.getMyEvents().contains("502-1"));

		detail.findViewById(R.id.deviceCalendar).performClick();
		Intent device = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT + " Parent-Teacher Conferences", device.getAction() + " " + device.getStringExtra("title"));
		detail.findViewById(R.id.evaluateEvent).performClick();
		// The survey URL carries the event name form-encoded, with spaces as plus signs.
		assertEquals("http://survey.sample-valley.example/s?e=svhs&rn=Parent-Teacher+Conferences",
				shadowOf(detail).getNextStartedActivity().getDataString());

		detail.findViewById(R.id.notes).performClick();
		Intent toNotes = shadowOf(detail).getNextStartedActivity();
		CalendarEventNotes notes = Robolectric.buildActivity(CalendarEventNotes.class, toNotes).setup().get();
		((TextView) notes.findViewById(R.id.notes)).setText("Ask about\nthe science fair");
		// Back press sets the notes result, which receiveResult then delivers to the detail
		// screen.
		notes.onBackPressed();
		shadowOf(detail).receiveResult(toNotes, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
		// The detail row shows the notes on one line, with the newline turned into a space.
		assertTrue(text(detail, R.id.notes).endsWith("Ask about the science fair"));
		assertTrue(text(open("502-1"), R.id.notes).endsWith("Ask about the science fair"));

		detail = open("501-2");
		((ViewGroup) detail.findViewById(R.id.documentsList)).getChildAt(0).performClick();
		Intent document = shadowOf(detail).getNextStartedActivity();
		// A document row opens CustomLink with the document's title and its absolute URL.
		assertEquals(CustomLink.class.getName() + " Agenda " + url("/static/agenda.pdf"), document.getComponent().getClassName()
				+ " " + document.getStringExtra("title") + " " + document.getStringExtra("url"));
	}

	@Test
	public void aLoginWithMyEventsSeesItsRow() throws Exception {
		// The permissions come from a real login response here, instead of the setting used in the
		// first test.
		PLUtil.addPermissionsFromJson(Api.UserGet("parent1", "secret1"));
		assertEquals(View.VISIBLE, open("502-1").findViewById(R.id.myEvents).getVisibility());
	}

	@Test
	public void rowsWithoutContentHideAndAMissingEventIsReported() throws Exception {
		CalendarEventDetail detail = open("501-1"); // all day, one day, no location, survey or people
		// An all-day event on a single day shows one time line with the all-day marker and no
		// from-to line.
		assertTrue(text(detail, R.id.time).endsWith(" (All Day)"));
		assertFalse(text(detail, R.id.time).contains("\n"));
		for (int id : new int[] {R.id.location, R.id.evaluateEvent, R.id.myEvents, R.id.deviceCalendar, R.id.accountsHeader})
			assertEquals(View.GONE, detail.findViewById(id).getVisibility());
		assertEquals("District Calendar\nSample Valley School District", text(detail, R.id.calendar_org));

		// An id with no stored event reports it in a dialog rather than showing an empty screen.
		open("no-such-event");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// so is an event the database fails to look up
		ShadowDialog.getLatestDialog().dismiss();
		// Without the table the lookup throws, and that failure must be shown as an error too.
		db().getWritableDatabase().execSQL("DROP TABLE CalendarEvent");
		open("501-1");
		assertNotNull("no error shown", dialogText());
	}
}
