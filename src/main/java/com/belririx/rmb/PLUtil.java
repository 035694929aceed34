package com.belririx.rmb;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's own helpers, on top of the common ones (the app's files name PLUtil unqualified).
 */
public class PLUtil extends net.dorrilin.common.PLUtil {

	/** The kinds of sources this app offers. */
	private static final EnumSet<SourceSelection.SourceType> ENABLED_SOURCE_TYPES = EnumSet.allOf(SourceSelection.SourceType.class);

	public static boolean sourceTypeIsEnabled(SourceSelection.SourceType type) {
		return ENABLED_SOURCE_TYPES.contains(type);
	}

	/**
	 * The feeds the stream shows, in its cache and in its requests: the selected news and sports
	 * feeds, when those sources are enabled, and those of mash 3.
	 */
	public static List<Integer> getStreamFeedIDs() {
		List<Integer> feedIDs = new ArrayList<Integer>();
		if (sourceTypeIsEnabled(SourceSelection.SourceType.NEWS)) {
			feedIDs.addAll(getSelectedFeedIDs(1));
		}
		if (sourceTypeIsEnabled(SourceSelection.SourceType.SPORTS)) {
			feedIDs.addAll(getSelectedFeedIDs(2));
		}
		// getSelectedFeedIDs(3) is included regardless of any source switch.
		feedIDs.addAll(getSelectedFeedIDs(3));
		return feedIDs;
	}

	/** The selected (non-cafeteria) calendars, when calendars are enabled. */
	public static List<Integer> getStreamCalendarIDs() {
		List<Integer> calendarIDs = new ArrayList<Integer>();
		if (sourceTypeIsEnabled(SourceSelection.SourceType.CALENDAR)) {
			calendarIDs.addAll(getSelectedCalendarIDs(false));
		}
		return calendarIDs;
	}

	/** The selected media sources, when media are enabled. */
	public static List<Integer> getStreamMediaSourceIDs() {
		List<Integer> mediaSourceIDs = new ArrayList<Integer>();
		if (sourceTypeIsEnabled(SourceSelection.SourceType.MEDIA)) {
			mediaSourceIDs.addAll(getSelectedMediaSources());
		}
		return mediaSourceIDs;
	}

	/**
	 * Opens the community stream from the activity once the district's schools are stored, as the
	 * stream reads them from the table; they are fetched first (in the background) when stale.
	 */
	public static void openHomeScreen(final Activity from) {
		execute(new Runnable() {
			@Override
			public void run() {
				if (isResourceStale(Resource.SCHOOLS)) {
					Organization.fetchAllFromServer(OpenHelperManager.getHelper(PLApplication.getContext(), Data.class));
					OpenHelperManager.releaseHelper();
				}
				from.startActivity(new Intent(from, CommunityStream.class));
			}
		});
	}

	/**
	 * Fetches the organization's sources of the given types in the background and stores them:
	 * news and sports feeds in Feed, native calendars (events and cafeteria menus) in Calendar,
	 * media sources in MediaSource. Sources of those kinds the server no longer lists are deleted.
	 * Each kind fetched is marked updated: FEEDS (org, "news" / "sports"), CALENDARS (org,
	 * "native"), COMMUNITY_MEDIA_SOURCES (org). The callback then runs on the UI thread, whether
	 * the fetches worked or not.
	 */
	public static void loadOrgSources(final int orgID, final EnumSet<SourceSelection.SourceType> types,
			final PLCallback<Void, Void> callback) {
		executeAsyncTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
				try {
					List<Integer> mashIDs = new ArrayList<Integer>();
					if (types.contains(SourceSelection.SourceType.NEWS))
						mashIDs.add(1);
					if (types.contains(SourceSelection.SourceType.SPORTS))
						mashIDs.add(2);
					if (!mashIDs.isEmpty())
						loadFeeds(db, orgID, mashIDs);

					if (types.contains(SourceSelection.SourceType.CALENDAR) || types.contains(SourceSelection.SourceType.CAFETERIA))
						loadCalendars(db, orgID);

					if (types.contains(SourceSelection.SourceType.MEDIA))
						loadMediaSources(db, orgID);
				} catch (SQLException e) {
					PLLog.error("Error storing the sources of organization " + orgID, e);
				} finally {
					OpenHelperManager.releaseHelper();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				callback.onPostExecute(null);
			}
		});
	}

	private static void loadFeeds(Data db, int orgID, List<Integer> mashIDs) throws SQLException {
		JSONArray jFeeds = Api.OrganizationFeeds(orgID);
		if (jFeeds == null)
			return;

		Dao<Feed, Integer> feeds = db.getFeeds();
		List<Integer> kept = new ArrayList<Integer>();
		for (int i = 0; i < jFeeds.length(); i++) {
			JSONObject jFeed = jFeeds.optJSONObject(i);
			if (jFeed != null && mashIDs.contains(jFeed.optInt("mashID"))) {
				Feed feed = Feed.fromJSON(jFeed);
				feeds.createOrUpdate(feed);
				kept.add(feed.getId());
			}
		}

		DeleteBuilder<Feed, Integer> delete = feeds.deleteBuilder();
		Where<Feed, Integer> where = delete.where();
		where.eq("organizationID", orgID).and().in("mashID", mashIDs);
		if (!kept.isEmpty())
			where.and().notIn("_id", kept);
		delete.delete();

		for (Integer mashID : mashIDs)
			setUpdatedTime(Resource.FEEDS, orgID, MashName(mashID));
	}

	private static void loadCalendars(Data db, int orgID) throws SQLException {
		JSONArray jCals = Api.OrganizationCalendars(orgID);
		if (jCals == null)
			return;

		Dao<Cal, Integer> calendars = db.getCalendars();
		List<Integer> kept = new ArrayList<Integer>();
		for (int i = 0; i < jCals.length(); i++) {
			JSONObject jCal = jCals.optJSONObject(i);
			if (jCal != null && "NATIVE".equals(jCal.optString("calendarType"))) {
				Cal cal = Cal.insertOrUpdate(jCal, calendars);
				if (cal != null)
					kept.add(cal.getId());
			}
		}

		DeleteBuilder<Cal, Integer> delete = calendars.deleteBuilder();
		Where<Cal, Integer> where = delete.where();
		where.eq("organizationID", orgID).and().eq("type", "NATIVE");
		if (!kept.isEmpty())
			where.and().notIn("_id", kept);
		delete.delete();

		setUpdatedTime(Resource.CALENDARS, orgID, "native");
	}

	private static void loadMediaSources(Data db, int orgID) throws SQLException {
		JSONArray jSources = Api.OrganizationMediaSources(orgID);
		if (jSources == null)
			return;

		Dao<MediaSource, Integer> mediaSources = db.getMediaSources();
		List<Integer> kept = new ArrayList<Integer>();
		for (int i = 0; i < jSources.length(); i++) {
			JSONObject jSource = jSources.optJSONObject(i);
			if (jSource != null) {
				MediaSource source = MediaSource.fromJSON(jSource);
				mediaSources.createOrUpdate(source);
				kept.add(source.getId());
			}
		}

		DeleteBuilder<MediaSource, Integer> delete = mediaSources.deleteBuilder();
		Where<MediaSource, Integer> where = delete.where();
		where.eq("organizationID", orgID);
		if (!kept.isEmpty())
			where.and().notIn("_id", kept);
		delete.delete();

		setUpdatedTime(Resource.COMMUNITY_MEDIA_SOURCES, orgID);
	}
}
