/*
 * Models calendar events stored in the CalendarEvent table and turns server JSON into either
 * ORMLite objects or ContentValues rows. The JSON constructor resolves the owning Cal, inserting a
 * placeholder row when it is unknown, and keeps start and end as epoch milliseconds.
 * insertOrUpdate writes a ContentValues row through Data's raw SQL helpers. It returns values
 * enriched with calendar display data and any stored notes, and populateEventMapForContentValues
 * indexes such rows under each date they span. Other helpers build an edit intent for the device
 * calendar, format date and time strings, and keep the user's chosen event ids as one
 * comma-separated setting.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

@DatabaseTable(tableName = "CalendarEvent")
public class CalendarEvent implements PLFilter.PLFilterable, Comparable<CalendarEvent>, Serializable
{
	/**
	 * Primary key is the string read from eventInstanceID.
	 */
	@DatabaseField(columnName= "_id", id = true)
	private String id;
	@DatabaseField(columnName = "calendarID", foreign = true, foreignAutoRefresh = true)
	private Cal calendar;
	/**
	 * start and end hold epoch milliseconds; getStart and getEnd turn them back into DateTimes in
	 * UTC.
	 */
	@DatabaseField
	private long start;
	@DatabaseField
	private long end;
	@DatabaseField
	private boolean allDay;
	@DatabaseField
	private String summary;
	@DatabaseField
	private String description;
	@DatabaseField
	private String location;
	@DatabaseField
	private String rrule;
	@DatabaseField
	private String accounts;
	@DatabaseField
	private String documents;
	@DatabaseField
	private String notes; //this is only used in the local db
	
	
	//### Constructors ###
	
	public CalendarEvent() {
		super();
	}
	
	/**
	 * An unknown calendarID is inserted as a bare Cal carrying only its id, so later events for it
	 * find a row; if SQL fails, an unsaved stub with that id is used.
	 */
	public CalendarEvent(JSONObject jEvent) {
		super();
		
		this.id = jEvent.optString("eventInstanceID");
		
		try
    	{
    		final Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
			
			this.calendar = db.getCalendars().queryForId(jEvent.optInt("calendarID"));
	        if(this.calendar == null) {
	        	this.calendar = new Cal();
	        	this.calendar.setId(jEvent.optInt("calendarID"));
	        	db.getCalendars().create(this.calendar);
	        }
		} catch (SQLException ex)
		{
			PLLog.printStackTrace(ex);
			this.calendar = new Cal();
        	this.calendar.setId(jEvent.optInt("calendarID"));
		} finally {
			OpenHelperManager.releaseHelper();
		}
    	
    	DateTime start = PLUtil.parseDateTime(jEvent.optString("startDateTime"), true);
		DateTime end = PLUtil.parseDateTime(jEvent.optString("endDateTime"), true);
		// Unlike contentValuesFromJson, this path keeps an all-day event's end as parsed, without
		// taking a minute off.
		this.start = start.getMillis();
		this.end = end.getMillis();
		this.allDay = jEvent.optBoolean("allDay");
		this.summary = jEvent.optString("summary");
		this.description = jEvent.optString("description");
		this.location = jEvent.optString("location");
		this.rrule = jEvent.optString("rrule");
		this.accounts = jEvent.optString("accounts");
		this.documents = jEvent.optString("documents");
	}
	
	// for the Notes only

    public void updateContentValues(ContentValues cv) {
    	cv.put("notes", this.notes);
    }
    
    
    
    /**
     * Fills cv with the CalendarEvent columns; when cal is non-null it also adds organization
     * name, calendar name, color and survey URL for display.
     */
    public static void contentValuesFromJson(final JSONObject event, final ContentValues cv, Cal cal) {
		cv.put("_id", event.optString("eventInstanceID"));
		cv.put("calendarID", event.optString("calendarID"));
		
		DateTime start = PLUtil.parseDateTime(event.optString("startDateTime"), true);
		DateTime end = PLUtil.parseDateTime(event.optString("endDateTime"), true);
		
		if(event.optBoolean("allDay")) {
			// Taking a minute off moves an all-day end from midnight back into the last day; e.g.
			// an end at 00:00 of day 3 is stored as 23:59 of day 2.
			end = end.minusMinutes(1);
		}
		
		// Times are stored as millisecond strings; populateEventMapForContentValues reads them
		// back with getAsLong.
		cv.put("start", String.valueOf(start.getMillis()));
		cv.put("end", String.valueOf(end.getMillis()));
		

		cv.put("summary", event.optString("summary"));
		cv.put("description", event.optString("description"));
		cv.put("location", event.optString("location"));
		cv.put("allDay", event.optBoolean("allDay"));
		cv.put("rrule", event.optString("rrule"));
		cv.put("accounts", event.optString("accounts"));
		cv.put("documents", event.optString("documents"));
		if(cal != null) {
			// Requires the calendar to have an organization set.
			cv.put("organization", cal.getOrganization().getName());
			cv.put("calendar", cal.getName());
			cv.put("color", cal.getColor());
			cv.put("surveyUrl", cal.getSurveyUrl());
	  	}
    }
    
    
	
	/**
	 * Adds cv to the list for each date from its UTC start date through its UTC end date,
	 * inclusive; a cv already in a day's list is not added again. Example: a start at 10:00 on day
	 * 2 and an end at 23:59 on day 3 lands under days 2 and 3. The do-while always files the start
	 * date, even when the end comes first.
	 */
	public static void populateEventMapForContentValues(Map<DateMidnight, List<ContentValues>> eventMap, ContentValues cv) {
		/*
		 * all day time is stored in UTC in the database, so it must be treated differently.
		 */
		DateMidnight utcStartDate = new DateMidnight(cv.getAsLong("start"), DateTimeZone.UTC);
		DateMidnight utcEndDate = new DateMidnight(cv.getAsLong("end"), DateTimeZone.UTC);
		do {
			// Rebuilding from year, month and day in the default zone keeps the UTC calendar date
			// as the map key instead of shifting it by the device offset.
			DateMidnight localStartDate = new DateMidnight(utcStartDate.getYear(),
					utcStartDate.getMonthOfYear(),
					utcStartDate.getDayOfMonth());
			if (eventMap.containsKey(localStartDate)) {
				if (!eventMap.get(localStartDate).contains(cv))
					eventMap.get(localStartDate).add(cv);
			} else {
				eventMap.put(localStartDate, new ArrayList<ContentValues>());
				eventMap.get(localStartDate).add(cv);
			}
			utcStartDate = utcStartDate.plusDays(1);
		} while (utcStartDate.compareTo(utcEndDate) <= 0);
	}
	
	/**
	 * The row is written without display keys, since null is passed as the calendar. The caller
	 * gets display keys only when cal is given; otherwise it gets the very object that was
	 * written.
	 */
	public static ContentValues insertOrUpdate(final JSONObject jEvent, final Data db, Cal cal)
	{
		ContentValues updateInsertCv = new ContentValues();
		contentValuesFromJson(jEvent, updateInsertCv, null);
		ContentValues returnCv = new ContentValues();
		if(cal != null) {
			contentValuesFromJson(jEvent, returnCv, cal);
		} else {
			// Here returnCv and updateInsertCv are the same object, so the notes put below also
			// lands in it, after the update has run.
			returnCv = updateInsertCv;
		}
		String eventID = updateInsertCv.getAsString("_id");
		// escape quotes so the id can be embedded in the SQL literal
		String escapedID = eventID.replace("'", "''");
		// notes is column 1 of this query and is read below with c.getString(1).
		Cursor c = Data.selectFromDB("SELECT _id, notes FROM CalendarEvent WHERE _id = '"+escapedID+"'", db);
		if(c != null && c.moveToFirst()) {
			//event already is in there, update it
			Data.updateInDB("CalendarEvent", updateInsertCv, "_id = '"+escapedID+"'", db);
			//add the notes attribute
            returnCv.put("notes", c.getString(1));
		} else {
			// For a new row, the returned values get no notes key.
			Data.insertToDB("CalendarEvent", updateInsertCv, db);
		}
		// The cursor is closed on both branches, once the notes have been copied.
		if(c != null) {
			c.close();
		}
		return returnCv;
	}

	/**
	 * The strings "0" and "1" map to false and true; any other value is cast to Boolean, which is
	 * what contentValuesFromJson puts.
	 */
	public static boolean isAllDay(final ContentValues cv)
	{
		Object allDay = cv.get("allDay");
		return ("0".equals(allDay) ? false :
			("1".equals(allDay) ? true :
				(Boolean)allDay));
	}

	
	public Intent getAddToDeviceIntent()
	{
		// The zone comes from the timezone setting, defaulting to the device's zone; all-day
		// events override it with UTC.
		String tz = PLUtil.getSetting("timezone", TimeZone.getDefault().getID());

		DateTime eventStart = getStart();
		DateTime eventEnd = getEnd();

		DateTime utcStart;
		DateTime utcEnd;

		if (allDay)
		{
			tz = "UTC";
			// All-day start: the UTC midnight of the start day is moved one day forward.
			utcStart = new DateTime(eventStart.withTimeAtStartOfDay().plusDays(1).getMillis(), DateTimeZone.UTC);
			// All-day end: one second is taken off, the result is cut to its UTC midnight, and
			// then it is moved one day forward.
			utcEnd = new DateTime(eventEnd.minusSeconds(1).withTimeAtStartOfDay().plusDays(1).getMillis(), DateTimeZone.UTC);
		}
		else
		{
			DateTimeZone timeZone = DateTimeZone.forID(tz);
			// The stored millis are read as wall-clock time in tz and shifted to a true UTC
			// instant; with strict set to true, Joda throws for a local time that falls in a
			// daylight-saving gap.
			long start = timeZone.convertLocalToUTC(eventStart.getMillis(), true);
			long end = timeZone.convertLocalToUTC(eventEnd.getMillis(), true);
			utcStart = new DateTime(start, DateTimeZone.UTC);
			utcEnd = new DateTime(end, DateTimeZone.UTC);
		}

		Intent i = new Intent(Intent.ACTION_EDIT);
		i.setType("vnd.android.cursor.item/event");
		// Both branches pass the same extras under the same keys; only this one adds dtstart for
		// recurring events.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			i.putExtra("title", getSummary());
			i.putExtra("description", getDescription());

			i.putExtra("allDay", allDay);
			i.putExtra("eventLocation", getLocation());
			
			i.putExtra("beginTime", utcStart.getMillis());
			i.putExtra("endTime", utcEnd.getMillis());
			i.putExtra("eventTimezone", tz);
			
			if (PLUtil.validateString(rrule))
			{
				i.putExtra("rrule", rrule);
				i.putExtra("dtstart", eventStart.getMillis());
			}
		}
		else
		{
			i.putExtra("title", summary);
			i.putExtra("description", description);

			i.putExtra("beginTime", utcStart.getMillis());
			i.putExtra("endTime", utcEnd.getMillis());
			i.putExtra("allDay", allDay);
			i.putExtra("eventLocation", location);

			i.putExtra("eventTimezone", tz);

			if (PLUtil.validateString(rrule))
			{
				i.putExtra("rrule", rrule);
			}
		}

		return i;
	}
	
	//### Accessors ###
	
	
	
	public boolean isAllDay() {
		return this.allDay;
	}
	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}
	
	public Cal getCalendar() {
		return this.calendar;
	}
	public void setCalendar(Cal calendar) {
		this.calendar = calendar;
	}
	public String getDescription() {
		return this.description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public DateTime getEnd() {
		return new DateTime(this.end, DateTimeZone.UTC);
	}
	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getLocation() {
		return this.location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getRrule() {
		return this.rrule;
	}
	public void setRrule(String rrule) {
		this.rrule = rrule;
	}
	public DateTime getStart() {
		return new DateTime(this.start, DateTimeZone.UTC);
	}
	public String getSummary() {
		return this.summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getAccounts() {
		return this.accounts;
	}
	
	public String getDocuments() {
		return this.documents;
	}
	

	
	//### Filterable ###
	
	@Override
	public String getFilterString() {
		return this.summary;
	}

	//### Compare ###
	
	@Override
	public int compareTo(final CalendarEvent rhs)
	{
		// Orders events by start time alone; events that start together compare as equal.
		return getStart().compareTo(rhs.getStart());
	}
	
	//### Notes ###
	
	public String getNotes() {
		return this.notes;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	//### My Events ###
	
	public static Set<String> getMyEvents() {
		// An empty setting splits into one empty string, so the returned set then contains ""
		// rather than being empty.
		return Sets.newHashSet(PLUtil.getSetting("myEvents", "").split(","));
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void setMyEvents(Set myEvents) {
		// Joined in the set's iteration order; the raw Set type is accepted as is.
		PLUtil.addSetting("myEvents", Joiner.on(",").join(myEvents));
	}
	
	//### Helpers ###
	
	public static String getStreamDateString(final Context context, final DateTime eventStart, final DateTime eventEnd, final boolean allDay) {
		String s;
		// An end is counted as the moment one minute before it, so an event ending exactly at
		// midnight counts as ending the day before; only the day of month is compared.
		if (eventStart.getDayOfMonth() == eventEnd.minusMinutes(1).getDayOfMonth())
		{
			DateTimeFormatter format1 = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy");
			s = eventStart.toString(format1);
		}
		else
		{
			if (allDay)
			{
				DateTimeFormatter format = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy");
				// Multi-day all-day events show only dates; timed ones below add the time to each
				// end.
				s = context.getString(R.string.time_range, eventStart.toString(format), eventEnd.toString(format));
			}
			else
			{
				DateTimeFormatter format = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a");
				s = context.getString(R.string.time_range, eventStart.toString(format), eventEnd.toString(format));
			}
		}
		return s;
	}
	
	public static String getStreamTimeString(final Context context, final DateTime eventStart, final DateTime eventEnd, final boolean allDay) {
		String s;
		if (eventStart.getDayOfMonth() == eventEnd.minusMinutes(1).getDayOfMonth())
		{
			if (allDay)
			{
				s = context.getString(R.string.all_day);
			}
			else
			{
				DateTimeFormatter format = DateTimeFormat.forPattern("h:mm a");
				// A timed event whose start equals its end shows one time instead of a range.
				if (eventStart.getMillis() == eventEnd.getMillis())
					s = eventStart.toString(format);
				else s = context.getString(R.string.time_range, eventStart.toString(format), eventEnd.toString(format));

			}
		}
		else
		{
			// Multi-day events show the all_day text when all-day, otherwise their start and end
			// dates without times.
			s = (allDay ? context.getString(R.string.all_day) :
				context.getString(R.string.time_range,
					eventStart.toString(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy")),
					eventEnd.toString(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy"))));
		}
		return s;
	}
	
	
}
