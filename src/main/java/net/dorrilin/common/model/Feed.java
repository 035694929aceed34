/*
 * Turns feed JSON into `Feed` rows and maps feed type names to small drawable icons. The
 * single-argument `fromJSON` first builds the feed through the two-argument overload with no
 * organization, which gives an id-only placeholder. It then replaces that placeholder with the
 * stored `Organization` for the JSON's organizationID. If no row exists it creates a new id-only
 * placeholder, and if the query fails the first placeholder is kept. The `Organization` field is
 * stored by id and loaded automatically when a feed is read.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.R;

import org.json.JSONObject;

@DatabaseTable(tableName = "Feed")
public class Feed implements PLFilter.PLFilterable, BasicInfo {

	@DatabaseField(id = true, columnName = "_id")
	private int id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String url;
	@DatabaseField
	private String type;
	@DatabaseField
	private Integer mashID;

	/**
	 * Stored as the organization's id; foreignAutoRefresh loads the full row on read.
	 */
	@DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
	private Organization organization;

	public static Feed fromJSON(JSONObject jFeed) {

		// The placeholder organization set here is kept if the lookup below throws.
		Feed f = Feed.fromJSON(jFeed, null);

		try {
			Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
			// `queryForId` returns null when no organization row exists, which triggers a fresh
			// id-only placeholder.
			f.organization = db.getOrganizations().queryForId(jFeed.optInt("organizationID"));
			if (f.organization == null) {
				f.organization = new Organization();
				f.organization.setId(jFeed.optInt("organizationID"));
			}
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
		} finally {
			// Released in finally so the helper count drops whether the lookup succeeds or throws.
			OpenHelperManager.releaseHelper();
		}

		return f;
	}

	/**
	 * Each known type maps to its icon, e.g. "YOUTUBE" to `ic_youtube_small`; null or any unlisted
	 * type gets `ic_parentlink_small`. Calling equals on the constant means a null type needs no
	 * check.
	 */
	public static int getTypeImageResource(String feedType) {
		return ("TWITTER".equals(feedType)) ? R.drawable.ic_twitter_small : ("FACEBOOK"
						.equals(feedType)) ? R.drawable.ic_facebook_small : ("YOUTUBE"
						.equals(feedType)) ? R.drawable.ic_youtube_small : ("INSTAGRAM"
						.equals(feedType)) ? R.drawable.ic_instagram_small : ("FLICKR"
						.equals(feedType)) ? R.drawable.ic_flickr_small : ("RSS".equals(feedType)) ? R.drawable.ic_rss_small
						: R.drawable.ic_parentlink_small;
	}

	public static Feed fromJSON(JSONObject jFeed, Organization o) {

		Feed f = new Feed();
		f.id = jFeed.optInt("feedID");
		f.name = jFeed.optString("name");
		f.url = jFeed.optString("url");
		// `optInt` gives 0 when mashID is missing, so this path never stores null.
		f.mashID = jFeed.optInt("mashID");
		f.type = jFeed.optString("type");

		// Without a caller-supplied organization, an id-only placeholder is built from
		// organizationID.
		if (o == null) {
			o = new Organization();
			o.setId(jFeed.optInt("organizationID"));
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

	public Integer getMashID() {
		return mashID;
	}

	public void setMashID(Integer mashID) {
		this.mashID = mashID;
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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
