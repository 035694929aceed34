/*
 * Stores one entry of a mixed activity stream as an ORMLite row and builds it from a JSON "order"
 * object plus a "stream" object whose "sources" map holds calendars, media sources and feeds.
 * fromJson and updateFromJson set the JSON detail, which derives group, key, time and the "group -
 * key" primary key, then resolve the owning Organization through a static cache or the database.
 * CreateOrUpdateTask runs on a background thread and, inside one transaction, writes the
 * type-specific related rows for each item, upserts the item, then removes statuses absent from
 * the batch. The four static caches are shared by every instance and by the task until clearCache
 * empties them. Each static delete helper accepts a Dao or null; with null it gets its own
 * database helper and releases it on every path.
 */
package net.dorrilin.common.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.holoeverywhere.util.SparseArray;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are unique on the pair (group, key), and the primary key _id is built from that same pair,
 * so an upsert of a repeated item overwrites the earlier row.
 */
@DatabaseTable(tableName = "StreamItem")
public class StreamItem implements Serializable, Comparable<StreamItem> {
	
	/**
	 * getType derives the constant from the group string, so the enum itself is never stored.
	 */
	public static enum Type {
		ORG_STATUS,
		CALENDAR_EVENT,
		FEED_ENTRY,
		MEDIA_ENTRY,
		INBOX_MESSAGE,
		ACADEMIC_ALERT
	}
	
	/**
	 * Keyed by integer source or organization ID; entries stay until clearCache because the fields
	 * are static.
	 */
	private static SparseArray<Organization> cachedOrgs = new SparseArray<Organization>();
	private static SparseArray<Feed> cachedFeeds = new SparseArray<Feed>();
	private static SparseArray<Cal> cachedCalendars = new SparseArray<Cal>();
	private static SparseArray<MediaSource> cachedMediaSources = new SparseArray<MediaSource>();
	
	@DatabaseField(canBeNull=false, uniqueCombo=true)
	private String group; //messages, feedEntries, media, calendarEvents, alerts, status
	/**
	 * Per-group identifier chosen in updateIDs: the time string for statuses, eventInstanceID for
	 * calendar events, "id" for every other group.
	 */
	@DatabaseField(canBeNull=false, uniqueCombo=true)
	private String key;
	@DatabaseField(canBeNull=false, dataType=DataType.DATE_TIME)
	private DateTime time;
	/**
	 * Serialized JSON that is persisted; detail is re-parsed from it lazily after a row is loaded.
	 */
	@DatabaseField(canBeNull=false, columnName="detail", dataType=DataType.LONG_STRING)
	private String detailStr;
	/**
	 * Always "group - key", e.g. group "media" and key "42" give "media - 42";
	 * itemIDsFromDatabaseIDs builds the same format for deletions.
	 */
	@DatabaseField(columnName="_id", id=true)
	private String id;
	/**
	 * Source IDs are set by updateFromJson and stay 0 when the JSON lacks them.
	 */
	@DatabaseField
	private int mediaSourceID;
	@DatabaseField
	private int calendarID;
	@DatabaseField
	private int feedID;
	/**
	 * Foreign reference stored as organizationID; auto-refresh loads the full Organization when a
	 * StreamItem row is read.
	 */
	@DatabaseField(columnName="organizationID", foreign=true, foreignAutoRefresh=true)
	private Organization organization;
	@DatabaseField(columnName="private")
	private boolean isPrivate;
	/**
	 * Not a database column; a parsed copy of detailStr kept in sync by setDetail and filled on
	 * demand by getDetail.
	 */
	private JSONObject detail = null;
	/**
	 * Memoized result of getType; remains null while group matches none of the known strings.
	 */
	private Type type = null;
	
	/**
	 * These three references are not columns; they are filled only by CreateOrUpdateTask while it
	 * writes related rows.
	 */
	private Article feedEntry = null;
	private MediaSource mediaSource = null;
	private Cal calendar;
	
	public StreamItem() {
		
	}
	
	public static int numTypes() {
		return Type.values().length;
	}
	
	public String getId() {
		return id;
	}
	
	public DateTime getTime() {
		return time;
	}
	
