/*
 * Tests models that are loaded from the server or stored in the database outside messaging: a
 * parent account's relationships and cafeteria entry, district resources, alert triggers, stream
 * items, the fallback order of an external app's launch, and the per-build database reset. Tests
 * that touch the database take the helper through db() and release it in a finally block, and
 * streamItems wraps that pattern for one insert or one count. The upgrade test reads and seeds the
 * databaseReset preferences, where each build that has run its reset is marked with a build_ key.
 */
package net.dorrilin.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.TreeMap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * District resources, external apps, upgrades once per build, alert triggers and relationships.
 */
public class OtherModelsTest extends ServerTestBase {

	/**
	 * Robolectric builds this class to give launch an activity of the holoeverywhere type, from
	 * which it starts intents and shows dialogs.
	 */
	public static class Screen extends org.holoeverywhere.app.Activity {
	}

	@Test
	public void resourcesTriggersAndRelationshipsAreStoredFromTheirJson() throws Exception {
		logInAsParent1();
		// The first relationship of account 5101 is checked field by field in one string; it is
		// not viewable.
		Relationship parent = Account.loadAccount(5101).getRelationships().iterator().next();
		assertEquals("Parents/Guardians Pat Parent 5001 false", parent.getType() + " " + parent.getRelativeName() + " "
				+ parent.getRelativeAccountID() + " " + parent.isViewable());

		Data db = db();
		try {
			// Organizations are fetched first so that orgID 102 resolves to a stored organization
			// and its name.
			Organization.fetchAllFromServer(db);
			db.getResources().create(DistrictResource.fromJSON(new JSONObject("{customLinkID: 31, name: 'Lunch menu',"
					+ " url: 'http://svhs.example/menu', iconID: 'WEB', originalIconID: 'WEB', type: 'LINK',"
					+ " previewUrl: 'http://svhs.example/menu.png', thumbnail: 'http://svhs.example/t.png', orgID: 102}")));
			db.getResources().create(DistrictResource.fromJSON(new JSONObject("{customLinkID: 32, name: 'Morning news',"
					+ " url: 'http://svhs.example/news.mp3', iconID: 'WEB', originalIconID: 'WEB', type: 'LINK',"
					+ " previewUrl: 'http://svhs.example/news.png', thumbnail: 'http://svhs.example/n.png', orgID: 102}")));
			// withID reads from the table and returns null for an id that was never stored, such
			// as 33.
			DistrictResource menu = DistrictResource.withID(31);
			DistrictResource news = DistrictResource.withID(32);
			assertNull(DistrictResource.withID(33));
			// For the plain link the image URL is previewUrl, while for the audio link below it is
			// the thumbnail.
			assertEquals("Lunch menu Sample Valley High School http://svhs.example/menu.png", menu.getName() + " "
					+ menu.getOrganization().getName() + " " + menu.getImageUrl());
			// An audio file's link shows as audio and still counts as its server's icon type.
			assertEquals(Arrays.asList("AUDIO", "http://svhs.example/n.png", true, false), Arrays.<Object> asList(
					news.getIcon(), news.getImageUrl(), news.isA("WEB"), news.isFolder()));

			// Triggers are keyed by their string code, so queryForId finds the row and update
			// rewrites it.
			Dao<AlertTrigger, String> triggers = db.getDao(AlertTrigger.class);
			triggers.create(new AlertTrigger("GRADE", "Low grade", "A grade falls below the threshold", true, "C"));
			AlertTrigger grade = triggers.queryForId("GRADE");
			// Only the threshold changes; the check below expects the short description and the
			// enabled flag to survive the update.
			grade.setThreshold("D");
			triggers.update(grade);
			assertEquals("Low grade true D", triggers.queryForId("GRADE").getShortDescription() + " "
					+ triggers.queryForId("GRADE").getEnabled() + " " + triggers.queryForId("GRADE").getThreshold());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Launch tries these in order: the installed app's launcher activity, then the store link,
	 * then the mobile site, and with none of them a dialog naming the app.
	 */
	@Test
	public void anExternalAppOpensWhenInstalledElseItsStoreElseItsSiteElseSaysSo() throws Exception {
		logInAsParent1();
		// The app entry comes from the account's first cafeteria entry, which is why the parent
		// login comes first.
		String app = Account.loadAccount(5101).getCafeteriaInfoList().get(0).get("app");
		Activity screen = Robolectric.buildActivity(Screen.class).setup().get();

		// No app is installed yet, so the store link is what gets started.
		ExternalApp.lookupOrCreate(app).launch(screen);
		assertEquals("market://details?id=com.example.lunchpay", shadowOf(screen).getNextStartedActivity().getDataString());

		ShadowPackageManager packages = shadowOf(screen.getPackageManager());
		ComponentName main = new ComponentName("com.example.lunchpay", "com.example.lunchpay.Main");
		// An activity with a MAIN/LAUNCHER filter makes the package manager see the app as
		// installed, so the next launch starts that component directly.
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
		ExternalApp stored = ExternalApp.lookupOrCreate(app);
		stored.launch(screen);
		assertEquals(main, shadowOf(screen).getNextStartedActivity().getComponent());

		// Once the intent and store link are cleared, the mobile site is started even though the
		// app is installed.
		stored.setIntent("");
		stored.setStoreUrl("");
		stored.launch(screen);
		assertEquals("http://lunchpay.example/m", shadowOf(screen).getNextStartedActivity().getDataString());
		stored.setMobileUrl("");
		stored.launch(screen);
		// With no target left, launch starts nothing and shows a dialog instead.
		assertTrue(dialogText().contains("LunchPay could not be opened on this device."));
	}

	/** Adds a status card to the stored stream and gives the number of stored cards. */
	private static long streamItems(boolean add) throws Exception {
		Data db = db();
		try {
			// The item names no calendar, media source or feed, so an empty page object serves as
			// its sources.
			if (add) {
				StreamItem.fromJson(new JSONObject("{group: status, time: '2014-02-03T08:00:00', displayOrgID: 102}"),
						new JSONObject()).insertOrUpdate(db.getStreamItems());
			}
			// countOf counts every row, so the caller sees the table size after the optional
			// insert.
			return db.getStreamItems().countOf();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * A stored item's _id joins its group and time with " - ". Items whose calendar, media source
	 * or feed the page does not list still parse, with organization id 0.
	 */
	@Test
	public void storedCardsAreReadBackAndCardsOfUnlistedSourcesParse() throws Exception {
		// streamItems releases its helper before the select below opens the database again.
		streamItems(true);
		// When no one else holds the helper, the select's own release closes the database.
		Cursor c = Data.selectFromDB("SELECT _id FROM StreamItem");
		assertTrue(c.moveToFirst());
		assertEquals("status - 2014-02-03T08:00:00", c.getString(0));
		c.close();

		// A page's sources need not list an item's calendar, media source or feed.
		JSONObject page = new JSONObject("{sources: {calendars: {}, mediaSources: {}, feeds: {}}}");
		// Each entry names a calendar, source or feed id that the page's empty maps lack.
		for (String item : new String[] { "group: calendarEvents, eventInstanceID: 'e1', calendarID: 509",
				"group: media, id: 7, sourceID: 609", "group: feedEntries, id: 8, feedID: 409" }) {
			StreamItem card = StreamItem.fromJson(new JSONObject("{" + item + ", time: '2014-02-03T08:00:00'}"), page);
			// With no source found, the organization is expected to be id 0 rather than the parse
			// failing.
			assertEquals(0, card.getOrganization().getId());
		}
	}

	/**
	 * resetDatabaseOnUpgrade is expected to mark the current build as build_1904000, and to empty
	 * the stream only when an older build is marked and the current one is not.
	 */
	@Test
	public void eachUpgradeRunsOncePerBuild() throws Exception {
		// These are the preferences the reset writes, so the test can both inspect and seed them.
		SharedPreferences builds = PLApplication.getContext().getSharedPreferences("databaseReset", Context.MODE_PRIVATE);
		// A first install runs no upgrade.
		streamItems(true);
		// With no build marked at all, the reset only records the current build and leaves the one
		// card in place.
		Data.resetDatabaseOnUpgrade();
		assertEquals(1, streamItems(false));
		assertEquals("{build_1904000=true}", builds.getAll().toString());

		// After an older build, the new build's upgrade empties the stream once.
		builds.edit().clear().putBoolean("build_1903000", true).commit();
		Data.resetDatabaseOnUpgrade();
		assertEquals(0, streamItems(false));
		streamItems(true);
		// On the second run build_1904000 is already marked, so the new card stays.
		Data.resetDatabaseOnUpgrade();
		assertEquals(1, streamItems(false));
		// The TreeMap sorts the keys so that the printed map has a fixed order.
		assertEquals("{build_1903000=true, build_1904000=true}", new TreeMap<String, Object>(builds.getAll()).toString());
	}
}
