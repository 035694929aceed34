/*
 * Builds resource-link records from server JSON and reads them back from a local ORMLite table.
 * `fromJSON` copies the JSON fields and sets `icon` to "AUDIO" when the URL's extension maps to an
 * audio MIME type. It attaches a placeholder `Organization` holding only an id and a name, which
 * the two-argument overload replaces with the caller's instance. `withID` queries through a helper
 * fetched once and kept in a static field. `getImageUrl` and `isA` then choose among the image and
 * icon fields based on `icon`.
 */
package net.dorrilin.common.model;

import android.webkit.MimeTypeMap;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;

import org.json.JSONObject;

@DatabaseTable(tableName = "DistrictResource")
public class DistrictResource implements Serializable, PLFilter.PLFilterable {
	/**
	 * Fetched once at class initialization, so `PLApplication`'s context must be available before
	 * this class is first touched; every `withID` call shares this helper.
	 */
	private static Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);

	@DatabaseField(id = true, columnName = "_id")
	private int id;
	@DatabaseField
	private String icon;
    @DatabaseField
	private String name;
	@DatabaseField
	private String thumbnail;
	@DatabaseField
	private String url;
	@DatabaseField
	private int parentLinkID;
	@DatabaseField
	private String previewUrl;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private String originalIcon;
	@DatabaseField
	private String type;
	@DatabaseField
	private int order;

	/**
	 * Only the organization's id is stored in the organizationID column; foreignAutoRefresh makes
	 * ORMLite load the full `Organization` row whenever a resource is read.
	 */
	@DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
	private Organization organization;

    public static DistrictResource fromJSON(JSONObject jLink) {
        DistrictResource r = new DistrictResource();
		// org.json's `optInt` gives 0 and `optString` gives "" for missing keys, so absent fields
		// become 0 or empty strings rather than null.
		r.id = jLink.optInt("customLinkID");
        r.name = jLink.optString("name");
        r.url = jLink.optString("url");
        r.thumbnail = jLink.optString("thumbnail");
		r.parentLinkID = jLink.optInt("parentID");
		r.previewUrl = jLink.optString("previewUrl");
		r.iconUrl = jLink.optString("iconURL");
		r.originalIcon = jLink.optString("originalIconID");
		r.type = jLink.optString("type");
		r.order = jLink.optInt("order", 0);

		// Special case
		String extension = MimeTypeMap.getFileExtensionFromUrl(r.url);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (mimeType != null && mimeType.startsWith("audio")) {
			r.icon = "AUDIO";
		} else {
			r.icon = jLink.optString("iconID");
		}

		// Placeholder holding only id and name; it is not saved here.
		r.organization = new Organization();
		r.organization.setId(jLink.optInt("orgID"));
		r.organization.setName(jLink.optString("orgName"));

        return r;
    }

	public static DistrictResource fromJSON(JSONObject jLink, Organization organization) {
		DistrictResource r = DistrictResource.fromJSON(jLink);
		r.organization = organization;
		return r;
	}

	/**
	 * Returns null both when no row has this id and when the query throws, after logging the
	 * exception.
	 */
	public static DistrictResource withID(Integer resourceID) {
		DistrictResource resource = null;

		try {
			resource = db.getResources().queryBuilder().where().idEq(resourceID).queryForFirst();
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
		}

		return resource;
	}

	/**
	 * Picks the image by icon kind: "WEB" gives `previewUrl`, "CUSTOM" gives `iconUrl`, and
	 * anything else gives `thumbnail`; `icon` must be non-null.
	 */
	public String getImageUrl() {
		return (icon.equals("WEB")) ? previewUrl : (icon.equals("CUSTOM")) ? iconUrl : thumbnail;
	}

	/**
	 * Matches either the current icon, which may have been replaced by "AUDIO" in `fromJSON`, or
	 * the untouched `originalIcon` value.
	 */
	public boolean isA(String type) {
		return icon.equals(type) || originalIcon.equals(type);
	}

	/**
	 * Folder status comes from `type`, not from `icon`.
	 */
	public boolean isFolder() {
		return type.equals("FOLDER");
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

	public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

	@Override
	public String getFilterString() {
		return this.name;
	}
}
