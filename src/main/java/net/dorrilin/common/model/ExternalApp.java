/*
 * Caches descriptions of outside apps from JSON in a local table and opens them on the device.
 * `lookupOrCreate` loads any stored row with the JSON's externalAppID and overwrites its fields
 * from the JSON. It then saves the result with `createOrUpdate` and refreshes it from the
 * database. `launch` tries, in order, the installed app's package, the store app's details page,
 * the web store page, `storeUrl` and `mobileUrl`, and shows a dialog when none of these is set.
 */
package net.dorrilin.common.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.holoeverywhere.app.AlertDialog;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "ExternalApp")
public class ExternalApp {

	@DatabaseField(id = true, columnName = "_id")
	private Integer id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String mobileUrl;
	@DatabaseField
	private String intent;
	@DatabaseField
	private String storeUrl;

	/**
	 * Throws `JSONException` when the string is not valid JSON; the lookup itself is done by the
	 * `JSONObject` overload.
	 */
	public static ExternalApp lookupOrCreate(String json) throws SQLException, JSONException {
		JSONObject jApp = new JSONObject(json);
		return ExternalApp.lookupOrCreate(jApp);
	}

	/**
	 * Both branches end with every field taken from `jApp`, so a stored row is fully overwritten;
	 * missing keys become empty strings or 0.
	 */
	public static ExternalApp lookupOrCreate(JSONObject jApp) throws SQLException {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		Dao<ExternalApp,Integer> dao = db.getExternalApps();

		// A JSON object without externalAppID maps to id 0.
		int externalAppID = jApp.optInt("externalAppID");

		ExternalApp app = dao.queryForId(externalAppID);
		if (app == null) {
			app = ExternalApp.fromJSON(jApp);
		} else {
			app.updateFromJSON(jApp);
		}
		PLLog.error("App: " + app.getName());

		// `createOrUpdate` inserts or updates by id, and `refresh` then reloads the object so the
		// returned app matches the stored row.
		dao.createOrUpdate(app);
		dao.refresh(app);

		// Pairs with the `getHelper` call at the top of this method.
		OpenHelperManager.releaseHelper();

		return app;
	}

	public void launch(Context context) {
		PLLog.debug("Launching app " + name);

		// `intent` holds an Android package name; the empty string that `optString` gives for a
		// missing key counts as absent.
		if (intent != null && intent.length() > 0) {
			// Launch using intent
			Intent i;
			PackageManager manager = context.getPackageManager();

			// `PackageManager` returns null here when the package is not installed, which sends
			// control to the store links below.
			i = manager.getLaunchIntentForPackage(intent);
			if (i != null) {
				context.startActivity(i);
			} else {
				try {
					i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				} catch (ActivityNotFoundException e) {
					i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=" + intent));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			}
		} else if (storeUrl != null && storeUrl.length() > 0) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
			context.startActivity(i);
		} else if (mobileUrl != null && mobileUrl.length() > 0) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mobileUrl));
			context.startActivity(i);
		} else {
			// No way to open the app is set, so the user sees an alert naming it.
			AlertDialog.Builder builder = PLUtil.getAlertDialogBuilder(context);

			builder.setTitle(R.string.cannot_launch_external_app_title);
			builder.setMessage(context.getString(R.string.cannot_launch_external_app_message, name));
			builder.setNeutralButton(context.getString(R.string.ok), null);

			builder.show();
		}
	}

	private static ExternalApp fromJSON(JSONObject jApp) {
		ExternalApp app = new ExternalApp();
		app.updateFromJSON(jApp);
		return app;
	}

	/**
	 * Shared by the create and update paths so both fill fields identically.
	 */
	private void updateFromJSON(JSONObject jApp) {
		this.id = jApp.optInt("externalAppID");
		this.name = jApp.optString("name");
		this.mobileUrl = jApp.optString("mobileUrl");
		this.intent = jApp.optString("androidIntent");
		this.storeUrl = jApp.optString("androidStoreUrl");
	}

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMobileUrl() {
		return mobileUrl;
	}
	public void setMobileUrl(String mobileUrl) {
		this.mobileUrl = mobileUrl;
	}
	public String getIntent() {
		return intent;
	}
	public void setIntent(String intent) {
		this.intent = intent;
	}
	public String getStoreUrl(String storeUrl) {
		return this.storeUrl;
	}
	public void setStoreUrl(String storeUrl) {
		this.storeUrl = storeUrl;
	}
}
