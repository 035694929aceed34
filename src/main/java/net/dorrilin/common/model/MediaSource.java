/*
 * Turns media-source JSON into `MediaSource` rows linked to an `Organization`. The single-argument
 * `fromJSON` builds an id-only placeholder through the two-argument overload. It then swaps in the
 * stored organization when one exists, or makes a new placeholder when none does. If the query
 * throws, the first placeholder stays.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;

import org.json.JSONObject;

@DatabaseTable(tableName = "MediaSource")
public class MediaSource implements PLFilter.PLFilterable, BasicInfo {

	@DatabaseField(id = true, columnName = "_id")
	private int id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String type;

	/**
	 * Stored as the organization's id and loaded in full on read.
	 */
	@DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
	private Organization organization;

	public static MediaSource fromJSON(JSONObject jMediaSource) {

		MediaSource f = MediaSource.fromJSON(jMediaSource, null);

		try {
			Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
			// A missing row gives null and a fresh id-only placeholder; a thrown `SQLException`
			// leaves the one set by the overload.
			f.organization = db.getOrganizations().queryForId(jMediaSource.optInt("organizationID"));
			if (f.organization == null) {
				f.organization = new Organization();
				f.organization.setId(jMediaSource.optInt("organizationID"));
			}
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
		} finally {
			// Runs on success and failure so every `getHelper` is matched.
			OpenHelperManager.releaseHelper();
		}

		return f;
	}

	public static MediaSource fromJSON(JSONObject jMediaSource, Organization o) {

		MediaSource f = new MediaSource();
		// The id is read from the "id" key; a missing key gives 0.
		f.id = jMediaSource.optInt("id");
		f.name = jMediaSource.optString("name");
		f.type = jMediaSource.optString("type");

		if (o == null) {
			o = new Organization();
			o.setId(jMediaSource.optInt("organizationID"));
		}
		f.organization = o;

		return f;
	}

	@Override
	public String getFilterString() {
		return name;
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
