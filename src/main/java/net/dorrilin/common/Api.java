package net.dorrilin.common;

import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.dorrilin.common.model.DeliveryAddress;

import org.apache.http.auth.InvalidCredentialsException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's API. Every call is static and blocking (call it off the UI thread) and gives null
 * when the request or its answer fails; only the login throws, for bad credentials.
 *
 * Requests go to https://&lt;virtual host&gt;. When the setting "api_server" holds an address (e.g.
 * http://127.0.0.1:8123) they go there instead, with the virtual host in the header
 * "X-Virtual-Host". A stored auth token goes with each request in the header "AUTH_TOKEN".
 */
public class Api {

	/** The host that answers the district search, before any virtual host is chosen. */
	protected static final String DIRECTORY_HOST = "portal.example";

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/** An HTTP answer: its status code and body. */
	protected static class Response {
		public final int code;
		public final byte[] body;

		public Response(int code, byte[] body) {
			this.code = code;
			this.body = body;
		}

		public boolean isOK() {
			return code >= 200 && code < 300;
		}

		public String text() {
			try {
				return new String(body, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return new String(body);
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Requests

	/** The stand-in server's address from the setting "api_server", or null. */
	private static String getApiServer() {
		String server = PLUtil.<String>getSetting("api_server", null);
		if (!PLUtil.validateString(server))
			return null;
		return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
	}

	/** The address requests for the host go to, without a trailing slash. */
	protected static String getBaseUrl(String host) {
		String server = getApiServer();
		return server != null ? server : "https://" + host;
	}

	protected static String getBaseUrl() {
		return getBaseUrl(PLUtil.getVirtualHost());
	}

	/** "a=1&b=x" from name, value pairs; null values are left out. */
	protected static String query(Object... namesAndValues) {
		StringBuilder query = new StringBuilder();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			if (namesAndValues[i + 1] == null)
				continue;
			if (query.length() > 0)
				query.append('&');
			query.append(encode(String.valueOf(namesAndValues[i]))).append('=').append(encode(String.valueOf(namesAndValues[i + 1])));
		}
		return query.toString();
	}

	protected static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** "1,2,3" for a list of ids. */
	protected static String join(Iterable<?> values) {
		StringBuilder s = new StringBuilder();
		for (Object v : values) {
			if (s.length() > 0)
				s.append(',');
			s.append(v);
		}
		return s.toString();
	}

	/**
	 * Sends a request for the virtual host (or for the given host) and reads the answer; null when
	 * the server cannot be reached.
	 * @param url an absolute URL
	 * @param contentType the body's type, or null for a request without a body
	 */
	protected static Response request(String method, String url, String host, String contentType, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Accept", "application/json");
			if (getApiServer() != null)
				connection.setRequestProperty("X-Virtual-Host", host);
			if (PLUtil.validateString(PLUtil.getAuthToken()))
				connection.setRequestProperty("AUTH_TOKEN", PLUtil.getAuthToken());
			if (body != null) {
				byte[] bytes = body.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			return new Response(code, in == null ? new byte[0] : readAll(in));
		} catch (IOException e) {
			PLLog.error("Request failed: " + method + " " + url, e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** The answer's text for an API path of the virtual host, or null on any failure. */
	protected static String call(String method, String path, String query, String contentType, String body) {
		String url = getBaseUrl() + path + (PLUtil.validateString(query) ? "?" + query : "");
		Response response = request(method, url, PLUtil.getVirtualHost(), contentType, body);
		if (response == null)
			return null;
		if (!response.isOK()) {
			PLLog.error("Request " + method + " " + path + " answered " + response.code + ": " + response.text());
			return null;
		}
		return response.text();
	}

	protected static JSONObject getJSONObject(String path, String query) {
		return makeJsonObject(call("GET", path, query, null, null));
	}

	protected static JSONArray getJSONArray(String path, String query) {
		return makeJsonArray(call("GET", path, query, null, null));
	}

	protected static JSONObject sendJSON(String method, String path, String query, JSONObject body) {
		return makeJsonObject(call(method, path, query, "application/json; charset=utf-8", body.toString()));
	}

	protected static JSONObject postForm(String path, String form) {
		return makeJsonObject(call("POST", path, null, "application/x-www-form-urlencoded", form));
	}

	// ---------------------------------------------------------------------------------------
	// JSON

	/** The array in json, or null when json is null or not an array. */
	public static JSONArray makeJsonArray(String json) {
		if (json == null)
			return null;
		try {
			return new JSONArray(json);
		} catch (JSONException e) {
			return null;
		}
	}

	/** The object in json, or null when json is null or not an object. */
	public static JSONObject makeJsonObject(String json) {
		if (json == null)
			return null;
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Files

	/**
	 * Downloads url into PLUtil.getCachedFile(url). A path (not starting with http) is on the
	 * virtual host.
	 * @return the cached file, or null when the download failed
	 */
	public static File getAndSaveStaticResource(String url) {
		if (!PLUtil.validateString(url))
			return null;
		String absolute = url;
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			absolute = getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;

		Response response = request("GET", absolute, PLUtil.getVirtualHost(), null, null);
		if (response == null || !response.isOK()) {
			PLLog.error("Could not download " + absolute + (response == null ? "" : ": " + response.code));
			return null;
		}

		File file = PLUtil.getCachedFile(url);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(response.body);
			} finally {
				out.close();
			}
			return file;
		} catch (IOException e) {
			PLLog.error("Could not save " + url, e);
			return null;
		}
	}

	/**
	 * The audio of an inbox message, from the cache or the server.
	 */
	public static File MessageAudioGet(int messageID) {
		String url = getBaseUrl() + "/api/Messages/" + messageID + "/Audio";
		File cached = PLUtil.getCachedFile(url);
		if (cached.exists())
			return cached;
		return getAndSaveStaticResource(url);
	}

	// ---------------------------------------------------------------------------------------
	// App and district

	/** Whether the server says this build of the app is obsolete; false when it cannot tell. */
	public static boolean Deprecated() {
		JSONObject version = getJSONObject("/api/Version", query("platform", "android", "build", PLUtil.getBuildNumber()));
		return version != null && version.optBoolean("deprecated", false);
	}

	/** The district's settings for users who are not logged in. */
	public static JSONObject OrganizationAnonymousInfoGet() {
		return getJSONObject("/api/Organization/AnonymousInfo", null);
	}

	/** The districts whose name or city holds the text: {name, city, state, virtualHost, children?}. */
	public static JSONArray SearchForSchools(String query) {
		return searchSchools(query("query", query));
	}

	/** The districts near the location, nearest first. */
	public static JSONArray SearchForSchools(Location location) {
		return searchSchools(query("latitude", location.getLatitude(), "longitude", location.getLongitude()));
	}

	/** The districts the directory host finds for the query. */
	private static JSONArray searchSchools(String query) {
		Response response = request("GET", getBaseUrl(DIRECTORY_HOST) + "/api/Schools?" + query, DIRECTORY_HOST, null, null);
		return response != null && response.isOK() ? makeJsonArray(response.text()) : null;
	}

	/** The district's organizations: {id, name, thumbnail, statusName, statusDescription, statusStartTime, addressLine1, ...}. */
	public static JSONArray OrganizationsGet() {
		return getJSONArray("/api/Organizations", null);
	}

	// ---------------------------------------------------------------------------------------
	// User

	/**
	 * Logs in: the user with his token, account id, role types and permissions.
	 * @throws InvalidCredentialsException when the server refuses the login and password
	 */
	public static JSONObject UserGet(String user, String password) throws InvalidCredentialsException {
		String url = getBaseUrl() + "/api/User/Login";
		Response response = request("POST", url, PLUtil.getVirtualHost(), "application/x-www-form-urlencoded",
				query("login", user, "password", password));
		if (response == null)
			return null;
		if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED || response.code == HttpURLConnection.HTTP_FORBIDDEN)
			throw new InvalidCredentialsException("Invalid login or password");
		return response.isOK() ? makeJsonObject(response.text()) : null;
	}

	/** The logged-in user, with his permissions. */
	public static JSONObject UserGet() {
		return getJSONObject("/api/User", null);
	}

	/** {error: [{msg}]} when refused, anything else when changed. */
	public static JSONObject ChangePassword(String current, String updated) {
		return postForm("/api/User/ChangePassword", query("current", current, "updated", updated));
	}

	// ---------------------------------------------------------------------------------------
	// Accounts

	public static JSONObject AccountGet(int accountID) {
		return getJSONObject("/api/Accounts/" + accountID, null);
	}

	/** {terms: [...], classes: {termID: [class]}}. */
	public static JSONObject accountClasses(int accountID) {
		return getJSONObject("/api/Accounts/" + accountID + "/Classes", null);
	}

	public static JSONObject accountClass(int accountID, int classID, int termID) {
		return getJSONObject("/api/Accounts/" + accountID + "/Classes/" + classID, query("termID", termID));
	}

	/**
	 * The upcoming or missing assignments by day ({order, assignments}), or those of one class
	 * ({all, upcoming, missing}).
	 */
	public static JSONObject accountAssignments(int accountID, boolean upcoming, boolean missing, int classID, int termID) {
		return getJSONObject("/api/Accounts/" + accountID + "/Assignments",
				query("upcoming", upcoming, "missing", missing, "classID", classID, "termID", termID));
	}

	/** {summary, details}; classID 0 means all classes. */
	public static JSONObject accountAttendance(int accountID, int classID, int termID) {
		return getJSONObject("/api/Accounts/" + accountID + "/Attendance", query("classID", classID, "termID", termID));
	}

	/** Adds or changes the address: {deliveryAddressID} when stored, {errors: [text]} when refused. */
	public static JSONObject accountDeliveryAddressUpdate(int accountID, DeliveryAddress address) {
		try {
			return sendJSON("POST", "/api/Accounts/" + accountID + "/DeliveryAddresses", null, address.toJSON());
		} catch (JSONException e) {
			PLLog.printStackTrace(e);
			return null;
		}
	}

	/** {books: [...]} of the account at the organization's library. */
	public static JSONObject accountLibrary(int accountID, int organizationID) {
		return getJSONObject("/api/Accounts/" + accountID + "/Library", query("organizationID", organizationID));
	}

	// ---------------------------------------------------------------------------------------
	// Directory

	public static JSONObject DirectoryGet(int directoryID) {
		return getJSONObject("/api/Directories/" + directoryID, null);
	}

	/** {accounts: [{accountID, name, sortName, title, thumbnail}]} of the organization's roles. */
	public static JSONObject AccountsSearch(int orgID, String roleIDs) {
		return getJSONObject("/api/AccountsSearch", query("orgID", orgID, "roleIDs", roleIDs));
	}

	/** {organizationNames: [name], name: [{id, name, orgName, title, thumbnail}]}. */
	public static JSONObject DirectorySearchAccounts(String category, String query, boolean groupByOrganization) {
		return getJSONObject("/api/Directory/Search",
				query("category", category, "query", query, "groupByOrganization", groupByOrganization));
	}

	/** A staff member's card, with sections, calendars and upcoming events. */
	public static JSONObject DirectoryStaffInfoGet(int accountID) {
		return getJSONObject("/api/Directory/Staff/" + accountID, null);
	}
}
