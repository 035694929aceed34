/*
 * Stand-in (not the product's server): the data file loaded in memory, the state that requests
 * change (deleted messages, passwords, delivery addresses, anonymous alert triggers), and the lookups
 * and date formats the answers are built with.
 *
 * Times in the data file are either absolute ("2013-09-03 08:00", "2013-09-03") or relative to
 * today in the district's time zone ("D-3 10:00" is three days ago at 10:00, "D+2" two days ahead at
 * midnight), so that upcoming and past items stay so whenever the stand-in runs.
 *
 * StandInServer answers one request at a time, under the store's lock, so nothing here locks again.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

	/** The app's API date format (PLUtil.API_DATE_PATTERN): wall time in the district's zone. */
	public static final DateTimeFormatter API_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	/** The app's API date format with zone offset (PLUtil.TIMEZONE_API_DATE_PATTERN). */
	public static final DateTimeFormatter TIMEZONE_API_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

	private final JSONObject root;
	private final Map<String, byte[]> fileCache = new HashMap<String, byte[]>();
	/** Deleted message ids, keyed by district host and the user's login (or "device:" + id). */
	private final Map<String, Set<Integer>> deletedMessages = new HashMap<String, Set<Integer>>();
	/** Organizations whose anonymous alerts a device has turned on, keyed by district host and device. */
	private final Map<String, Set<Integer>> anonymousTriggers = new HashMap<String, Set<Integer>>();
	private int nextID = 900000;

	public Store(File dataFile) throws IOException, JSONException {
		root = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
	}

	public JSONObject getRoot() {
		return root;
	}

	public int newID() {
		return nextID++;
	}

	// ---------------------------------------------------------------- districts and users

	public List<JSONObject> districts() {
		return objects(root.optJSONArray("districts"));
	}

	/** The subscribed district served under this virtual host, or null. */
	public JSONObject districtForHost(String host) {
		if (host == null || host.length() == 0) {
			return null;
		}
		String h = host.toLowerCase();
		for (JSONObject d : districts()) {
			if (h.equals(d.optString("virtualHost").toLowerCase())) {
				return d;
			}
		}
		return null;
	}

	public ZoneId zone(JSONObject district) {
		return ZoneId.of(district == null ? "UTC" : district.optString("timezone", "UTC"));
	}

	public JSONObject userForToken(JSONObject district, String token) {
		if (district == null || token == null || token.length() == 0) {
			return null;
		}
		for (JSONObject u : objects(district.optJSONArray("users"))) {
			if (token.equals(u.optString("token"))) {
				return u;
			}
		}
		return null;
	}

	public JSONObject userForLogin(JSONObject district, String login) {
		if (district == null || login == null) {
			return null;
		}
		for (JSONObject u : objects(district.optJSONArray("users"))) {
			if (login.equalsIgnoreCase(u.optString("login"))) {
				return u;
			}
		}
		return null;
	}

	public JSONObject account(JSONObject district, int accountID) {
		return byInt(district.optJSONArray("accounts"), "id", accountID);
	}

	public JSONObject organization(JSONObject district, int orgID) {
		return byInt(district.optJSONArray("organizations"), "id", orgID);
	}

	/**
	 * The accounts a user may see: his own, the related ones he may view, and staff.
	 */
	public boolean canView(JSONObject district, JSONObject user, JSONObject account) {
		if (user == null || account == null) {
			return false;
		}
		int own = user.optInt("accountID");
		if (account.optInt("id") == own || "STAFF".equals(account.optString("kind"))) {
			return true;
		}
		JSONObject mine = account(district, own);
		return mine != null && relatedViewable(mine).contains(account.optInt("id"));
	}

	/** Ids of the accounts in this account's relationships that may be viewed. */
	public Set<Integer> relatedViewable(JSONObject account) {
		Set<Integer> ids = new TreeSet<Integer>();
		JSONObject rel = account.optJSONObject("relationships");
		if (rel != null) {
			for (Iterator<String> it = rel.keys(); it.hasNext();) {
				JSONArray arr = rel.optJSONArray(it.next());
				for (int i = 0; arr != null && i < arr.length(); i++) {
					JSONObject r = arr.optJSONObject(i);
					if (r != null && r.optBoolean("canViewAccount", true)) {
						ids.add(r.optInt("id"));
					}
				}
			}
		}
		return ids;
	}

	// ---------------------------------------------------------------- state

	public Set<Integer> deletedMessages(String host, String who) {
		return deletedMessages.computeIfAbsent(host + "|" + who, k -> new TreeSet<Integer>());
	}

	public Set<Integer> anonymousTriggers(String host, String device) {
		return anonymousTriggers.computeIfAbsent(host + "|" + device, k -> new TreeSet<Integer>());
	}

	// ---------------------------------------------------------------- files

	public JSONObject fileSpec(String name) {
		JSONObject files = root.optJSONObject("files");
		return files == null ? null : files.optJSONObject(name);
	}

	public byte[] fileBytes(String name) throws IOException {
		byte[] bytes = fileCache.get(name);
		if (bytes == null) {
			JSONObject spec = fileSpec(name);
			if (spec == null) {
				return null;
			}
			bytes = StaticFiles.build(name, spec);
			fileCache.put(name, bytes);
		}
		return bytes;
	}

	public String contentType(String name) {
		JSONObject spec = fileSpec(name);
		if (spec != null && spec.has("contentType")) {
			return spec.optString("contentType");
		}
		if (spec != null && spec.has("png")) {
			return "image/png";
		}
		if (spec != null && spec.has("pdf")) {
			return "application/pdf";
		}
		if (spec != null && spec.has("tone")) {
			// the type Android's MimeTypeMap knows for .wav ("audio/wav" maps to no extension)
			return "audio/x-wav";
		}
		return "application/octet-stream";
	}

	// ---------------------------------------------------------------- times

	/**
	 * Reads a time of the data file in the district's zone; null for a missing or blank value.
	 */
	public ZonedDateTime time(JSONObject district, String spec) {
		if (spec == null || spec.trim().length() == 0) {
			return null;
		}
		ZoneId zone = zone(district);
		String s = spec.trim();
		if (s.startsWith("D")) {
			String days = s.substring(1);
			String clock = null;
			int space = days.indexOf(' ');
			if (space >= 0) {
				clock = days.substring(space + 1).trim();
				days = days.substring(0, space);
			}
			int offset = days.length() == 0 ? 0 : Integer.parseInt(days.startsWith("+") ? days.substring(1) : days);
			LocalDate day = LocalDate.now(zone).plusDays(offset);
			LocalTime t = clock == null ? LocalTime.MIDNIGHT : LocalTime.parse(clock.length() == 4 ? "0" + clock : clock);
			return ZonedDateTime.of(day, t, zone);
		}
		if (s.length() == 10) {
			return LocalDate.parse(s).atStartOfDay(zone);
		}
		return LocalDateTime.parse(s.replace(' ', 'T')).atZone(zone);
	}

	public String api(ZonedDateTime t) {
		return t == null ? "" : t.format(API_FORMAT);
	}

	public String apiTz(ZonedDateTime t) {
		return t.format(TIMEZONE_API_FORMAT);
	}

	/**
	 * Reads the stream's maxTime as the app prints it (TIMEZONE_API_FORMAT).
	 */
	public ZonedDateTime parseRequestTime(JSONObject district, String s) {
		if (s == null || s.length() == 0) {
			return null;
		}
		return OffsetDateTime.parse(s, TIMEZONE_API_FORMAT).atZoneSameInstant(zone(district));
	}

	// ---------------------------------------------------------------- JSON helpers

	public static List<JSONObject> objects(JSONArray arr) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			if (o != null) {
				list.add(o);
			}
		}
		return list;
	}

	public static JSONObject byInt(JSONArray arr, String key, int value) {
		for (JSONObject o : objects(arr)) {
			if (o.optInt(key, Integer.MIN_VALUE) == value) {
				return o;
			}
		}
		return null;
	}

	public static Set<Integer> ints(JSONArray arr) {
		Set<Integer> set = new LinkedHashSet<Integer>();
		for (int i = 0; arr != null && i < arr.length(); i++) {
			set.add(arr.optInt(i));
		}
		return set;
	}

	/** "1,2, 3" to a set of ints; blanks and non-numbers are skipped. */
	public static Set<Integer> ints(String list) {
		Set<Integer> set = new LinkedHashSet<Integer>();
		if (list != null) {
			for (String part : list.split(",")) {
				String p = part.trim();
				if (p.length() > 0) {
					try {
						set.add(Integer.parseInt(p));
					} catch (NumberFormatException e) {
						// not an id
					}
				}
			}
		}
		return set;
	}

	public static JSONArray array(Iterable<?> values) {
		JSONArray arr = new JSONArray();
		for (Object v : values) {
			arr.put(v);
		}
		return arr;
	}

	/** A shallow copy of o with only the given keys (those present). */
	public static JSONObject pick(JSONObject o, String... keys) throws JSONException {
		JSONObject copy = new JSONObject();
		for (String k : keys) {
			if (o.has(k)) {
				copy.put(k, o.get(k));
			}
		}
		return copy;
	}

	public static String stripTags(String html) {
		return html == null ? "" : html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&amp;", "&").trim();
	}
}
