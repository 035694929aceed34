package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

/**
 * Locally cached directory card of one staff account, as Api.DirectoryStaffInfoGet returns it,
 * keyed by the account's id. Like Directory, the nested parts (sections, calendar events,
 * calendars) are kept as JSON text and parsed by the reader.
 */
@DatabaseTable(tableName = "DirectoryAccount")
public class DirectoryAccount
{
	@DatabaseField(columnName = "_id", id = true)
	private Integer id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String title;
	@DatabaseField
	private String orgName;
	@DatabaseField
	private String email;
	@DatabaseField
	private String phone;
	@DatabaseField
	private String bio;
	/**
	 * URL of the profile picture.
	 */
	@DatabaseField
	private String image;
	/**
	 * JSON array text of the classes taught, [{name}].
	 */
	@DatabaseField
	private String sections;
	/**
	 * JSON array text of calendar event objects.
	 */
	@DatabaseField
	private String calendarEvents;
	/**
	 * JSON object text of the events' calendars, keyed by calendarID.
	 */
	@DatabaseField
	private String calendars;

	public DirectoryAccount()
	{
		super();
	}

	public DirectoryAccount(JSONObject jAccount)
	{
		updateFromJson(jAccount);
	}

	/**
	 * Overwrites every field from the server's JSON; a missing key gives "" (0 for id).
	 */
	public void updateFromJson(JSONObject jAccount)
	{
		id = jAccount.optInt("id");
		name = jAccount.optString("name");
		title = jAccount.optString("title");
		orgName = jAccount.optString("orgName");
		email = jAccount.optString("email");
		phone = jAccount.optString("phone");
		bio = jAccount.optString("bio");
		image = jAccount.optString("image");
		sections = jAccount.optString("sections");
		calendarEvents = jAccount.optString("calendarEvents");
		calendars = jAccount.optString("calendars");
	}

	public String getName()
	{
		return name;
	}

	public String getTitle()
	{
		return title;
	}

	public String getOrgName()
	{
		return orgName;
	}

	public String getEmail()
	{
		return email;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getBio()
	{
		return bio;
	}

	public String getImage()
	{
		return image;
	}

	public String getSections()
	{
		return sections;
	}

	public String getCalendarEvents()
	{
		return calendarEvents;
	}

	public String getCalendars()
	{
		return calendars;
	}
}