	/**
	 * Computes the type once and caches it; an unrecognized group returns null and is re-checked
	 * on the next call.
	 */
	public final Type getType() {
		if(type == null) {
			if("feedEntries".equals(group)) {
				type = Type.FEED_ENTRY;
			} else if("media".equals(group)) {
				type = Type.MEDIA_ENTRY;
			} else if("calendarEvents".equals(group)) {
				type = Type.CALENDAR_EVENT;
			} else if("messages".equals(group)) {
				type = Type.INBOX_MESSAGE;
			} else if("alerts".equals(group)) {
				type = Type.ACADEMIC_ALERT;
			} else if("status".equals(group)) { 
				type = Type.ORG_STATUS;
			}
		}
		return type;
	}
	
	public String getGroup() {
		return group;
	}
	
	public boolean isStatus() {
		return "status".equals(group);
	}
	
	public boolean isCalendarEvent() {
		return "calendarEvents".equals(group);
	}
	
	public String getKey() {
		return key;
	}
	
	/**
	 * Throws NumberFormatException for non-numeric keys, such as status keys, which are time
	 * strings.
	 */
	public Integer getKeyAsInteger() {
		return Integer.parseInt(key);
	}

	/**
	 * A null key also yields defaultValue, because Integer.parseInt throws NumberFormatException
	 * for null.
	 */
	public Integer getKeyAsInteger(Integer defaultValue) {
		try {
			return getKeyAsInteger();
		}
		catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}
	
	/**
	 * Requires detail to be non-null. Group is read first because getType, isCalendarEvent and
	 * isStatus all depend on it; e.g. {"group":"messages","id":7} gives key "7" and id "messages -
	 * 7".
	 */
	private void updateIDs() {
		group = detail.optString("group");
		//the key for org statuses stream items is its time
		if(getType() == Type.ORG_STATUS) { 
			key = detail.optString("time");
			time = PLUtil.parseDateTime(detail.optString("time"));
		} else {
			if(isCalendarEvent()) {
				key = detail.optString("eventInstanceID");
			} else if(isStatus()) {
				key = detail.optString("time");
			} else {
				key = detail.optString("id");
			}
			time = PLUtil.parseDateTime(detail.optString("time"));
		}
		// Must run after key is chosen so the primary key always matches group and key.
		id = group + " - " + key;
	}
	
