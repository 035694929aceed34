/*
 * Stand-in (not the product's server): a small HTTP server on loopback that answers each path the
 * app's Api calls, from a JSON data file (stubs/server/data.json) and the request. The district is
 * the one whose virtualHost is in the X-Virtual-Host header; the user is the one
 * whose token is in the AUTH_TOKEN header. Changes (deleted messages, passwords, delivery addresses,
 * anonymous alert triggers) are kept in memory only.
 *
 * Tests and the start command start it with start(int, File) (port 0 picks a free port).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	private final HttpServer server;
	private final ExecutorService executor;
	private final Store store;
	private final Answers answers;

	private StandInServer(HttpServer server, ExecutorService executor, Store store) {
		this.server = server;
		this.executor = executor;
		this.store = store;
		this.answers = new Answers(store);
	}

	public static StandInServer start(int port, File dataFile) throws IOException {
		Store store;
		try {
			store = new Store(dataFile);
		} catch (JSONException e) {
			throw new IOException("Bad data file " + dataFile + ": " + e.getMessage(), e);
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ExecutorService executor = Executors.newFixedThreadPool(4);
		final StandInServer standIn = new StandInServer(http, executor, store);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				standIn.handle(exchange);
			}
		});
		http.setExecutor(executor);
		http.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	// ---------------------------------------------------------------- requests

	/** One request: its method, path parts, parameters (query and form), body, district and user. */
	private class Request {
		final HttpExchange exchange;
		final String method;
		final String[] parts;
		final Map<String, String> params = new HashMap<String, String>();
		final String body;
		final JSONObject district;
		final JSONObject user;
		final String base;

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			// a HEAD request is routed as the GET of the same address; send leaves out the body
			method = exchange.getRequestMethod().equalsIgnoreCase("HEAD") ? "GET" : exchange.getRequestMethod().toUpperCase();
			String path = exchange.getRequestURI().getRawPath();
			String[] raw = path.replaceAll("^/+", "").split("/");
			parts = new String[raw.length];
			for (int i = 0; i < raw.length; i++) {
				parts[i] = URLDecoder.decode(raw[i], "UTF-8");
			}
			parseParams(exchange.getRequestURI().getRawQuery());
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				parseParams(body);
			}
			district = store.districtForHost(exchange.getRequestHeaders().getFirst("X-Virtual-Host"));
			user = store.userForToken(district, exchange.getRequestHeaders().getFirst("AUTH_TOKEN"));
			String hostHeader = exchange.getRequestHeaders().getFirst("Host");
			base = "http://" + (hostHeader != null ? hostHeader : "127.0.0.1:" + getPort());
		}

		private void parseParams(String query) throws IOException {
			if (query == null || query.length() == 0) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				params.put(k, v);
			}
		}

		String param(String name) {
			return params.get(name);
		}

		int intParam(String name, int def) {
			try {
				return Integer.parseInt(params.get(name));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		boolean boolParam(String name) {
			return "true".equalsIgnoreCase(params.get(name)) || "1".equals(params.get(name));
		}

		String deviceID() {
			return params.containsKey("deviceID") ? params.get("deviceID") : "";
		}

		boolean is(String method, String... path) {
			if (!this.method.equals(method) || parts.length != path.length) {
				return false;
			}
			for (int i = 0; i < path.length; i++) {
				if (!"*".equals(path[i]) && !path[i].equalsIgnoreCase(parts[i])) {
					return false;
				}
			}
			return true;
		}

		int partInt(int i) {
			try {
				return Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}

	private static class Status extends Exception {
		final int code;

		Status(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Request r = new Request(exchange);
			Object answer;
			synchronized (store) {
				answer = route(r);
			}
			if (answer instanceof Object[]) {
				send(exchange, HttpURLConnection.HTTP_OK, (String) ((Object[]) answer)[0], (byte[]) ((Object[]) answer)[1]);
			} else {
				send(exchange, HttpURLConnection.HTTP_OK, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Status s) {
			JSONObject error = new JSONObject();
			try {
				error.put("error", s.getMessage());
			} catch (JSONException e) {
				// a string always goes in
			}
			send(exchange, s.code, "application/json; charset=utf-8", error.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if (exchange.getRequestMethod().equalsIgnoreCase("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static JSONObject district(Request r) throws Status {
		if (r.district == null) {
			throw new Status(HttpURLConnection.HTTP_NOT_FOUND, "Unknown virtual host");
		}
		return r.district;
	}

	private static JSONObject user(Request r) throws Status {
		if (r.user == null) {
			throw new Status(HttpURLConnection.HTTP_UNAUTHORIZED, "Not signed in");
		}
		return r.user;
	}

	/** The account the signed-in user asks for, if he may see it. */
	private JSONObject viewableAccount(Request r, int accountID) throws Status {
		JSONObject user = user(r);
		JSONObject account = store.account(r.district, accountID);
		if (account == null) {
			throw new Status(HttpURLConnection.HTTP_NOT_FOUND, "No such account");
		}
		if (!store.canView(r.district, user, account)) {
			throw new Status(HttpURLConnection.HTTP_FORBIDDEN, "Not allowed");
		}
		return account;
	}

	private Object route(Request r) throws Exception {
		if (r.is("GET", "static", "*")) {
			byte[] bytes = store.fileBytes(r.parts[1]);
			if (bytes == null) {
				throw new Status(HttpURLConnection.HTTP_NOT_FOUND, "No such file");
			}
			return new Object[] {store.contentType(r.parts[1]), bytes};
		}
		if (r.parts.length == 0 || !r.parts[0].equals("api")) {
			throw new Status(HttpURLConnection.HTTP_NOT_FOUND, "Not found");
		}

		// ------------------------------------------------------------ no district needed
		if (r.is("GET", "api", "Schools")) {
			if (r.param("latitude") != null && r.param("longitude") != null) {
				return answers.schoolsNear(Double.parseDouble(r.param("latitude")), Double.parseDouble(r.param("longitude")));
			}
			return answers.schoolsByText(r.param("query"));
		}
		if (r.is("GET", "api", "Messages", "*", "Audio")) {
			return messageAudio(r);
		}

		// ------------------------------------------------------------ district
		JSONObject d = district(r);
		if (r.is("GET", "api", "Version")) {
			return answers.version(d, r.param("platform"), r.intParam("build", 0));
		}
		if (r.is("GET", "api", "Organization", "AnonymousInfo")) {
			return answers.anonymousInfo(d);
		}
		if (r.is("POST", "api", "User", "Login")) {
			JSONObject u = store.userForLogin(d, r.param("login"));
			if (u == null || !u.optString("password").equals(r.param("password"))) {
				throw new Status(HttpURLConnection.HTTP_UNAUTHORIZED, "Invalid login or password");
			}
			JSONObject login = answers.user(u, true);
			JSONObject account = store.account(d, u.optInt("accountID"));
			if (account != null) {
				login.put("account", answers.account(d, account, r.base));
			}
			return login;
		}
		if (r.is("GET", "api", "User")) {
			return answers.user(user(r), false);
		}
		if (r.is("POST", "api", "User", "ChangePassword")) {
			return answers.changePassword(user(r), r.param("current"), r.param("updated"));
		}

		if (r.is("GET", "api", "Organizations")) {
			return answers.organizations(d, r.base);
		}
		if (r.is("GET", "api", "Organizations", "WithNews")) {
			return answers.organizationsWithFeeds(d, 1);
		}
		if (r.is("GET", "api", "Organizations", "WithSports")) {
			return answers.organizationsWithFeeds(d, 2);
		}
		if (r.is("GET", "api", "Organizations", "WithCommunityMediaSources")) {
			return answers.organizationsWithMediaSources(d);
		}
		if (r.is("GET", "api", "Organizations", "WithCalendars")) {
			return answers.organizationsWithCalendars(d, r.param("category"));
		}
		if (r.is("GET", "api", "Organizations", "*", "Feeds")) {
			return answers.organizationSources(d, r.partInt(2), "feeds");
		}
		if (r.is("GET", "api", "Organizations", "*", "Calendars")) {
			return answers.organizationSources(d, r.partInt(2), "calendars");
		}
		if (r.is("GET", "api", "Organizations", "*", "MediaSources")) {
			return answers.organizationSources(d, r.partInt(2), "mediaSources");
		}

		if (r.is("GET", "api", "Accounts", "*")) {
			// where the staff directory is public, anyone may open a staff member's account from it
			JSONObject staff = store.account(d, r.partInt(2));
			JSONObject anonymousInfo = d.optJSONObject("anonymousInfo");
			if (r.user == null && staff != null && "STAFF".equals(staff.optString("kind")) && anonymousInfo != null
					&& anonymousInfo.optBoolean("viewStaffDirectory")) {
				return answers.account(d, staff, r.base);
			}
			return answers.account(d, viewableAccount(r, r.partInt(2)), r.base);
		}
		if (r.is("GET", "api", "Accounts", "*", "Classes")) {
			return answers.classes(d, viewableAccount(r, r.partInt(2)));
		}
		if (r.is("GET", "api", "Accounts", "*", "Classes", "*")) {
			return answers.oneClass(d, viewableAccount(r, r.partInt(2)), r.partInt(4), r.intParam("termID", 0));
		}
		if (r.is("GET", "api", "Accounts", "*", "Assignments")) {
			return answers.assignments(d, viewableAccount(r, r.partInt(2)), r.boolParam("upcoming"), r.boolParam("missing"),
					r.intParam("classID", 0), r.intParam("termID", 0));
		}
		if (r.is("GET", "api", "Accounts", "*", "Attendance")) {
			return answers.attendance(d, viewableAccount(r, r.partInt(2)), r.intParam("classID", 0), r.intParam("termID", 0));
		}
		if (r.is("POST", "api", "Accounts", "*", "DeliveryAddresses")) {
			JSONObject posted;
			try {
				posted = new JSONObject(r.body);
			} catch (JSONException e) {
				throw new Status(HttpURLConnection.HTTP_BAD_REQUEST, "Bad delivery address");
			}
			return answers.updateDeliveryAddress(d, viewableAccount(r, r.partInt(2)), posted);
		}
		if (r.is("GET", "api", "Accounts", "*", "Library")) {
			return answers.library(viewableAccount(r, r.partInt(2)), r.intParam("organizationID", 0), r.base);
		}
		if (r.is("GET", "api", "AccountsSearch")) {
			return answers.accountsSearch(d, r.intParam("orgID", 0), r.param("roleIDs"), r.base);
		}

		if (r.is("GET", "api", "Directories", "*")) {
			JSONObject dir = Store.byInt(d.optJSONArray("directories"), "id", r.partInt(2));
			if (dir == null) {
				throw new Status(HttpURLConnection.HTTP_NOT_FOUND, "No such directory");
			}
			return answers.directory(d, dir, r.base);
		}
		if (r.is("GET", "api", "Directory", "Search")) {
			return answers.directorySearch(d, r.user, r.param("category"), r.param("query"), r.boolParam("groupByOrganization"), r.base);
		}
		if (r.is("GET", "api", "Directory", "Staff", "*")) {
			JSONObject a = store.account(d, r.partInt(3));
			if (a == null || !"STAFF".equals(a.optString("kind"))) {
				throw new Status(HttpURLConnection.HTTP_NOT_FOUND, "No such staff member");
			}
			return answers.staffInfo(d, a, r.base);
		}

		if (r.is("GET", "api", "Stream")) {
			JSONObject tiebreakers = null;
			if (r.param("tiebreakers") != null && r.param("tiebreakers").length() > 0) {
				tiebreakers = new JSONObject(r.param("tiebreakers"));
			}
			return answers.streamPage(d, r.user, r.deviceID(), store.parseRequestTime(d, r.param("maxTime")), tiebreakers,
					Store.ints(r.param("feedIDs")), Store.ints(r.param("calendarIDs")), Store.ints(r.param("mediaSourceIDs")),
					Store.ints(r.param("inboxOrganizationIDs")), r.base);
		}
		if (r.is("DELETE", "api", "Messages", "*")) {
			JSONObject answer = answers.deleteMessage(d, r.user, r.deviceID(), r.partInt(2));
			if (answer == null) {
				throw new Status(HttpURLConnection.HTTP_NOT_FOUND, "No such message");
			}
			return answer;
		}
		if (r.is("PUT", "api", "AlertTriggers", "Anonymous")) {
			JSONObject posted = new JSONObject(r.body);
			return answers.anonymousTriggers(d, posted.optString("deviceID"), Store.ints(posted.optJSONArray("organizationIDs")),
					posted.optBoolean("enable"));
		}
		throw new Status(HttpURLConnection.HTTP_NOT_FOUND, "Not found: " + r.method + " " + r.exchange.getRequestURI().getPath());
	}

	/**
	 * A message's audio. The district comes from the headers when they name one; an audio player that
	 * sends none is served by the message id alone. Messages that are not anonymous need a reader.
	 */
	private Object messageAudio(Request r) throws Exception {
		int messageID = r.partInt(2);
		JSONObject district = r.district;
		JSONObject message = null;
		if (district != null) {
			message = Store.byInt(district.optJSONArray("messages"), "messageID", messageID);
		} else {
			for (JSONObject d : store.districts()) {
				JSONObject m = Store.byInt(d.optJSONArray("messages"), "messageID", messageID);
				if (m != null) {
					district = d;
					message = m;
				}
			}
		}
		if (message == null || !message.has("audio")) {
			throw new Status(HttpURLConnection.HTTP_NOT_FOUND, "No such audio");
		}
		JSONObject user = store.userForToken(district, r.exchange.getRequestHeaders().getFirst("AUTH_TOKEN"));
		if (!answers.mayRead(user, message)) {
			throw new Status(HttpURLConnection.HTTP_UNAUTHORIZED, "Not signed in");
		}
		byte[] bytes = store.fileBytes(message.optString("audio"));
		if (bytes == null) {
			throw new Status(HttpURLConnection.HTTP_NOT_FOUND, "No such audio");
		}
		r.exchange.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + message.optString("audio") + "\"");
		return new Object[] {store.contentType(message.optString("audio")), bytes};
	}
}
