package net.dorrilin.common.model;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One organization (district, school...) of the current virtual host, with its current status.
 * Rows are keyed by the server's id and refreshed as a whole by fetchAllFromServer; other models
 * refer to them through their organizationID columns. Filtered by name.
 */
@DatabaseTable(tableName = "Organization")
public class Organization implements Serializable, PLFilter.PLFilterable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Status colours (the Holo dark palette): closed/cancelled, delayed/early dismissal,
	 * open/normal (or no status), and anything else.
	 */
	private static final int COLOR_CLOSED = Color.rgb(0xCC, 0x00, 0x00);
	private static final int COLOR_CHANGED = Color.rgb(0xFF, 0x88, 0x00);
	private static final int COLOR_OPEN = Color.rgb(0x66, 0x99, 0x00);
	private static final int COLOR_OTHER = Color.rgb(0x00, 0x99, 0xCC);

	/**
	 * Header of the section for names that do not start with a letter.
	 */
	private static final String OTHER_SECTION = "#";

	@DatabaseField(columnName = "_id", id = true)
	private int id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String thumbnail;
	@DatabaseField
	private String statusName;
	@DatabaseField
	private String statusDescription;
	@DatabaseField
	private String statusStartTime;
	@DatabaseField
	private String addressLine1;

	public Organization()
	{
		super();
	}

	/**
	 * Fetches every organization from the server and stores them, replacing the stored list:
	 * organizations the server no longer lists are deleted. Marks Resource.SCHOOLS as updated and
	 * empties StreamItem's cache, so that cards look their organization up again.
	 * Runs the request on the calling thread, so call it off the UI thread.
	 * @param db the helper to store with
	 * @return the organizations fetched, or null if the server could not be reached
	 */
	public static List<Organization> fetchAllFromServer(Data db)
	{
		JSONArray jOrgs = Api.OrganizationsGet();

		if (jOrgs == null)
			return null;

		List<Organization> organizations = Lists.newArrayList();
		List<Integer> ids = Lists.newArrayList();

		for (int i = 0; i < jOrgs.length(); i++)
		{
			JSONObject jOrg = jOrgs.optJSONObject(i);

			if (jOrg != null)
			{
				Organization o = new Organization();
				o.id = jOrg.optInt("id");
				o.name = jOrg.optString("name");
				o.thumbnail = jOrg.optString("thumbnail");
				o.statusName = jOrg.optString("statusName");
				o.statusDescription = jOrg.optString("statusDescription");
				o.statusStartTime = jOrg.optString("statusStartTime");
				o.addressLine1 = jOrg.optString("addressLine1");

				organizations.add(o);
				ids.add(o.id);
			}
		}

		try
		{
			Dao<Organization, Integer> dao = db.getOrganizations();

			DeleteBuilder<Organization, Integer> deleteBuilder = dao.deleteBuilder();
			if (!ids.isEmpty())
				deleteBuilder.where().notIn("_id", ids);
			deleteBuilder.delete();

			for (Organization o : organizations)
				dao.createOrUpdate(o);

			PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOLS);
			StreamItem.clearCache();
		}
		catch (SQLException e)
		{
			PLLog.printStackTrace(e);
		}

		return organizations;
	}

	/**
	 * The stored organizations, sorted by name, each run of names starting with the same letter
	 * preceded by that letter as a String header (names not starting with a letter go under "#").
	 * @param preparedQuery the organizations to list, or null for all of them
	 * @return headers and Organization rows; empty if the query fails
	 */
	public static List<Object> getSortedOrgList(PreparedQuery<Organization> preparedQuery)
	{
		List<Object> rows = Lists.newArrayList();
		List<Organization> organizations = null;

		try
		{
			Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
			Dao<Organization, Integer> dao = db.getOrganizations();
			organizations = preparedQuery == null ? dao.queryForAll() : dao.query(preparedQuery);
		}
		catch (SQLException e)
		{
			PLLog.printStackTrace(e);
		}
		finally
		{
			OpenHelperManager.releaseHelper();
		}

		if (organizations != null)
		{
			Collections.sort(organizations, new Comparator<Organization>()
			{
				@Override
				public int compare(Organization lhs, Organization rhs)
				{
					return sortName(lhs).compareTo(sortName(rhs));
				}
			});

			String section = null;

			for (Organization o : organizations)
			{
				String oSection = sectionOf(o);

				if (!oSection.equals(section))
				{
					section = oSection;
					rows.add(section);
				}

				rows.add(o);
			}
		}

		return rows;
	}

	private static String sortName(Organization o)
	{
		return o.name == null ? "" : o.name.trim().toLowerCase(Locale.getDefault());
	}

	private static String sectionOf(Organization o)
	{
		String sortName = sortName(o);

		if (sortName.length() > 0 && Character.isLetter(sortName.charAt(0)))
			return sortName.substring(0, 1).toUpperCase(Locale.getDefault());

		return OTHER_SECTION;
	}

	/**
	 * The colour that stands for a status: red when closed or cancelled, orange when delayed,
	 * late or dismissed early, green when open, normal or with no status, blue otherwise.
	 * @param statusName the status's name, as given by the server
	 * @return an ARGB colour
	 */
	public static int colorForStatus(String statusName)
	{
		String status = statusName == null ? "" : statusName.trim().toLowerCase(Locale.US);

		if (status.contains("closed") || status.contains("cancel"))
			return COLOR_CLOSED;

		if (status.contains("delay") || status.contains("late") || status.contains("early"))
			return COLOR_CHANGED;

		if (status.length() == 0 || status.contains("open") || status.contains("normal"))
			return COLOR_OPEN;

		return COLOR_OTHER;
	}

	/**
	 * The status's name in its colour (see colorForStatus); empty when there is no status.
	 */
	public static CharSequence getStatusText(String statusName)
	{
		return getStatusText(statusName, null, null, false);
	}

	/**
	 * A status as text: its name in its colour, then its description and the time it started
	 * ("Since ..."), each part only when given.
	 * @param status the status's name
	 * @param statusDescription the status's description
	 * @param statusStartTime when the status began, in the API date format
	 * @param multiLine true to put each part on its own line, false to run them on one line
	 */
	public static CharSequence getStatusText(String status, String statusDescription,
											 String statusStartTime, boolean multiLine)
	{
		SpannableStringBuilder text = new SpannableStringBuilder();

		if (PLUtil.validateString(status))
		{
			text.append(status);
			text.setSpan(new ForegroundColorSpan(colorForStatus(status)), 0, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (PLUtil.validateString(statusDescription))
		{
			if (text.length() > 0)
				text.append(multiLine ? "\n" : " - ");

			text.append(statusDescription);
		}

		if (PLUtil.validateString(statusStartTime))
		{
			DateTime start = PLUtil.parseDateTime(statusStartTime);

			if (start != null)
			{
				if (text.length() > 0)
					text.append(multiLine ? "\n" : " - ");

				text.append("Since ").append(start.toString("MMM d, h:mm a"));
			}
		}

		return text;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getThumbnail()
	{
		return thumbnail;
	}

	public String getStatusName()
	{
		return statusName;
	}

	public String getAddressLine1()
	{
		return addressLine1;
	}

	@Override
	public String getFilterString()
	{
		return name;
	}
}