	/**
	 * After a row is loaded only detailStr is set, so the first call parses it and re-derives
	 * group, key, time and id from the JSON. On a JSONException detail stays null and the next
	 * call retries the parse.
	 */
	public JSONObject getDetail() {
		if(detail == null) {
			try {
				detail = new JSONObject(detailStr);
				updateIDs();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return detail;
	}
	
	/**
	 * Keeps detail and detailStr in step; passing null clears both but leaves group, key and id
	 * unchanged.
	 */
	public void setDetail(JSONObject detail) {
		this.detail = detail;
		if(detail == null) {
			detailStr = null;
		} else {
			detailStr = detail.toString();		
			updateIDs();
		}
	}
	
	public Article getFeedEntry() {
		return feedEntry;
	}
	
	public int getMediaSourceID() {
		return mediaSourceID;
	}
	
	public MediaSource getMediaSource() {
		return mediaSource;
	}
	
	public Cal getCalendar() {
		return calendar;
	}
	
	public Organization getOrganization() {
		return organization;
	}
	
	@Override
	public String toString() {
		// Same "group - key" shape as the primary key.
		return String.format("%1$s - %2$s", group, key); 
	}
	
	/**
	 * Builds the item from JSON and persists it synchronously on the calling thread.
	 */
	public static StreamItem insertOrUpdate(JSONObject order, JSONObject stream, Dao<StreamItem, String> streamItems) {
		StreamItem si = StreamItem.fromJson(order, stream);
		si.insertOrUpdate(streamItems);
		return si;
	}
	
	/**
	 * Empties all four static caches, forcing the next lookups to go back to the database or the
	 * stream sources.
	 */
	public static void clearCache() {
		cachedOrgs.clear();
		cachedFeeds.clear();
		cachedCalendars.clear();
		cachedMediaSources.clear();
	}
	
	/**
	 * createOrUpdate matches on _id; an SQLException is printed and swallowed, so the caller gets
	 * no failure signal.
	 */
	public void insertOrUpdate(Dao<StreamItem, String> streamItems) {
		PLUtil.startTiming("insertOrUpdate");
		try {
			streamItems.createOrUpdate(this);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		PLUtil.stopTiming("insertOrUpdate");
    }
	
	public static StreamItem fromJson(JSONObject order, JSONObject stream) {
		StreamItem si = new StreamItem();
		StreamItem.updateFromJson(si, order, stream);
		return si;
	}
	
	/**
	 * Reads stream.sources[group][key]. Returns null when the group or key is missing, but stream
	 * must contain a "sources" object.
	 */
	public static JSONObject getSource(String group, String key, JSONObject stream) {
		JSONObject sources = stream.optJSONObject("sources");
		JSONObject theGroup = sources.optJSONObject(group);
		if(theGroup != null) {
			return theGroup.optJSONObject(key);
		}
		return null;
	}
	
	/**
	 * Sets the detail first so group, key and type are known before the switch. Returns early when
	 * order is null and leaves the item unfilled. Example: a media entry with sourceID 5 takes
	 * organizationID from stream.sources.mediaSources["5"].
	 */
	public static void updateFromJson(StreamItem si, JSONObject order, JSONObject stream) {
		si.setDetail(order);
		Type type = si.getType();
        if(si.detail == null) {
            return;
        }
		int organizationID = 0;
		// Reset because si may be an existing item being refreshed; only alerts and non-anonymous
		// messages are marked private below.
		si.isPrivate = false;
		switch(type) {
		case ORG_STATUS:
			organizationID = si.detail.optInt("displayOrgID", 0);
			break;
		case ACADEMIC_ALERT:
			organizationID = si.detail.optInt("organizationID", 0);
			si.isPrivate = true;
			break;
		case INBOX_MESSAGE:
			organizationID = si.detail.optInt("organizationID", 0);
			// Messages count as private unless the JSON carries an "anonymous" key, whatever its
			// value.
			si.isPrivate = !si.detail.has("anonymous");
			break;
		case CALENDAR_EVENT:
			si.calendarID = si.detail.optInt("calendarID", 0);
			JSONObject calendar = StreamItem.getSource("calendars", String.valueOf(si.calendarID), stream);
			organizationID = calendar != null ? calendar.optInt("organizationID", 0) : 0;
			break;
		case MEDIA_ENTRY:
			si.mediaSourceID = si.detail.optInt("sourceID", 0);
			JSONObject mediaSource = StreamItem.getSource("mediaSources", String.valueOf(si.mediaSourceID), stream);
			organizationID = mediaSource != null ? mediaSource.optInt("organizationID", 0) : 0;
			break;
		case FEED_ENTRY:
			si.feedID = si.detail.optInt("feedID", 0);
			JSONObject feed = StreamItem.getSource("feeds", String.valueOf(si.feedID), stream);
			organizationID = feed != null ? feed.optInt("organizationID", 0) : 0;
			break;
		}
		// organizationID is 0 when no source supplied one, and 0 is cached like any other ID.
		Organization org = cachedOrgs.get(organizationID);
		if(org == null) {
			PLUtil.startTiming("lookupOrganization");
			try {
				// The helper obtained here is released in finally, so each getHelper is paired
				// with one releaseHelper even when the query fails.
				Data data = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
				Dao<Organization, Integer> orgs = data.getOrganizations();
				si.organization = orgs.queryForId(organizationID);
				if(si.organization == null) {
					// Placeholder holding only the ID; it is not saved here, and the foreign
					// column stores just that ID.
					si.organization = new Organization();
					si.organization.setId(organizationID);
				}
				// The placeholder is cached too, so later items with the same ID skip the database
				// query.
				StreamItem.cachedOrgs.put(organizationID, si.organization);
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			} finally {
				OpenHelperManager.releaseHelper();
			}
			PLUtil.stopTiming("lookupOrganization");
		} else {
			si.organization = cachedOrgs.get(organizationID);
		}
    }
	
	/**
	 * Order for sorting:
	 * 1. Type - status before others
	 * 2. Time in descending order
	 */
	@Override
	public int compareTo(StreamItem another) {
		// Example: a status at 09:00 sorts before a feed entry at 10:00, and two feed entries at
		// 10:00 and 09:00 sort 10:00 first.
		return ComparisonChain.start()
				.compareTrueFirst(this.getType() == Type.ORG_STATUS, another.getType() == Type.ORG_STATUS) //putting statuses first
				.compare(another.time, this.time) //Sorting in descending order is done with swapping this and another
				.result();
	}
	
	/**
	 * Returns null for null input. Each ID becomes "group - id", e.g. [3, 8] with "messages" gives
	 * ["messages - 3", "messages - 8"], matching keys derived from a numeric "id".
	 */
	public static List<String> itemIDsFromDatabaseIDs(List<Integer> databaseIDs, String group) {
		List<String> result = null;
		if (databaseIDs != null) {
			result = new ArrayList<String>(databaseIDs.size());
			for(Integer id : databaseIDs) {
				result.add(group + " - " + id);
			}
		}
		return result;
	}
	
	/**
	 * The three wrappers convert numeric IDs into primary keys for one group and delegate to
	 * deleteItems.
	 */
	public static boolean deleteMessages(Dao<StreamItem, String>  streams, List<Integer> messages) {	
		return deleteItems(streams, itemIDsFromDatabaseIDs(messages, "messages"));
	}
	
	public static boolean deleteFeedEntries(Dao<StreamItem, String>  streams, List<Integer> entries) {	
		return deleteItems(streams, itemIDsFromDatabaseIDs(entries, "feedEntries"));
	}
	
	public static boolean deleteMediaEntries(Dao<StreamItem, String>  streams, List<Integer> entries) {	
		return deleteItems(streams, itemIDsFromDatabaseIDs(entries, "media"));
	}
	
	/**
	 * Deletes every StreamItem row. Returns true only when the delete ran without an SQLException;
	 * false if no Dao could be obtained.
	 */
	public static boolean deleteAllItems(Dao<StreamItem, String>  streams) {
		boolean success = false;
		boolean mustCallReleaseHelper = false;
		if (streams == null) {
			mustCallReleaseHelper = true;
			Data data = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
			try {
				streams = data.getStreamItems();
			} catch (SQLException e) {
				e.printStackTrace();
				streams = null;
			}
		}
		
		if (streams != null) {
			try {
				DeleteBuilder<StreamItem, String> streamDelete = streams.deleteBuilder();
				int numDeleted = streamDelete.delete();
				PLLog.debug("Deleted " + numDeleted + " (all) stream items.");
				success = true;
			}
			catch (SQLException e) {
				PLLog.error("Error deleting stream items.", e);
			}
			finally {
				if (mustCallReleaseHelper) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
		else {
			if (mustCallReleaseHelper) {
				OpenHelperManager.releaseHelper();
			}
		}
		
		return success;
	}
	
	/**
	 * Deletes rows whose group is one of groupNames and whose time is strictly earlier than
	 * oldestDateToDelete. A null date deletes nothing and returns false.
	 */
	public static boolean deleteOldItemsInGroups(Dao<StreamItem, String>  streams, DateTime oldestDateToDelete, String... groupNames) {
		boolean success = false;
		boolean mustCallReleaseHelper = false;
		if (streams == null) {
			mustCallReleaseHelper = true;
			Data data = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
			try {
				streams = data.getStreamItems();
			} catch (SQLException e) {
				e.printStackTrace();
				streams = null;
			}
		}
		
		if ((streams != null) && (oldestDateToDelete != null)) {
			try {
				DeleteBuilder<StreamItem, String> streamDelete = streams.deleteBuilder();

				Where<StreamItem, String> where = streamDelete.where();
				where.in("group", (Object[]) groupNames).and().lt("time", oldestDateToDelete);
				PreparedDelete<StreamItem> preparedQuery = streamDelete.prepare();
				PLLog.debug("[Query] " + preparedQuery.getStatement());
				int numDeleted = streams.delete(preparedQuery);
				PLLog.debug("[Query] Deleted " + numDeleted + " items.");
				
				success = true;
			}
			catch (SQLException e) {
				PLLog.error("Error deleting stream items (in " + groupNames.length + " groups) older than " + oldestDateToDelete, e);
			}
			finally {
				if (mustCallReleaseHelper) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
		else {
			if (mustCallReleaseHelper) {
				OpenHelperManager.releaseHelper();
			}
		}
		
		return success;
	}
	
	/**
	 * success starts true, so a null or empty ID list returns true without touching the database.
	 * It turns false on an SQLException or when no Dao could be obtained.
	 */
	public static boolean deleteItems(Dao<StreamItem, String> streams, List<String> itemIDs) {
		boolean success = true;
		if (itemIDs != null && !itemIDs.isEmpty()) {
			boolean mustCallReleaseHelper = false;
			if (streams == null) {
				mustCallReleaseHelper = true;
				Data data = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
				try {
					streams = data.getStreamItems();
				} catch (SQLException e) {
					
					e.printStackTrace();
					streams = null;
				}
			}
			
			if (streams != null) {
				try {
					DeleteBuilder<StreamItem, String> streamDelete = streams.deleteBuilder();
					Where<StreamItem, String> where = streamDelete.where();
					where.in("_id", itemIDs);
					PreparedDelete<StreamItem> preparedQuery = streamDelete.prepare();
					PLLog.debug("[Query] " + preparedQuery.getStatement());
					int numDeleted = streams.delete(preparedQuery);
					PLLog.debug("[Query] Deleted " + numDeleted + " stream items");
				} catch (SQLException e) {
					success = false;
					e.printStackTrace();
				}
				finally {
					if (mustCallReleaseHelper) {
						OpenHelperManager.releaseHelper();
					}
				}
			}
			else {
				if (mustCallReleaseHelper) {
					OpenHelperManager.releaseHelper();
				}
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * Loads every media row, keeps those whose mediaSourceID is in mediaSourceIDs, and rebuilds
	 * their primary keys from the integer form of the key. Passing the Dao it already holds means
	 * deleteItems does not get a second helper. mediaSourceIDs must be non-null whenever media
	 * rows exist.
	 */
	public static boolean deleteMediaEntriesWithSources(Dao<StreamItem, String> streams, List<Integer> mediaSourceIDs) {
		boolean success = false;
		boolean mustCallReleaseHelper = false;
		if (streams == null) {
			mustCallReleaseHelper = true;
			Data data = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
			try {
				streams = data.getStreamItems();
			} catch (SQLException e) {
				PLLog.error("Error getting StreamItem dao", e);
				streams = null;
			}
		}
		
		if (streams != null) {
			try {
				// Get stream items that are media entries
				List<StreamItem> items = streams.queryForEq("group", "media");
				List<Integer> keysToDelete = new ArrayList<Integer>();
				for (StreamItem item : items) {
					// mediaSourceID is autoboxed, so contains compares Integer values by equals.
					if (mediaSourceIDs.contains(item.mediaSourceID)) {
						keysToDelete.add(item.getKeyAsInteger(0));
					}
				}
				success = deleteItems(streams, itemIDsFromDatabaseIDs(keysToDelete, "media"));
			}
			catch (SQLException e) {
				PLLog.error("Error deleting stream media entries for sources: " + mediaSourceIDs, e);
			}
			finally {
				if (mustCallReleaseHelper) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
		else {
			if (mustCallReleaseHelper) {
				OpenHelperManager.releaseHelper();
			}
		}
		return success;
	}
	
	/**
	 * Matches alerts whose serialized JSON text contains alertType anywhere, in any field, since
	 * LIKE runs on the stored detail column.
	 */
	public static boolean deleteItemsForAlertType(Dao<StreamItem, String>  streams, String alertType) {
		
		boolean success = false;
		boolean mustCallReleaseHelper = false;
		if (streams == null) {
			mustCallReleaseHelper = true;
			Data data = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
			try {
				streams = data.getStreamItems();
			} catch (SQLException e) {
				e.printStackTrace();
				streams = null;
			}
		}
		
		if (streams != null) {
			try {
				DeleteBuilder<StreamItem, String> streamDelete = streams.deleteBuilder();
				Where<StreamItem, String> where = streamDelete.where();
				where.eq("group", "alerts").and().like("detail", "%" + alertType + "%");
				PreparedDelete<StreamItem> preparedQuery = streamDelete.prepare();
				PLLog.debug("[Query] " + preparedQuery.getStatement());
				int numDeleted = streams.delete(preparedQuery);
				PLLog.debug("[Query] Deleted " + numDeleted + " rows");
				success = true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
			finally {
				if (mustCallReleaseHelper) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
		else {
			if (mustCallReleaseHelper) {
				OpenHelperManager.releaseHelper();
			}
		}
		
		return success;
	}
	
	/**
	 * Deletes status rows whose _id is absent from validStatusIDs, so statuses the latest batch
	 * did not list are dropped.
	 */
	public static boolean deleteStatusesNotInList(Dao<StreamItem, String>  streams, List<String> validStatusIDs) {
		boolean success = false;
		boolean mustCallReleaseHelper = false;
		if (streams == null) {
			mustCallReleaseHelper = true;
			Data data = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
			try {
				streams = data.getStreamItems();
			} catch (SQLException e) {
				e.printStackTrace();
				streams = null;
			}
		}
		
		if (streams != null) {
			try {
				DeleteBuilder<StreamItem, String> streamDelete = streams.deleteBuilder();
				Where<StreamItem, String> where = streamDelete.where();
				where.eq("group", "status");
				where.and();
				where.notIn("_id", validStatusIDs);
				PreparedDelete<StreamItem> statusDelete = streamDelete.prepare();
				streams.delete(statusDelete);
				success = true;
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
			finally {
				if (mustCallReleaseHelper) {
					OpenHelperManager.releaseHelper();
				}
			}
		}
		else {
			if (mustCallReleaseHelper) {
				OpenHelperManager.releaseHelper();
			}
		}
		
		return success;
	}
	
	/**
	 * Items come from the constructor collection, from execute arguments, or both. The no-arg
	 * constructor leaves stream unset.
	 */
	public static class CreateOrUpdateTask extends AsyncTask<StreamItem, Void, Void> {
		private Collection<StreamItem> items;
		private JSONObject stream;
		
		public CreateOrUpdateTask() {
			items = new ArrayList<StreamItem>();
		}
		
		public CreateOrUpdateTask(Collection<StreamItem> items, JSONObject stream) {
			this.items = items;
			this.stream = stream;
		}

		@Override
		protected Void doInBackground(StreamItem... params) {
			// Arguments are added into the same collection given to the constructor, so the
			// caller's collection grows.
			if(params != null && params.length > 0) {
				items.addAll(Lists.newArrayList(params));
			}
			List<String> statusIDs = Lists.newArrayList();
			Data data = null;
			try {
				data = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
				// All writes for the batch share one transaction; endTransaction runs in finally
				// only when a helper was obtained.
				Data.beginTransaction(data);

				// For each item, getDetail parses the stored JSON if needed. Related rows are
				// written before the item is upserted, and an SQLException on one item is logged
				// without stopping the loop.
				for(StreamItem item : items) {
					JSONObject detail = item.getDetail();
					Type type = item.getType();
					switch(type) {
					case CALENDAR_EVENT: {
						PLUtil.startTiming("updateCalendarEvent");
						Integer calendarID = detail.optInt("calendarID", 0);
                        // Cache first; on a miss the calendar comes from the stream source, is
                        // upserted and cached. With no source, cal stays null and the event is
                        // still written with it.
                        Cal cal = StreamItem.cachedCalendars.get(calendarID);
						try {
							if(cal == null) {
								JSONObject calSrc = StreamItem.getSource("calendars", String.valueOf(calendarID), stream);
								if(calSrc != null) {
									cal = Cal.insertOrUpdate(calSrc, data.getCalendars());
									StreamItem.cachedCalendars.put(calendarID, cal);
								}
							}
							CalendarEvent.insertOrUpdate(detail, data, cal);
						} catch (SQLException e) {
							PLLog.error("Error inserting/updating calendar or event - " + calendarID + ":" + item.key);
							e.printStackTrace();
						}
						PLUtil.stopTiming("updateCalendarEvent");
						item.calendar = cal;
						break;
					}
					case MEDIA_ENTRY: {
						// Lookup order is the cache, then the database, then the stream source,
						// which is saved before use. This branch reads cachedMediaSources but
						// never adds to it.
						MediaSource mediaSource = StreamItem.cachedMediaSources.get(item.mediaSourceID);
						if(mediaSource == null) {
                            try {
                                mediaSource = data.getMediaSources().queryForId(item.mediaSourceID);
                                if(mediaSource == null) {
                                    JSONObject mediaSrc = StreamItem.getSource("mediaSources", String.valueOf(item.mediaSourceID), stream);
                                    mediaSource = mediaSrc != null ? MediaSource.fromJSON(mediaSrc) : null;
                                    data.getMediaSources().createOrUpdate(mediaSource);
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                                mediaSource = null;
                            }
						}
						item.mediaSource = mediaSource;
						break;
					}
					case FEED_ENTRY: {
						Integer feedID = detail.optInt("feedID", 0);
                        // feedSrc is looked up on every item because Article needs it even when
                        // the Feed itself is cached.
                        Feed feed = StreamItem.cachedFeeds.get(feedID);
						try {
                            JSONObject feedSrc = StreamItem.getSource("feeds", String.valueOf(feedID), stream);
                            if(feed == null && feedSrc != null) {
                                feed = Feed.fromJSON(feedSrc);
                                data.getFeeds().createOrUpdate(feed);
                                StreamItem.cachedFeeds.put(feedID, feed);
                            }
                            // The article's ID is the item's key parsed as an integer; the article
                            // is created when absent and updated otherwise.
                            item.feedEntry = data.getArticles().queryForId(Integer.parseInt(item.key));
                            if(item.feedEntry == null) {
                                item.feedEntry = Article.fromJSON(detail, feedSrc);
                                data.getArticles().create(item.feedEntry);
                            } else {
                                Article.updateFromJson(item.feedEntry, detail, feedSrc);
                                data.getArticles().update(item.feedEntry);
                            }
                        } catch (SQLException e) {
                            PLLog.error("Error inserting/updating feed entry " + detail.optInt("feedID", 0) + ":" + item.key);
                            e.printStackTrace();
                        }
						break;
					}
					case INBOX_MESSAGE: {
						ContentValues cv = new ContentValues();
						// The key is escaped with sqlEscapeString before being embedded in the
						// SQL. A message is inserted only when no InboxMessage row has that _id,
						// so existing rows are never overwritten here.
						Cursor cursor = Data.selectFromDB("SELECT * FROM InboxMessage WHERE _id = " + DatabaseUtils.sqlEscapeString(item.key), data);
						if (cursor.getCount() == 0) {					
							cv.clear();
							cv.put("_id", detail.optInt("messageID"));
							cv.put("sender", detail.optString("sender"));
							cv.put("date", detail.optString("date"));
							cv.put("subject", detail.optString("subject"));
							if(detail.has("new")) {
								// "read" takes the value of the JSON "new" field when present,
								// otherwise 0.
								cv.put("read", detail.optInt("new", 0));
							} else {
								cv.put("read", 0);
							}
							cv.put("regarding", detail.optString("regarding"));
							cv.put("anonymous", detail.has("anonymous")?1:0);
							cv.put("content", detail.optString("message"));
							cv.put("plainText", detail.optString("plaintext"));
							cv.put("audioLength", detail.optDouble("audioLength", 0));
							cv.put("deleted", 0);
							Data.insertToDBIgnore("InboxMessage", cv, data);
						}
						// Closed on both paths so the cursor does not leak across iterations.
						cursor.close();
						break;
					}
					case ORG_STATUS:
						// Collected so the pass after the loop keeps only the statuses seen in
						// this batch.
						statusIDs.add(item.getId());
						break;
					default:
						break;
					}
					try {
						item.insertOrUpdate(data.getStreamItems());
					} catch (SQLException e) {
						PLLog.error("Error inserting/updating stream item " + item.id);
						e.printStackTrace();
					}
				}
				
				try {
					// Runs once after every item, so any status not in this batch is removed; a
					// batch with no statuses passes an empty list.
					StreamItem.deleteStatusesNotInList(data.getStreamItems(), statusIDs);
				} catch (SQLException e) {
					PLLog.error("Error deleting old org statuses");
					e.printStackTrace();
				}
			} finally {
				if (data != null) {
					Data.endTransaction(data);
				}
				OpenHelperManager.releaseHelper();
			}
			// No result is delivered; AsyncTask's Void type needs a null return.
			return null;
		}
		
	}

	
}
