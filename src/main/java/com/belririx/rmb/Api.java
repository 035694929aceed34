package com.belririx.rmb;

import android.provider.Settings;

import java.util.Set;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own server calls, on top of the common ones (the app's files name Api unqualified).
 */
public class Api extends net.dorrilin.common.Api {

	/** The device's id, which keeps apart users who are not logged in. */
	private static String getDeviceID() {
		String id = Settings.Secure.getString(PLApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	/**
	 * One page of the community stream, for the sources the user follows (the same selections
	 * the stream's cache reads) and, when logged in, the user's private messages and alerts.
	 * @param maxTime the page's newest time, null for the first page
	 * @param tiebreakers {group: [keys]} of the items already received, or null
	 * @return {nextMaxTime, status: [...], items: [...], sources: {feeds, calendars, mediaSources}}
	 */
	public static JSONObject StreamGetPage(DateTime maxTime, JSONObject tiebreakers) {
		return getJSONObject("/api/Stream", query(
				"maxTime", maxTime == null ? null : maxTime.toString(PLUtil.getTimezoneApiDateFormat()),
				"tiebreakers", tiebreakers == null ? null : tiebreakers.toString(),
				"feedIDs", join(PLUtil.getStreamFeedIDs()),
				"calendarIDs", join(PLUtil.getStreamCalendarIDs()),
				"mediaSourceIDs", join(PLUtil.getStreamMediaSourceIDs()),
				"inboxOrganizationIDs", join(PLUtil.getInboxOrganizationIDs()),
				"deviceID", getDeviceID()));
	}

	/** The ids of the organizations that have news feeds. */
	public static JSONArray OrganizationsWithNews() {
		return getJSONArray("/api/Organizations/WithNews", null);
	}

	/** The ids of the organizations that have sports feeds. */
	public static JSONArray OrganizationsWithSports() {
		return getJSONArray("/api/Organizations/WithSports", null);
	}

	/** {organizationIDs: [...]} of the organizations that have media sources. */
	public static JSONObject OrganizationsWithCommunityMediaSources() {
		return getJSONObject("/api/Organizations/WithCommunityMediaSources", null);
	}

	/** The ids of the organizations that have native calendars of the category (DEFAULT or CAFETERIA). */
	public static JSONArray OrganizationsWithCalendars(String category) {
		return getJSONArray("/api/Organizations/WithCalendars", query("category", category));
	}

	/** The organization's feeds: {feedID, name, url, mashID, type, organizationID}. */
	public static JSONArray OrganizationFeeds(int orgID) {
		return getJSONArray("/api/Organizations/" + orgID + "/Feeds", null);
	}

	/** The organization's calendars: {calendarID, name, calendarType, category, url, surveyName, surveyUrl, organizationID}. */
	public static JSONArray OrganizationCalendars(int orgID) {
		return getJSONArray("/api/Organizations/" + orgID + "/Calendars", null);
	}

	/** The organization's media sources: {id, name, type, organizationID}. */
	public static JSONArray OrganizationMediaSources(int orgID) {
		return getJSONArray("/api/Organizations/" + orgID + "/MediaSources", null);
	}

	/**
	 * Turns this device's inbox alerts from the organizations on or off, for a user who is not
	 * logged in.
	 * @return {organizationIDs: [...]} now turned on
	 */
	public static JSONObject AlertTriggersPutAnonymous(Set<Integer> orgIDs, boolean enable) {
		JSONObject body = new JSONObject();
		try {
			body.put("deviceID", getDeviceID());
			body.put("organizationIDs", new JSONArray(orgIDs));
			body.put("enable", enable);
		} catch (JSONException e) {
			PLLog.printStackTrace(e);
			return null;
		}
		return sendJSON("PUT", "/api/AlertTriggers/Anonymous", null, body);
	}

	/** Deletes the inbox message on the server; whether it was deleted. */
	public static boolean MessageDelete(int messageID) {
		return call("DELETE", "/api/Messages/" + messageID, query("deviceID", getDeviceID()), null, null) != null;
	}
}
