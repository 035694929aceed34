package net.dorrilin.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Map;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * J23: district resources, external apps, upgrades once per build, alert triggers and relationships.
 */
public class OtherModelsTest extends ServerTestBase {

	private static void logIn() throws Exception {
		PLUtil.setVirtualHost("sample.portal.example");
		JSONObject user = Api.UserGet("parent1", "secret1");
		PLUtil.setAuthToken(user.getString("token"));
		PLUtil.setMyAccountID(user.getInt("accountID"));
	}

	@Test
	public void resourcesTriggersAndRelationshipsAreStoredFromTheirJson() throws Exception {
		logIn();
		Relationship parent = Account.loadAccount(5101).getRelationships().iterator().next();
		assertEquals("Parents/Guardians Pat Parent 5001 false", parent.getType() + " " + parent.getRelativeName() + " "
				+ parent.getRelativeAccountID() + " " + parent.isViewable());

		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			Organization.fetchAllFromServer(db);
			db.getResources().create(DistrictResource.fromJSON(new JSONObject("{customLinkID: 31, name: 'Lunch menu',"
					+ " url: 'http://svhs.example/menu', iconID: 'WEB', originalIconID: 'WEB', type: 'LINK',"
					+ " previewUrl: 'http://svhs.example/menu.png', thumbnail: 'http://svhs.example/t.png', orgID: 102}")));
			db.getResources().create(DistrictResource.fromJSON(new JSONObject("{customLinkID: 32, name: 'Morning news',"
					+ " url: 'http://svhs.example/news.mp3', iconID: 'WEB', originalIconID: 'WEB', type: 'LINK',"
					+ " previewUrl: 'http://svhs.example/news.png', thumbnail: 'http://svhs.example/n.png', orgID: 102}")));
			DistrictResource menu = DistrictResource.withID(31);
			DistrictResource news = DistrictResource.withID(32);
			assertEquals("Lunch menu Sample Valley High School http://svhs.example/menu.png", menu.getName() + " "
					+ menu.getOrganization().getName() + " " + menu.getImageUrl());
			// An audio file's link shows as audio and still counts as its server's icon type.
			assertEquals(Arrays.asList("AUDIO", "http://svhs.example/n.png", true, false), Arrays.<Object> asList(
					news.getIcon(), news.getImageUrl(), news.isA("WEB"), news.isFolder()));

			Dao<AlertTrigger, String> triggers = db.getDao(AlertTrigger.class);
			triggers.create(new AlertTrigger("GRADE", "Low grade", "A grade falls below the threshold", true, "C"));
			AlertTrigger grade = triggers.queryForId("GRADE");
			grade.setThreshold("D");
			triggers.update(grade);
			assertEquals("Low grade true D", triggers.queryForId("GRADE").getShortDescription() + " "
					+ triggers.queryForId("GRADE").getEnabled() + " " + triggers.queryForId("GRADE").getThreshold());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@Test
	public void anExternalAppOpensWhenInstalledElseItsStoreElseItsSiteElseSaysSo() throws Exception {
		logIn();
		String app = Account.loadAccount(5101).getCafeteriaInfoList().get(0).get("app");
		Activity screen = Robolectric.buildActivity(org.holoeverywhere.app.Activity.class).setup().get();

		ExternalApp.lookupOrCreate(app).launch(screen);
		assertEquals("market://details?id=com.example.lunchpay", shadowOf(screen).getNextStartedActivity().getDataString());

		ShadowPackageManager packages = shadowOf(screen.getPackageManager());
		ComponentName main = new ComponentName("com.example.lunchpay", "com.example.lunchpay.Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
		ExternalApp stored = ExternalApp.lookupOrCreate(app);
		stored.launch(screen);
		assertEquals(main, shadowOf(screen).getNextStartedActivity().getComponent());

		stored.setIntent("");
		stored.setStoreUrl("");
		stored.launch(screen);
		assertEquals("http://lunchpay.example/m", shadowOf(screen).getNextStartedActivity().getDataString());
		stored.setMobileUrl("");
		stored.launch(screen);
		assertEquals("LunchPay could not be opened on this device.", ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(android.R.id.message)).getText().toString());
	}

	private static long streamItems() throws Exception {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try {
			return db.getStreamItems().countOf();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	private static void addStreamItem() {
		ContentValues row = new ContentValues();
		row.put("_id", "status - 1");
		row.put("group", "status");
		row.put("key", "1");
		row.put("time", 0L);
		row.put("detail", "{}");
		Data.insertToDB("StreamItem", row);
	}

	@Test
	public void eachUpgradeRunsOncePerBuild() throws Exception {
		SharedPreferences builds = PLApplication.getContext().getSharedPreferences("databaseReset", Context.MODE_PRIVATE);
		// A first install runs no upgrade.
		addStreamItem();
		Data.resetDatabaseOnUpgrade();
		assertEquals(1, streamItems());
		assertEquals("{build_1904000=true}", builds.getAll().toString());

		// After an older build, the new build's upgrade empties the stream once.
		builds.edit().clear().putBoolean("build_1903000", true).commit();
		Data.resetDatabaseOnUpgrade();
		assertEquals(0, streamItems());
		addStreamItem();
		Data.resetDatabaseOnUpgrade();
		assertEquals(1, streamItems());
		Map<String, ?> recorded = builds.getAll();
		assertTrue(recorded.containsKey("build_1903000") && recorded.containsKey("build_1904000"));
		assertFalse(recorded.size() > 2);
	}
}
