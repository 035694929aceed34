/*
 * Persists calendars to the Calendar table and gives each newly seen calendar a display color from
 * a fixed rotation. fromJSON and updateFromJSON copy the JSON fields and attach an Organization,
 * taken from the caller, from the database, or as an id-only stub. insertOrUpdate is the sync
 * entry point: it updates an existing row, or creates one with the next color and may select a new
 * NATIVE calendar. The rotation position lives in the calendar_color_index setting, which persists
 * across calls.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.json.JSONObject;

@DatabaseTable(tableName = "Calendar")
public class Cal implements BasicInfo, Serializable
{
	/**
	 * Color resource ids cycled by getNextColor; its modulo uses this array's length, so adding an
	 * entry lengthens the cycle with no other change.
	 */
	private static final int[ ] COLORS = new int[ ] {
		R.color.calendar_red,
		R.color.calendar_orange,
		R.color.calendar_green,
		R.color.calendar_blue,
		R.color.calendar_purple,
		R.color.calendar_brown };
	
	@DatabaseField(columnName = "_id", id = true)
	private int id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String type;
	/**
	 * The database default matches the fallback in updateFromJSON and the value getSettingSuffix
	 * checks for.
	 */
	@DatabaseField(defaultValue = "DEFAULT")
	private String category;
	@DatabaseField
	private String url;
	@DatabaseField
	private String surveyName;
	@DatabaseField
	private String surveyUrl;
	
	/**
	 * Holds a resolved color value from getResources().getColor, not a resource id.
	 */
	@DatabaseField
	private int color_2;
	
	/**
	 * Only organizationID is stored; foreignAutoRefresh loads the full Organization whenever a Cal
	 * is read.
	 */
	@DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
	Organization organization;


	//### Constructors ###

	public Cal()
	{
		super();
	}

	public static Cal fromJSON(final JSONObject jCal)
	{
		return fromJSON(jCal, null);
	}
	
	public static Cal fromJSON(final JSONObject jCal, final Organization organization)
	{
		Cal cal = new Cal();
		cal.updateFromJSON(jCal, organization);
		return cal;
	}

	public void updateFromJSON(final JSONObject jCal)
	{
		updateFromJSON(jCal, null);
	}
	
	/**
	 * Organization precedence: an explicit o wins, then an organization already set on this
	 * object, then a database lookup by organizationID, and finally an unsaved stub with that id.
	 */
	public void updateFromJSON(final JSONObject jCal, final Organization o)
	{
		id = jCal.optInt("calendarID");

		name = jCal.optString("name");
		type = jCal.optString("calendarType");
		url = jCal.optString("url");

		// A missing category falls back to DEFAULT, which getSettingSuffix maps to an empty
		// suffix.
		category = jCal.optString("category", "DEFAULT");
		surveyName = jCal.optString("surveyName");
		surveyUrl = jCal.optString("surveyUrl");
		
		final Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		try
		{
			if (o != null) organization = o;
			if (organization == null)
			{
				organization = db.getOrganizations().queryForId(jCal.optInt("organizationID"));
				if (organization == null)
				{
					organization = new Organization();
					organization.setId(jCal.optInt("organizationID"));
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Returns null when the id lookup throws; if update or create throws, the in-memory Cal is
	 * still returned.
	 */
	public static Cal insertOrUpdate(final JSONObject jCal, final Dao<Cal, Integer> calIntegerDao)
	{
		Cal cal = null;
		int calendarID = jCal.optInt("calendarID");
		try
		{
			cal = calIntegerDao.queryForId(calendarID);
			boolean exists = (cal != null);
			if (exists)
			{
				// This overload passes no organization, so the Cal keeps the organization it
				// already holds.
				cal.updateFromJSON(jCal);
				calIntegerDao.update(cal);
			}
			else
			{
				cal = fromJSON(jCal);

				// Color is assigned only on first insert, so updates keep a calendar's color and
				// the rotation advances once per new calendar.
				cal.setColor(getNextColor());

				calIntegerDao.create(cal);

				int orgID = jCal.optInt("organizationID");
				// Only NATIVE calendars can be selected automatically, and
				// PLUtil.newFeedShouldBeSelected decides per organization.
				if ("NATIVE".equals(cal.getType()))
				{
					// check if we want to select this calendar by default
					if (PLUtil.newFeedShouldBeSelected(orgID))
					{
						PLUtil.selectCalendar(cal);
					}
				}

			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return cal;
	}
	
	/**
	 * Example: with six colors and a stored index of 7, index is 1, the orange color is returned
	 * and 2 is saved; taking the modulo on read also keeps an out-of-range stored value within the
	 * array.
	 */
	public static int getNextColor()
	{
		int index = PLUtil.getSetting("calendar_color_index", 0) % COLORS.length;
		int color = PLApplication.getContext().getResources().getColor(COLORS[index]);
		PLUtil.addSetting("calendar_color_index", (index + 1) % COLORS.length);
		return color;
	}

	public String getSettingSuffix()
	{
		// Any category other than DEFAULT, null included, yields "_CAFETERIA".
		return ("DEFAULT".equals(category) ? "" : "_CAFETERIA");
	}

	public int getColor() {
		return this.color_2;
	}
	
	public void setColor(int color) {
		this.color_2 = color;
	}
	
	//### Accessors ###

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

	public Organization getOrganization()
	{
		return organization;
	}

	public void setOrganization(Organization organization)
	{
		this.organization = organization;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getSurveyUrl() {
		return this.surveyUrl;
	}
}
