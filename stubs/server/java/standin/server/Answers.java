/*
 * Stand-in (not the product's server): every answer the app's Api asks for, built from the data file
 * (through Store) and from the request: its district (virtual host), user (auth token), query text,
 * location, page time and tiebreakers, and what it follows.
 */
package standin.server;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public method builds one JSON answer in the shape the app reads, from the district object
 * and account objects it is given and from what the store holds. The class keeps no state of its
 * own beyond the store. Most methods only read, but changePassword, updateDeliveryAddress,
 * deleteMessage and anonymousTriggers change stored objects or store sets, so the same Answers
 * must be used with the same Store for those changes to show in later answers.
 */
public class Answers {

	/**
	 * Every lookup, time conversion, file read, id and per-device or per-user set used below goes
	 * through this one store.
	 */
	private final Store store;

	public Answers(Store store) {
		this.store = store;
	}

	// ================================================================ files

	public String fileUrl(String base, String name) {
		// A null or empty file name gives "" instead of a link, so the app gets an empty string
		// for a missing picture. Otherwise base "B" and name "a.png" give "B/static/a.png".
		return (name == null || name.length() == 0) ? "" : base + "/static/" + name;
	}

	// ================================================================ version, district, schools

	public JSONObject version(JSONObject district, String platform, int build) throws JSONException {
		// With no "versions" object at the root, or none for the platform, the minimum stays 0, so
		// no build is reported as deprecated.
		JSONObject versions = store.getRoot().optJSONObject("versions");
		// A null platform is looked up as "android".
		JSONObject forPlatform = versions == null ? null : versions.optJSONObject(platform == null ? "android" : platform);
		int minimum = forPlatform == null ? 0 : forPlatform.optInt("minimumBuild", 0);
		// A district's own minimumBuild replaces the root value even when it is lower. Example:
		// root android minimum 40, district 30, build 35 gives minimum 30, so "deprecated" is
		// false.
		if (district.has("minimumBuild")) {
			minimum = district.optInt("minimumBuild");
		}
		return new JSONObject().put("deprecated", build < minimum);
	}

	public JSONObject anonymousInfo(JSONObject district) throws JSONException {
		// The stored anonymousInfo is copied by parsing its text into a new object, so putting
		// orgName below leaves the district's own object unchanged. A missing anonymousInfo starts
		// from an empty object.
		JSONObject info = new JSONObject(district.optJSONObject("anonymousInfo") == null ? "{}" : district.optJSONObject("anonymousInfo").toString());
		info.put("orgName", district.optString("name"));
		return info;
	}

	/**
	 * Builds one search row for a district. Children are added only when the district has
	 * searchChildren set.
	 */
	private JSONObject schoolRow(JSONObject district) throws JSONException {
		JSONObject row = new JSONObject();
		row.put("name", district.optString("name"));
		row.put("city", district.optString("city"));
		row.put("state", district.optString("state"));
		row.put("virtualHost", district.optString("virtualHost"));
		if (district.optBoolean("searchChildren")) {
			JSONArray children = new JSONArray();
			for (JSONObject org : Store.objects(district.optJSONArray("organizations"))) {
				if ("SCHOOL".equals(org.optString("type"))) {
					JSONObject child = new JSONObject();
					child.put("name", org.optString("name"));
					// A school with no city, state or virtualHost of its own takes the district's
					// value for that key.
					child.put("city", org.optString("city", district.optString("city")));
					child.put("state", org.optString("state", district.optString("state")));
					child.put("virtualHost", org.optString("virtualHost", district.optString("virtualHost")));
					children.put(child);
				}
			}
			row.put("children", children);
		}
		return row;
	}

	public JSONArray schoolsByText(String query) throws JSONException {
		// The query is trimmed and lowercased once, so matching below ignores case and surrounding
		// spaces. A null or blank query matches nothing and the answer is an empty array.
		String q = query == null ? "" : query.trim().toLowerCase();
		List<JSONObject> matches = new ArrayList<JSONObject>();
		if (q.length() > 0) {
			for (JSONObject d : store.districts()) {
				boolean match = d.optString("name").toLowerCase().contains(q) || d.optString("city").toLowerCase().contains(q);
				for (JSONObject org : Store.objects(d.optJSONArray("organizations"))) {
					// A school's name counts only when its district has searchChildren. In that
					// case a district matches through any one SCHOOL whose name holds the query,
					// even when its own name and city do not.
					if (d.optBoolean("searchChildren") && "SCHOOL".equals(org.optString("type")) && org.optString("name").toLowerCase().contains(q)) {
						match = true;
					}
				}
				if (match) {
					matches.add(d);
				}
			}
		}
		// Matches are ordered by district name, ignoring case, before the row limit is applied, so
		// the cut keeps the alphabetically first districts.
		Collections.sort(matches, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return a.optString("name").compareToIgnoreCase(b.optString("name"));
			}
		});
		return limitedRows(matches);
	}

	public JSONArray schoolsNear(final double latitude, final double longitude) throws JSONException {
		// The search radius comes from the root's nearbyKilometers and is 80 km when that is
		// absent.
		double radius = store.getRoot().optDouble("nearbyKilometers", 80);
		List<JSONObject> near = new ArrayList<JSONObject>();
		for (JSONObject d : store.districts()) {
			// Districts without a latitude are skipped. A district with a latitude but no
			// longitude gets NaN from optDouble, so the distance is NaN and the <= test fails,
			// which skips it too.
			if (d.has("latitude") && kilometers(latitude, longitude, d.optDouble("latitude"), d.optDouble("longitude")) <= radius) {
				near.add(d);
			}
		}
		// Nearest district first. Distances are recomputed on each comparison rather than cached.
		Collections.sort(near, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(kilometers(latitude, longitude, a.optDouble("latitude"), a.optDouble("longitude")),
						kilometers(latitude, longitude, b.optDouble("latitude"), b.optDouble("longitude")));
			}
		});
		return limitedRows(near);
	}

	private JSONArray limitedRows(List<JSONObject> districts) throws JSONException {
		// Up to searchLimit rows are written, 20 when the root gives none. Example: 25 districts
		// and a limit of 20 give 20 rows plus one {"moreRow": true}. Exactly 20 districts give 20
		// rows and no marker.
		int limit = store.getRoot().optInt("searchLimit", 20);
		JSONArray rows = new JSONArray();
		for (int i = 0; i < districts.size() && i < limit; i++) {
			rows.put(schoolRow(districts.get(i)));
		}
		if (districts.size() > limit) {
			JSONObject more = new JSONObject();
			more.put("moreRow", true);
			rows.put(more);
		}
		return rows;
	}

	/**
	 * Great-circle distance by the haversine formula on a sphere of radius 6371 km. Example: two
	 * points one degree of latitude apart on the same meridian give about 111.2 km.
	 */
	static double kilometers(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ================================================================ users

	public JSONObject user(JSONObject user, boolean withToken) throws JSONException {
		// Only these keys are sent back. The password and any other stored keys stay out of the
		// answer.
		JSONObject answer = new JSONObject();
		answer.put("accountID", user.optInt("accountID"));
		answer.put("roleTypes", user.optString("roleTypes"));
		if (user.optJSONObject("permissions") != null) {
			answer.put("permissions", user.optJSONObject("permissions"));
		}
		// The token is included only when the caller asks for it.
		if (withToken) {
			answer.put("token", user.optString("token"));
		}
		return answer;
	}

	public JSONObject changePassword(JSONObject user, String current, String updated) throws JSONException {
		// The current password must equal the stored one exactly. A user with no stored password
		// has "" from optString, so an empty current password matches.
		if (!user.optString("password").equals(current)) {
			// On a mismatch nothing is changed, and the answer carries an "error" array holding
			// one {msg} object.
			return new JSONObject().put("error", new JSONArray().put(new JSONObject().put("msg", "The current password is incorrect.")));
		}
		// The new password is written straight into the stored user object, so it applies to later
		// requests.
		user.put("password", updated);
		return new JSONObject().put("success", true);
	}

	// ================================================================ organizations

	/** The latest status (time not in the future) naming this organization, or null. */
	private JSONObject currentStatus(JSONObject district, int orgID) {
		JSONObject best = null;
		ZonedDateTime bestTime = null;
		// "Now" is taken in the district's zone, so a status time later than the present moment is
		// not current yet.
		ZonedDateTime now = ZonedDateTime.now(store.zone(district));
		for (JSONObject s : Store.objects(district.optJSONArray("orgStatuses"))) {
			ZonedDateTime t = store.time(district, s.optString("time"));
			// Because isAfter is strict, when two statuses share the latest time, the one earlier
			// in the array is kept.
			if (Store.ints(s.optJSONArray("orgIDs")).contains(orgID) && !t.isAfter(now) && (bestTime == null || t.isAfter(bestTime))) {
				best = s;
				bestTime = t;
			}
		}
		return best;
	}

	public JSONObject organization(JSONObject district, JSONObject org, String base) throws JSONException {
		JSONObject o = Store.pick(org, "id", "name", "type", "addressLine1", "addressLine2", "city", "state", "postCode");
		o.put("thumbnail", fileUrl(base, org.optString("thumbnail")));
		// Status fields are empty strings when the organization has no current status, so the app
		// always gets all three keys.
		JSONObject status = currentStatus(district, org.optInt("id"));
		o.put("statusName", status == null ? "" : status.optString("name"));
		o.put("statusDescription", status == null ? "" : status.optString("description"));
		o.put("statusStartTime", status == null ? "" : store.api(store.time(district, status.optString("time"))));
		return o;
	}

	public JSONArray organizations(JSONObject district, String base) throws JSONException {
		JSONArray arr = new JSONArray();
		for (JSONObject org : Store.objects(district.optJSONArray("organizations"))) {
			arr.put(organization(district, org, base));
		}
		return arr;
	}

	/** The ids of the organizations that have one of these sources, ascending, once each. */
	private static JSONArray orgIDsOf(JSONArray sources, Predicate<JSONObject> which) {
		// The TreeSet drops repeated ids and orders them ascending. Example: sources with orgIDs
		// 5, 2, 5 give [2, 5]. A source with no orgID adds 0.
		Set<Integer> ids = new TreeSet<Integer>();
		for (JSONObject s : Store.objects(sources)) {
			if (which.test(s)) {
				ids.add(s.optInt("orgID"));
			}
		}
		return Store.array(ids);
	}

	public JSONArray organizationsWithFeeds(JSONObject district, int mashID) {
		// Only feeds whose mashID equals the requested one are counted.
		return orgIDsOf(district.optJSONArray("feeds"), f -> f.optInt("mashID") == mashID);
	}

	/** The organizations with a native calendar of the category (null meaning "DEFAULT"). */
	public JSONArray organizationsWithCalendars(JSONObject district, String category) {
		// A calendar without a category is read as "DEFAULT", so a null category request matches
		// such calendars. Only calendars of type "NATIVE" count.
		String wanted = category == null ? "DEFAULT" : category;
		return orgIDsOf(district.optJSONArray("calendars"),
				c -> "NATIVE".equals(c.optString("calendarType")) && c.optString("category", "DEFAULT").equals(wanted));
	}

	public JSONObject organizationsWithMediaSources(JSONObject district) throws JSONException {
		// Every media source counts, so this is the set of organizations with at least one media
		// source.
		return new JSONObject().put("organizationIDs", orgIDsOf(district.optJSONArray("mediaSources"), m -> true));
	}

	public JSONObject feed(JSONObject f) throws JSONException {
		JSONObject o = Store.pick(f, "feedID", "name", "url", "mashID", "type");
		// The data's orgID key is renamed organizationID for the app. calendar and mediaSource do
		// the same.
		o.put("organizationID", f.optInt("orgID"));
		return o;
	}

	public JSONObject calendar(JSONObject c) throws JSONException {
		JSONObject o = Store.pick(c, "calendarID", "name", "calendarType", "url", "surveyName", "surveyUrl");
		// A missing category is sent as "DEFAULT", the same default that
		// organizationsWithCalendars filters by.
		o.put("category", c.optString("category", "DEFAULT"));
		o.put("organizationID", c.optInt("orgID"));
		return o;
	}

	public JSONObject mediaSource(JSONObject m) throws JSONException {
		JSONObject o = Store.pick(m, "id", "name", "type");
		o.put("organizationID", m.optInt("orgID"));
		return o;
	}

	/**
	 * kind names both the district array to read and the builder to use. Any kind other than
	 * "feeds" or "calendars" is built as a media source.
	 */
	public JSONArray organizationSources(JSONObject district, int orgID, String kind) throws JSONException {
		JSONArray arr = new JSONArray();
		for (JSONObject s : Store.objects(district.optJSONArray(kind))) {
			if (s.optInt("orgID") == orgID) {
				if ("feeds".equals(kind)) {
					arr.put(feed(s));
				} else if ("calendars".equals(kind)) {
					arr.put(calendar(s));
				} else {
					arr.put(mediaSource(s));
				}
			}
		}
		return arr;
	}

	// ================================================================ accounts

	private JSONObject externalApp(JSONObject app) throws JSONException {
		return Store.pick(app, "externalAppID", "name", "mobileUrl", "androidIntent", "androidStoreUrl");
	}

	private JSONObject deliveryAddress(JSONObject a) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", a.optInt("id"));
		o.put("location", a.optString("location"));
		// enable defaults to true. With no permissions stored, the address may be both enabled and
		// removed.
		o.put("enable", a.optBoolean("enable", true));
		JSONObject permissions = a.optJSONObject("permissions");
		o.put("permissions", permissions == null ? new JSONObject().put("enable", true).put("remove", true) : permissions);
		String kind = a.optString("kind");
		// The stored kind decides which fields go out. Any kind other than "phone" or "email" is
		// treated as a postal address.
		if ("phone".equals(kind)) {
			o.put("phoneNumber", a.optString("phoneNumber"));
		} else if ("email".equals(kind)) {
			o.put("emailAddress", a.optString("emailAddress"));
		} else {
			o.put("addressLine1", a.optString("addressLine1"));
			o.put("addressLine2", a.optString("addressLine2"));
			o.put("city", a.optString("city"));
			o.put("state", a.optString("state"));
			o.put("postCode", a.optString("postCode"));
			// The one-line address skips an empty second line. Example: "1 Main St", "", "Town",
			// "ST", "12345" gives "1 Main St, Town, ST 12345", and a second line "Apt 2" gives "1
			// Main St, Apt 2, Town, ST 12345".
			String full = a.optString("addressLine1");
			if (a.optString("addressLine2").length() > 0) {
				full += ", " + a.optString("addressLine2");
			}
			full += ", " + a.optString("city") + ", " + a.optString("state") + " " + a.optString("postCode");
			o.put("address", full);
			// Coordinates are sent as strings, "" when absent.
			o.put("latitude", a.optString("latitude"));
			o.put("longitude", a.optString("longitude"));
		}
		return o;
	}

	public JSONObject account(JSONObject district, JSONObject a, String base) throws JSONException {
		JSONObject o = Store.pick(a, "id", "name", "title", "gradeLevel", "studentIDs", "canEditProfilePicture", "canConfigureAlerts",
				"canViewAttendance", "canViewAssignments", "canViewClasses", "missingAssignmentsEnabled", "busRoutes",
				"directoryLinkedIn", "directoryTwitter", "bio");
		// When pick gives no studentIDs, an empty array is put, so the key is always present.
		if (!o.has("studentIDs")) {
			o.put("studentIDs", new JSONArray());
		}
		o.put("profilePicURL", fileUrl(base, a.optString("picture")));
		o.put("directoryPhone", a.optString("phone"));
		o.put("directoryEmail", a.optString("email"));

		JSONArray orgs = new JSONArray();
		// Organization ids that do not resolve in the district are left out, not sent empty.
		for (int orgID : Store.ints(a.optJSONArray("organizations"))) {
			JSONObject org = store.organization(district, orgID);
			if (org != null) {
				orgs.put(Store.pick(org, "id", "name", "phoneNumber", "emailAddress"));
			}
		}
		o.put("organizations", orgs);
		// The district's valid location lists are sent with every account.
		o.put("validPhoneNumberLocations", district.optJSONArray("validPhoneNumberLocations"));
		o.put("validEmailAddressLocations", district.optJSONArray("validEmailAddressLocations"));
		o.put("validAddressLocations", district.optJSONArray("validAddressLocations"));

		JSONObject cafeteria = new JSONObject();
		for (JSONObject c : Store.objects(a.optJSONArray("cafeteria"))) {
			JSONObject info = Store.pick(c, "url", "balance");
			if (c.has("app")) {
				info.put("app", externalApp(c.getJSONObject("app")));
			}
			// Cafeteria and library details are keyed by organization id as text. A second entry
			// for the same orgID replaces the first.
			cafeteria.put(String.valueOf(c.optInt("orgID")), info);
		}
		o.put("cafeteriaInfo", cafeteria);
		JSONObject library = new JSONObject();
		for (JSONObject l : Store.objects(a.optJSONArray("library"))) {
			JSONObject info = Store.pick(l, "url", "balance");
			if (l.has("app")) {
				info.put("app", externalApp(l.getJSONObject("app")));
			}
			// bookCount is the number of books listed for that library, 0 when there is no list.
			info.put("bookCount", l.optJSONArray("books") == null ? 0 : l.optJSONArray("books").length());
			library.put(String.valueOf(l.optInt("orgID")), info);
		}
		o.put("libraryInfo", library);

		// Only staff accounts get sections, calendars and upcoming events. Empty sections and
		// events are left out, but the calendars object is always put.
		if ("STAFF".equals(a.optString("kind"))) {
			putUnlessEmpty(o, "sections", staffSections(a));
			o.put("calendars", staffCalendars(district, a));
			putUnlessEmpty(o, "calendarEvents", staffEvents(district, a, base));
		}

		JSONObject groups = new JSONObject();
		JSONArray phones = new JSONArray();
		JSONArray emails = new JSONArray();
		JSONArray addresses = new JSONArray();
		for (JSONObject d : Store.objects(a.optJSONArray("deliveryAddresses"))) {
			// Addresses are split into three groups by kind under fixed display names. Any kind
			// other than phone or email goes to "Addresses", the same rule deliveryAddress uses.
			String kind = d.optString("kind");
			("phone".equals(kind) ? phones : "email".equals(kind) ? emails : addresses).put(deliveryAddress(d));
		}
		groups.put("Phone numbers", phones);
		groups.put("Email addresses", emails);
		groups.put("Addresses", addresses);
		o.put("deliveryAddresses", groups);

		JSONObject relationships = new JSONObject();
		JSONObject rel = a.optJSONObject("relationships");
		if (rel != null) {
			// Each relationship type in the data becomes a key holding the related people. Ids
			// that do not resolve to an account are dropped, so a type can map to an empty array.
			for (Iterator<String> it = rel.keys(); it.hasNext();) {
				String type = it.next();
				JSONArray people = new JSONArray();
				for (JSONObject r : Store.objects(rel.optJSONArray(type))) {
					JSONObject relative = store.account(district, r.optInt("id"));
					if (relative != null) {
						JSONObject p = new JSONObject();
						p.put("id", relative.optInt("id"));
						p.put("name", relative.optString("name"));
						p.put("thumbnail", fileUrl(base, relative.optString("picture")));
						// canViewAccount defaults to true when the relationship entry does not set
						// it.
						p.put("canViewAccount", r.optBoolean("canViewAccount", true));
						people.put(p);
					}
				}
				relationships.put(type, people);
			}
		}
		o.put("relationships", relationships);
		return o;
	}

	/** The first id in the account's organizations, or 0. */
	private static int firstOrgID(JSONObject account) {
		Set<Integer> orgIDs = Store.ints(account.optJSONArray("organizations"));
		// "First" is the first element in the iteration order of the set Store.ints gives. An
		// account with no organizations gives 0.
		return orgIDs.isEmpty() ? 0 : orgIDs.iterator().next();
	}

	private JSONObject classFor(JSONObject account, int classID, int termID) {
		for (JSONObject c : Store.objects(account.optJSONArray("classes"))) {
			// A termID of 0 matches any term, so the first class in the array with that classID is
			// returned.
			if (c.optInt("classID") == classID && (termID == 0 || c.optInt("termID") == termID)) {
				return c;
			}
		}
		return null;
	}

	/** A class as the app shows it: the teacher from the staff accounts, score and percent from the graded assignments. */
	public JSONObject classInfo(JSONObject district, JSONObject account, JSONObject c) throws JSONException {
		// Teacher name and email always come from the staff account named by teacherAccountID, as
		// "" when there is none.
		JSONObject o = Store.pick(c, "classID", "termID", "courseName", "teacherAccountID", "room", "grade", "url", "masteryLevelGrades");
		putTeacher(o, district, c);
		double earned = 0;
		double possible = 0;
		for (JSONObject as : Store.objects(account.optJSONArray("assignments"))) {
			// Only graded assignments of the same class and term count. An assignment with no
			// score adds nothing to earned or to possible.
			if (as.optInt("classID") == c.optInt("classID") && as.optInt("termID") == c.optInt("termID") && as.has("score")) {
				earned += as.optDouble("score");
				possible += as.optDouble("possible");
			}
		}
		// Example: scores 8/10 and 15/20 give 23/30, and round(76.67) gives "77%". With grade "B",
		// gradeDisplay is "B (77%)". Without a grade it is just "77%".
		if (possible > 0) {
			String percent = Math.round(100 * earned / possible) + "%";
			o.put("score", trim(earned) + "/" + trim(possible));
			o.put("percent", percent);
			o.put("gradeDisplay", c.optString("grade").length() > 0 ? c.optString("grade") + " (" + percent + ")" : percent);
		} else {
			o.put("gradeDisplay", c.optString("grade"));
		}
		ZonedDateTime updated = store.time(district, c.optString("gradeLastUpdated"));
		// gradeLastUpdated is sent only when store.time gives a time for it.
		if (updated != null) {
			o.put("gradeLastUpdated", store.api(updated));
		}
		return o;
	}

	/** The class's teacher, from the staff accounts: teacherName and teacherContactEmail. */
	private void putTeacher(JSONObject o, JSONObject district, JSONObject c) throws JSONException {
		JSONObject teacher = store.account(district, c.optInt("teacherAccountID"));
		o.put("teacherName", teacher == null ? "" : teacher.optString("name"));
		o.put("teacherContactEmail", teacher == null ? "" : teacher.optString("email"));
	}

	private static String trim(double d) {
		// Whole numbers print without a fraction: 23.0 gives "23", 7.5 gives "7.5".
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	public JSONObject classes(JSONObject district, JSONObject account) throws JSONException {
		JSONArray terms = new JSONArray();
		JSONObject byTerm = new JSONObject();
		for (JSONObject t : Store.objects(account.optJSONArray("terms"))) {
			JSONObject term = new JSONObject();
			term.put("id", t.optInt("id"));
			term.put("name", t.optString("name"));
			if (t.has("startDate")) {
				term.put("startDate", store.api(store.time(district, t.optString("startDate"))));
			}
			if (t.has("endDate")) {
				term.put("endDate", store.api(store.time(district, t.optString("endDate"))));
			}
			terms.put(term);
			// Each term gets an empty array up front, so a term with no classes still appears. A
			// class whose termID is not among the account's terms is left out.
			byTerm.put(String.valueOf(t.optInt("id")), new JSONArray());
		}
		for (JSONObject c : Store.objects(account.optJSONArray("classes"))) {
			String key = String.valueOf(c.optInt("termID"));
			if (byTerm.optJSONArray(key) != null) {
				byTerm.getJSONArray(key).put(classInfo(district, account, c));
			}
		}
		return new JSONObject().put("terms", terms).put("classes", byTerm);
	}

	public JSONObject oneClass(JSONObject district, JSONObject account, int classID, int termID) throws JSONException {
		JSONObject c = classFor(account, classID, termID);
		// An unknown class is answered with {"RecordNotFound": true} instead of an error.
		if (c == null) {
			return new JSONObject().put("RecordNotFound", true);
		}
		return classInfo(district, account, c);
	}

	public JSONObject assignment(JSONObject district, JSONObject account, JSONObject as) throws JSONException {
		JSONObject o = Store.pick(as, "id", "classID", "termID", "description", "type", "possible", "weight", "comments", "notes", "url", "grade");
		// The score is sent as "score/possible" only for graded assignments.
		if (as.has("score")) {
			o.put("score", trim(as.optDouble("score")) + "/" + trim(as.optDouble("possible")));
		}
		o.put("assignedDate", store.api(store.time(district, as.optString("assignedDate"))));
		o.put("dueDate", store.api(store.time(district, as.optString("dueDate"))));
		JSONObject c = classFor(account, as.optInt("classID"), as.optInt("termID"));
		// Course name, teacher and masteryLevelGrades are added only when the assignment's class
		// is found on the account.
		if (c != null) {
			o.put("courseName", c.optString("courseName"));
			putTeacher(o, district, c);
			o.put("masteryLevelGrades", c.optBoolean("masteryLevelGrades"));
		}
		return o;
	}

	private boolean isUpcoming(JSONObject district, JSONObject as) {
		// An assignment counts as upcoming when its due date is today or later in the district's
		// zone, so one due earlier today still counts.
		LocalDate today = LocalDate.now(store.zone(district));
		return !store.time(district, as.optString("dueDate")).toLocalDate().isBefore(today);
	}

	public JSONObject assignments(JSONObject district, JSONObject account, boolean upcoming, boolean missing, int classID, int termID)
			throws JSONException {
		List<JSONObject> all = new ArrayList<JSONObject>(Store.objects(account.optJSONArray("assignments")));
		final JSONObject d = district;
		// Assignments are sorted by due time, earliest first. Both answer shapes below keep this
		// order within each list.
		Collections.sort(all, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return store.time(d, a.optString("dueDate")).compareTo(store.time(d, b.optString("dueDate")));
			}
		});
		// In upcoming or missing mode the classID and termID arguments are ignored, and
		// assignments of every class are grouped by due day. When both flags are set, an
		// assignment qualifies under either, and the day order is reversed.
		if (upcoming || missing) {
			Map<String, JSONArray> byDay = new TreeMap<String, JSONArray>();
			for (JSONObject as : all) {
				if ((upcoming && isUpcoming(district, as)) || (missing && as.optBoolean("missing"))) {
					// The day key is the start of the due date in the district's zone, written by
					// store.api. Two assignments due on the same day share a key.
					String day = store.api(store.time(district, as.optString("dueDate")).toLocalDate().atStartOfDay(store.zone(district)));
					byDay.computeIfAbsent(day, k -> new JSONArray()).put(assignment(district, account, as));
				}
			}
			// The TreeMap orders the day keys by their text. For missing assignments the order is
			// reversed, and "order" gives the app the key order because the JSON object does not
			// keep one.
			List<String> order = new ArrayList<String>(byDay.keySet());
			if (missing) {
				Collections.reverse(order);
			}
			JSONObject days = new JSONObject();
			for (String day : order) {
				days.put(day, byDay.get(day));
			}
			return new JSONObject().put("order", Store.array(order)).put("assignments", days);
		}
		JSONArray allArr = new JSONArray();
		JSONArray upcomingArr = new JSONArray();
		JSONArray missingArr = new JSONArray();
		for (JSONObject as : all) {
			// In the default mode only one class is listed, with termID 0 meaning any term. The
			// same built object can appear in all, upcoming and missing.
			if (as.optInt("classID") == classID && (termID == 0 || as.optInt("termID") == termID)) {
				JSONObject o = assignment(district, account, as);
				allArr.put(o);
				if (isUpcoming(district, as)) {
					upcomingArr.put(o);
				}
				if (as.optBoolean("missing")) {
					missingArr.put(o);
				}
			}
		}
		return new JSONObject().put("all", allArr).put("upcoming", upcomingArr).put("missing", missingArr);
	}

	public JSONObject attendance(JSONObject district, JSONObject account, int classID, int termID) throws JSONException {
		JSONObject codes = district.optJSONObject("attendanceCodes");
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		Map<String, JSONArray> byDay = new TreeMap<String, JSONArray>(Collections.reverseOrder());
		for (JSONObject r : Store.objects(account.optJSONArray("attendance"))) {
			// A classID or termID of 0 means no filter on that field.
			if ((classID == 0 || r.optInt("classID") == classID) && (termID == 0 || r.optInt("termID") == termID)) {
				String code = r.optString("code");
				// Counts per code are kept in a TreeMap, so the summary lists codes in ascending
				// text order. Example: codes A, T, A give A with count 2, then T with count 1.
				counts.put(code, counts.containsKey(code) ? counts.get(code) + 1 : 1);
				ZonedDateTime day = store.time(district, r.optString("date"));
				String key = store.api(day);
				JSONObject c = classFor(account, r.optInt("classID"), r.optInt("termID"));
				JSONObject entry = new JSONObject();
				entry.put("date", key);
				// A code missing from the district's attendanceCodes is shown as the code itself.
				entry.put("description", codes == null ? code : codes.optString(code, code));
				entry.put("courseName", c == null ? "" : c.optString("courseName"));
				// Entries are grouped by the text of their date key. The reverse-ordered map puts
				// the highest key first, and each element of details is that day's array.
				byDay.computeIfAbsent(key, k -> new JSONArray()).put(entry);
			}
		}
		JSONArray summary = new JSONArray();
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			JSONObject s = new JSONObject();
			s.put("description", codes == null ? e.getKey() : codes.optString(e.getKey(), e.getKey()));
			s.put("code", e.getKey());
			s.put("count", e.getValue());
			summary.put(s);
		}
		JSONArray details = new JSONArray();
		for (JSONArray day : byDay.values()) {
			details.put(day);
		}
		return new JSONObject().put("summary", summary).put("details", details);
	}

	/**
	 * Adds or replaces one of the account's delivery addresses from the app's DeliveryAddress JSON.
	 * A value the district would not deliver to is refused with "errors".
	 */
	public JSONObject updateDeliveryAddress(JSONObject district, JSONObject account, JSONObject posted) throws JSONException {
		List<String> errors = new ArrayList<String>();
		// The kind comes from which field was posted: phoneNumber wins over emailAddress, and a
		// post with neither is an address.
		String kind = posted.has("phoneNumber") ? "phone" : posted.has("emailAddress") ? "email" : "address";
		if ("phone".equals(kind)) {
			// Only digits count. Example: "(555) 123-4567" has 10 digits and passes, while "123"
			// has 3 and is refused. Over 15 digits is refused too.
			String digits = posted.optString("phoneNumber").replaceAll("[^0-9]", "");
			if (digits.length() < 7 || digits.length() > 15) {
				errors.add("\"" + posted.optString("phoneNumber") + "\" is not a valid phone number.");
			}
		} else if ("email".equals(kind)) {
			if (!posted.optString("emailAddress").trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				errors.add("\"" + posted.optString("emailAddress") + "\" is not a valid email address.");
			}
		} else {
			if (posted.optString("addressLine1").trim().length() == 0) {
				errors.add("The street address is required.");
			}
			if (posted.optString("city").trim().length() == 0) {
				errors.add("The city is required.");
			}
		}
		// When any check fails, the errors are returned and the account is not changed.
		if (!errors.isEmpty()) {
			return new JSONObject().put("errors", Store.array(errors));
		}

		JSONArray list = account.optJSONArray("deliveryAddresses");
		// An account with no delivery address list gets a new one stored on it before the first
		// address is added.
		if (list == null) {
			list = new JSONArray();
			account.put("deliveryAddresses", list);
		}
		int id = posted.optInt("id", 0);
		// An id of 0, or one not found in the list, creates a new entry with a fresh store id
		// rather than the posted id.
		JSONObject stored = id == 0 ? null : Store.byInt(list, "id", id);
		if (stored == null) {
			stored = new JSONObject();
			stored.put("id", store.newID());
			list.put(stored);
		}
		// Kind, location and enable are always overwritten. Permissions and the field keys below
		// are set only when posted, so keys the post omits keep their stored values.
		stored.put("kind", kind);
		stored.put("location", posted.optString("location"));
		stored.put("enable", posted.optBoolean("enable", true));
		if (posted.optJSONObject("permissions") != null) {
			stored.put("permissions", posted.getJSONObject("permissions"));
		}
		for (String key : new String[] {"phoneNumber", "emailAddress", "addressLine1", "addressLine2", "city", "state", "postCode",
				"latitude", "longitude"}) {
			if (posted.has(key)) {
				stored.put(key, posted.get(key));
			}
		}
		// The answer gives the id of the entry that was added or replaced.
		return new JSONObject().put("deliveryAddressID", stored.optInt("id"));
	}

	public JSONObject library(JSONObject account, int orgID, String base) throws JSONException {
		JSONArray books = new JSONArray();
		for (JSONObject l : Store.objects(account.optJSONArray("library"))) {
			// An orgID of 0 lists books from every library of the account.
			if (orgID == 0 || l.optInt("orgID") == orgID) {
				for (JSONObject b : Store.objects(l.optJSONArray("books"))) {
					JSONObject o = Store.pick(b, "id", "title", "author", "dueDate", "checkOutDate", "isbn", "catalogNumber", "replacementCost",
							"amazonLink");
					// The stored cover file name is sent as a URL under the key
					// amazonLargeImageUrl.
					o.put("amazonLargeImageUrl", fileUrl(base, b.optString("cover")));
					books.put(o);
				}
			}
		}
		return new JSONObject().put("books", books);
	}

	// ================================================================ directories and staff

	/** The staff accounts of the organization whose role is one of roles. */
	private List<JSONObject> staffIn(JSONObject district, int orgID, Set<Integer> roles) {
		List<JSONObject> staff = new ArrayList<JSONObject>();
		for (JSONObject a : Store.objects(district.optJSONArray("accounts"))) {
			// An account must be STAFF, belong to that organization by its orgID, and have a
			// roleID in the given set.
			if ("STAFF".equals(a.optString("kind")) && a.optInt("orgID") == orgID && roles.contains(a.optInt("roleID"))) {
				staff.add(a);
			}
		}
		return staff;
	}

	private JSONObject staffRow(JSONObject a, String base) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("accountID", a.optInt("id"));
		o.put("name", a.optString("name"));
		// sortName falls back to the name when absent, the same key accountsSearch sorts by.
		o.put("sortName", a.optString("sortName", a.optString("name")));
		o.put("title", a.optString("title"));
		o.put("thumbnail", fileUrl(base, a.optString("picture")));
		return o;
	}

	public JSONObject directory(JSONObject district, JSONObject dir, String base) throws JSONException {
		JSONObject o = Store.pick(dir, "id", "name", "type", "orgGroups");
		JSONArray roleGroups = new JSONArray();
		for (JSONObject g : Store.objects(dir.optJSONArray("roleGroups"))) {
			roleGroups.put(Store.pick(g, "name", "roleIDs"));
		}
		o.put("roleGroups", roleGroups);
		o.put("orgIDs", dir.optJSONArray("orgIDs"));
		JSONObject orgDetails = new JSONObject();
		// For each organization, roleGroupHasAccounts is an array parallel to roleGroups: entry i
		// is true when the organization has staff in group i's roles.
		for (int orgID : Store.ints(dir.optJSONArray("orgIDs"))) {
			JSONArray has = new JSONArray();
			for (JSONObject g : Store.objects(dir.optJSONArray("roleGroups"))) {
				// Here the roleIDs are read as text and passed to Store.ints.
				has.put(!staffIn(district, orgID, Store.ints(g.optString("roleIDs"))).isEmpty());
			}
			orgDetails.put(String.valueOf(orgID), new JSONObject().put("roleGroupHasAccounts", has));
		}
		o.put("orgDetails", orgDetails);
		JSONObject vips = new JSONObject();
		JSONObject vipDetails = new JSONObject();
		JSONObject given = dir.optJSONObject("vips");
		if (given != null) {
			for (Iterator<String> it = given.keys(); it.hasNext();) {
				String orgID = it.next();
				JSONArray keys = new JSONArray();
				// VIP ids that do not resolve are dropped. vips lists the ids as text per
				// organization, and vipDetails holds one detail per account, shared when an
				// account appears under several organizations.
				for (int accountID : Store.ints(given.optJSONArray(orgID))) {
					JSONObject a = store.account(district, accountID);
					if (a != null) {
						keys.put(String.valueOf(accountID));
						JSONObject detail = staffRow(a, base);
						detail.put("phone", a.optString("phone"));
						detail.put("email", a.optString("email"));
						vipDetails.put(String.valueOf(accountID), detail);
					}
				}
				vips.put(orgID, keys);
			}
		}
		o.put("vips", vips);
		o.put("vipDetails", vipDetails);
		return o;
	}

	public JSONObject accountsSearch(JSONObject district, int orgID, String roleIDs, String base) throws JSONException {
		List<JSONObject> found = staffIn(district, orgID, Store.ints(roleIDs));
		// Results are sorted by sortName, or by name when there is none, ignoring case.
		Collections.sort(found, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return a.optString("sortName", a.optString("name")).compareToIgnoreCase(b.optString("sortName", b.optString("name")));
			}
		});
		JSONArray accounts = new JSONArray();
		for (JSONObject a : found) {
			accounts.put(staffRow(a, base));
		}
		return new JSONObject().put("accounts", accounts);
	}

	/**
	 * Accounts of the category ("STAFF", "STUDENT", ...; blank for any) whose name holds the query,
	 * grouped under their organization's name. Non-staff accounts are searched only for a signed-in user.
	 */
	public JSONObject directorySearch(JSONObject district, JSONObject user, String category, String query, boolean groupByOrganization,
			String base) throws JSONException {
		// A null or blank query matches no account, and the answer is then just
		// {"organizationNames": []}.
		String q = query == null ? "" : query.trim().toLowerCase();
		// Group names are compared ignoring case, so names differing only in case fall into one
		// group and are listed in case-insensitive order.
		Map<String, JSONArray> groups = new TreeMap<String, JSONArray>(String.CASE_INSENSITIVE_ORDER);
		for (JSONObject a : Store.objects(district.optJSONArray("accounts"))) {
			String kind = a.optString("kind");
			boolean categoryMatches = category == null || category.length() == 0 || category.equalsIgnoreCase(kind);
			// Staff accounts are always searchable. Any other account appears only when
			// store.canView allows it for this user.
			boolean allowed = "STAFF".equals(kind) || store.canView(district, user, a);
			if (categoryMatches && allowed && q.length() > 0 && a.optString("name").toLowerCase().contains(q)) {
				// An account's own orgID is used when present, otherwise its first listed
				// organization. When that does not resolve, the district's name stands in as the
				// organization name.
				JSONObject org = store.organization(district, a.has("orgID") ? a.optInt("orgID") : firstOrgID(a));
				String orgName = org == null ? district.optString("name") : org.optString("name");
				// Without grouping, every row goes into one group named after the district.
				String group = groupByOrganization ? orgName : district.optString("name");
				JSONObject row = new JSONObject();
				row.put("id", a.optInt("id"));
				row.put("name", a.optString("name"));
				row.put("orgName", orgName);
				row.put("title", a.optString("title"));
				row.put("thumbnail", fileUrl(base, a.optString("picture")));
				groups.computeIfAbsent(group, k -> new JSONArray()).put(row);
			}
		}
		JSONObject answer = new JSONObject();
		// organizationNames gives the group keys in the sorted order, and each group's rows are
		// put under its own name as a key.
		answer.put("organizationNames", Store.array(groups.keySet()));
		for (Map.Entry<String, JSONArray> e : groups.entrySet()) {
			answer.put(e.getKey(), e.getValue());
		}
		return answer;
	}

	/** The classes the staff member teaches: [{name}]. */
	private static JSONArray staffSections(JSONObject a) throws JSONException {
		JSONArray sections = new JSONArray();
		// Each section is stored as a plain string and is wrapped as {name}.
		for (int i = 0; a.optJSONArray("sections") != null && i < a.optJSONArray("sections").length(); i++) {
			sections.put(new JSONObject().put("name", a.optJSONArray("sections").optString(i)));
		}
		return sections;
	}

	private JSONObject staffCalendars(JSONObject district, JSONObject a) throws JSONException {
		JSONObject calendars = new JSONObject();
		// Calendars are keyed by id as text. Ids not found among the district's calendars are
		// skipped.
		for (int calendarID : Store.ints(a.optJSONArray("calendarIDs"))) {
			JSONObject c = Store.byInt(district.optJSONArray("calendars"), "calendarID", calendarID);
			if (c != null) {
				calendars.put(String.valueOf(calendarID), calendar(c));
			}
		}
		return calendars;
	}

	/** The upcoming events of the staff member's calendars, soonest first. */
	private JSONArray staffEvents(JSONObject district, JSONObject a, String base) throws JSONException {
		Set<Integer> calendarIDs = Store.ints(a.optJSONArray("calendarIDs"));
		List<JSONObject> events = new ArrayList<JSONObject>();
		ZonedDateTime now = ZonedDateTime.now(store.zone(district));
		for (JSONObject e : Store.objects(district.optJSONArray("events"))) {
			// The test is on the end time, so an event that has started but not yet ended is still
			// listed.
			if (calendarIDs.contains(e.optInt("calendarID")) && store.time(district, e.optString("end")).isAfter(now)) {
				events.add(e);
			}
		}
		final JSONObject d = district;
		// Soonest start first.
		Collections.sort(events, new Comparator<JSONObject>() {
			public int compare(JSONObject x, JSONObject y) {
				return store.time(d, x.optString("start")).compareTo(store.time(d, y.optString("start")));
			}
		});
		JSONArray arr = new JSONArray();
		for (JSONObject e : events) {
			arr.put(event(district, e, base));
		}
		return arr;
	}

	/** The app tests the stored text of a list, not its length, so a person's empty list is left out. */
	private static void putUnlessEmpty(JSONObject o, String key, JSONArray list) throws JSONException {
		if (list.length() > 0) {
			o.put(key, list);
		}
	}

	public JSONObject staffInfo(JSONObject district, JSONObject a, String base) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", a.optInt("id"));
		o.put("name", a.optString("name"));
		o.put("title", a.optString("title"));
		// The organization name comes from the staff account's orgID and is "" when that does not
		// resolve.
		JSONObject org = store.organization(district, a.optInt("orgID"));
		o.put("orgName", org == null ? "" : org.optString("name"));
		o.put("email", a.optString("email"));
		o.put("phone", a.optString("phone"));
		o.put("bio", a.optString("bio"));
		o.put("image", fileUrl(base, a.optString("picture")));
		putUnlessEmpty(o, "sections", staffSections(a));
		putUnlessEmpty(o, "calendarEvents", staffEvents(district, a, base));
		o.put("calendars", staffCalendars(district, a));
		return o;
	}

	// ================================================================ stream

	public JSONObject event(JSONObject district, JSONObject e, String base) throws JSONException {
		JSONObject o = Store.pick(e, "eventInstanceID", "calendarID", "summary", "description", "location");
		o.put("startDateTime", store.api(store.time(district, e.optString("start"))));
		o.put("endDateTime", store.api(store.time(district, e.optString("end"))));
		o.put("allDay", e.optBoolean("allDay"));
		o.put("rrule", e.optString("rrule"));
		JSONArray accounts = new JSONArray();
		// Attendees that do not resolve are dropped from the list.
		for (int accountID : Store.ints(e.optJSONArray("accounts"))) {
			JSONObject a = store.account(district, accountID);
			if (a != null) {
				accounts.put(new JSONObject().put("name", a.optString("name")).put("accountID", accountID));
			}
		}
		o.put("accounts", accounts);
		JSONArray documents = new JSONArray();
		for (JSONObject doc : Store.objects(e.optJSONArray("documents"))) {
			// Each document's stored file name becomes a URL.
			documents.put(new JSONObject().put("name", doc.optString("name")).put("url", fileUrl(base, doc.optString("file"))));
		}
		o.put("documents", documents);
		return o;
	}

	/**
	 * One candidate stream entry. group and key identify it for the tiebreakers, time orders the
	 * page, and detail is the JSON that goes out.
	 */
	private static class Item {
		final String group;
		final String key;
		final ZonedDateTime time;
		JSONObject detail;
		/** The source the item comes from, listed in the page's sources under sourceGroup and sourceKey; null for none. */
		JSONObject source;
		String sourceGroup;
		String sourceKey;

		Item(String group, String key, ZonedDateTime time) {
			this.group = group;
			this.key = key;
			this.time = time;
		}
	}

	/**
	 * The item of a followed source with its detail, which ends with the thumbnail of the source's
	 * organization, and the source (a feed, calendar or media source as built here) under its id.
	 */
	private Item sourced(JSONObject district, Item it, JSONObject detail, String sourceGroup, int sourceID, JSONObject source, String base)
			throws JSONException {
		// The thumbnail is found through the organizationID of the built source, which the
		// builders above copy from orgID. The detail object is changed in place.
		detail.put("displayOrgThumbnail", orgThumbnail(district, source.optInt("organizationID"), base));
		it.detail = detail;
		it.sourceGroup = sourceGroup;
		it.sourceKey = String.valueOf(sourceID);
		it.source = source;
		return it;
	}

	private String orgThumbnail(JSONObject district, int orgID, String base) {
		// An unknown organization gives an empty thumbnail.
		JSONObject org = store.organization(district, orgID);
		return org == null ? "" : fileUrl(base, org.optString("thumbnail"));
	}

	/** The message's audio length in seconds, from its tone. */
	private double audioLength(String file) {
		// A null file name, a file with no spec, or a spec without a tone gives 0.
		JSONObject spec = file == null ? null : store.fileSpec(file);
		if (spec != null && spec.optJSONObject("tone") != null) {
			// The tone's ms is turned into seconds, with 1000 ms when it is unset. Example: ms
			// 2500 gives 2.5.
			return spec.optJSONObject("tone").optInt("ms", 1000) / 1000.0;
		}
		return 0;
	}

	public JSONObject message(JSONObject district, JSONObject m, String base) throws JSONException, IOException {
		JSONObject o = new JSONObject();
		ZonedDateTime time = store.time(district, m.optString("time"));
		// id and messageID carry the same number, and time and date the same text. "new" is always
		// 1.
		o.put("group", "messages");
		o.put("id", m.optInt("messageID"));
		o.put("messageID", m.optInt("messageID"));
		o.put("organizationID", m.optInt("orgID"));
		o.put("time", store.api(time));
		o.put("date", store.api(time));
		o.put("sender", m.optString("sender"));
		o.put("subject", m.optString("subject"));
		o.put("message", m.optString("body"));
		o.put("plaintext", Store.stripTags(m.optString("body")));
		o.put("regarding", m.optString("regarding"));
		o.put("new", 1);
		if (m.optBoolean("anonymous")) {
			o.put("anonymous", true);
		}
		if (m.has("audio")) {
			o.put("audioLength", audioLength(m.optString("audio")));
		}
		JSONArray attachments = new JSONArray();
		int n = 0;
		// Only attachments for which the store has bytes are listed. n counts only those, so with
		// messageID 7 and the second of three files missing, the ids are 701 and 702.
		for (int i = 0; m.optJSONArray("attachments") != null && i < m.optJSONArray("attachments").length(); i++) {
			String file = m.optJSONArray("attachments").optString(i);
			byte[] bytes = store.fileBytes(file);
			if (bytes != null) {
				JSONObject att = new JSONObject();
				// The multiplication is done in long arithmetic, so a large messageID does not
				// overflow int.
				att.put("id", m.optInt("messageID") * 100L + (++n));
				att.put("url", fileUrl(base, file));
				att.put("size", (long) bytes.length);
				att.put("contentType", store.contentType(file));
				attachments.put(att);
			}
		}
		o.put("hasAttachment", attachments.length() > 0);
		o.put("attachments", attachments);
		o.put("displayOrgThumbnail", orgThumbnail(district, m.optInt("orgID"), base));
		return o;
	}

	/** Who a deletion belongs to: the signed-in user, or the device for a user who is not. */
	public static String who(JSONObject user, String deviceID) {
		// Deletions are kept per user login when signed in, otherwise per device id. A null device
		// id becomes "device:", which all such devices share.
		return user != null ? "user:" + user.optString("login") : "device:" + (deviceID == null ? "" : deviceID);
	}

	/** Whether this user (or anonymous reader) may read the message. */
	public boolean mayRead(JSONObject user, JSONObject m) {
		// Anonymous messages may be read by anyone, even without a signed-in user.
		if (m.optBoolean("anonymous")) {
			return true;
		}
		// Any other message needs a signed-in user whose accountID is among its recipients.
		return user != null && Store.ints(m.optJSONArray("recipients")).contains(user.optInt("accountID"));
	}

	private JSONObject alert(JSONObject district, JSONObject al, String base) throws JSONException {
		JSONObject student = store.account(district, al.optInt("studentAccountID"));
		JSONObject o = new JSONObject();
		// Class fields are merged in only when both the student and the class resolve.
		JSONObject c = student == null ? null : classFor(student, al.optInt("classID"), al.optInt("termID"));
		if (c != null) {
			JSONObject info = classInfo(district, student, c);
			for (Iterator<String> it = info.keys(); it.hasNext();) {
				String k = it.next();
				o.put(k, info.get(k));
			}
		}
		// An alert with no assignmentID looks up -1.
		JSONObject as = student == null ? null : Store.byInt(student.optJSONArray("assignments"), "id", al.optInt("assignmentID", -1));
		if (as != null) {
			// When an assignment is found, the class-level grade fields are dropped first, so only
			// the assignment's own values remain for them.
			for (String k : new String[] {"grade", "score", "percent", "gradeDisplay", "url", "gradeLastUpdated"}) {
				o.remove(k);
			}
			JSONObject info = assignment(district, student, as);
			for (Iterator<String> it = info.keys(); it.hasNext();) {
				String k = it.next();
				// The assignment's id is not copied, so "id" below is the alert's own id.
				if (!"id".equals(k)) {
					o.put(k, info.get(k));
				}
			}
		}
		// The alert's own fields are put last and override any of the same name merged from class
		// or assignment.
		o.put("isAssignment", as != null);
		o.put("group", "alerts");
		o.put("id", al.optInt("id"));
		o.put("alertType", al.optString("alertType"));
		o.put("time", store.api(store.time(district, al.optString("time"))));
		o.put("studentAccountID", al.optInt("studentAccountID"));
		// The organization is the student's first listed one, 0 when the student does not resolve.
		o.put("organizationID", student == null ? 0 : firstOrgID(student));
		o.put("studentPicUrlThumb", student == null ? "" : fileUrl(base, student.optString("picture")));
		return o;
	}

	/**
	 * One page of the stream: the newest items at or before maxTime (all when null) of what the
	 * request follows, leaving out the keys in tiebreakers ({group: [keys]}), with the current
	 * organization statuses and the sources the items name.
	 */
	public JSONObject streamPage(JSONObject district, JSONObject user, String deviceID, ZonedDateTime maxTime, JSONObject tiebreakers,
			Set<Integer> feedIDs, Set<Integer> calendarIDs, Set<Integer> mediaSourceIDs, Set<Integer> inboxOrgIDs, String base)
			throws JSONException, IOException {
		List<Item> items = new ArrayList<Item>();

		// Feed entries count only when their feed exists and its id is in feedIDs. The same rule
		// holds for media items and calendar events below.
		for (JSONObject entry : Store.objects(district.optJSONArray("feedEntries"))) {
			JSONObject feed = Store.byInt(district.optJSONArray("feeds"), "feedID", entry.optInt("feedID"));
			if (feed != null && feedIDs.contains(feed.optInt("feedID"))) {
				// Feed entry keys come from feedEntryID, while event keys come from
				// eventInstanceID as stored text.
				Item it = new Item("feedEntries", String.valueOf(entry.optInt("feedEntryID")), store.time(district, entry.optString("time")));
				JSONObject o = Store.pick(entry, "feedEntryID", "feedID", "title", "author", "summary", "link", "eID", "imgWidth", "imgHeight");
				o.put("group", it.group);
				o.put("id", entry.optInt("feedEntryID"));
				o.put("time", store.api(it.time));
				o.put("dateTime", store.api(it.time));
				o.put("lastModified", store.api(it.time));
				o.put("plaintext", Store.stripTags(entry.optString("summary")));
				if (entry.has("image")) {
					o.put("imgUrl", fileUrl(base, entry.optString("image")));
					o.put("imgThumbnailUrl", fileUrl(base, entry.optString("image")));
				}
				o.put("feedType", feed.optString("type"));
				o.put("mashID", feed.optInt("mashID"));
				items.add(sourced(district, it, o, "feeds", feed.optInt("feedID"), feed(feed), base));
			}
		}

		for (JSONObject media : Store.objects(district.optJSONArray("mediaItems"))) {
			JSONObject source = Store.byInt(district.optJSONArray("mediaSources"), "id", media.optInt("sourceID"));
			if (source != null && mediaSourceIDs.contains(source.optInt("id"))) {
				Item it = new Item("media", String.valueOf(media.optInt("id")), store.time(district, media.optString("time")));
				JSONObject o = Store.pick(media, "id", "sourceID", "width", "height", "link");
				o.put("group", it.group);
				o.put("time", store.api(it.time));
				o.put("sourceType", source.optString("type"));
				o.put("combinedDescription", media.optString("description"));
				if (media.has("image")) {
					o.put("url", fileUrl(base, media.optString("image")));
				}
				if (media.has("small")) {
					o.put("url_small", fileUrl(base, media.optString("small")));
				}
				items.add(sourced(district, it, o, "mediaSources", source.optInt("id"), mediaSource(source), base));
			}
		}

		for (JSONObject e : Store.objects(district.optJSONArray("events"))) {
			JSONObject cal = Store.byInt(district.optJSONArray("calendars"), "calendarID", e.optInt("calendarID"));
			if (cal != null && calendarIDs.contains(cal.optInt("calendarID"))) {
				Item it = new Item("calendarEvents", e.optString("eventInstanceID"), store.time(district, e.optString("start")));
				JSONObject o = event(district, e, base);
				o.put("group", it.group);
				o.put("time", store.api(it.time));
				o.put("calendarName", cal.optString("name"));
				items.add(sourced(district, it, o, "calendars", cal.optInt("calendarID"), calendar(cal), base));
			}
		}

		// Messages this user or device deleted are skipped.
		Set<Integer> deleted = store.deletedMessages(district.optString("virtualHost"), who(user, deviceID));
		for (JSONObject m : Store.objects(district.optJSONArray("messages"))) {
			// Anonymous messages appear only for organizations in inboxOrgIDs. Other messages
			// appear only when mayRead allows them.
			boolean follows = m.optBoolean("anonymous") ? inboxOrgIDs.contains(m.optInt("orgID")) : mayRead(user, m);
			if (follows && !deleted.contains(m.optInt("messageID"))) {
				Item it = new Item("messages", String.valueOf(m.optInt("messageID")), store.time(district, m.optString("time")));
				it.detail = message(district, m, base);
				items.add(it);
			}
		}

		// Alerts are gathered only for a signed-in user.
		if (user != null) {
			JSONObject mine = store.account(district, user.optInt("accountID"));
			Set<Integer> students = mine == null ? new TreeSet<Integer>() : store.relatedViewable(mine);
			// The user's own account id is added, so alerts about the user appear as well as
			// alerts about related viewable accounts. With no matching account, only the user's
			// own alerts are gathered.
			students.add(user.optInt("accountID"));
			for (JSONObject al : Store.objects(district.optJSONArray("alerts"))) {
				if (students.contains(al.optInt("studentAccountID"))) {
					Item it = new Item("alerts", String.valueOf(al.optInt("id")), store.time(district, al.optString("time")));
					it.detail = alert(district, al, base);
					items.add(it);
				}
			}
		}

		// this page: at or before maxTime, not yet seen, newest first
		List<Item> candidates = new ArrayList<Item>();
		for (Item it : items) {
			boolean seen = false;
			// An item whose key is listed under its group in tiebreakers has already been sent and
			// is skipped.
			JSONArray keys = tiebreakers == null ? null : tiebreakers.optJSONArray(it.group);
			for (int i = 0; keys != null && i < keys.length(); i++) {
				if (it.key.equals(keys.optString(i))) {
					seen = true;
				}
			}
			// maxTime is inclusive, so items at exactly that time stay candidates unless a
			// tiebreaker excludes them.
			if (!seen && (maxTime == null || !it.time.isAfter(maxTime))) {
				candidates.add(it);
			}
		}
		Collections.sort(candidates, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				// Newest first. Equal times are ordered by group name, then by key as text, so key
				// "10" comes before "9".
				int c = b.time.compareTo(a.time);
				if (c == 0) {
					c = a.group.compareTo(b.group);
				}
				return c != 0 ? c : a.key.compareTo(b.key);
			}
		});
		// The page size is the district's streamPageSize, else the root's, else 10.
		int pageSize = district.optInt("streamPageSize", store.getRoot().optInt("streamPageSize", 10));
		List<Item> page = candidates.subList(0, Math.min(pageSize, candidates.size()));

		JSONObject sources = new JSONObject();
		sources.put("feeds", new JSONObject());
		sources.put("calendars", new JSONObject());
		sources.put("mediaSources", new JSONObject());
		JSONArray pageItems = new JSONArray();
		for (Item it : page) {
			pageItems.put(it.detail);
			// Only sources named by items on this page are sent. Several items of one source share
			// a single entry under its key.
			if (it.source != null) {
				sources.getJSONObject(it.sourceGroup).put(it.sourceKey, it.source);
			}
		}

		JSONArray status = new JSONArray();
		ZonedDateTime now = ZonedDateTime.now(store.zone(district));
		for (JSONObject s : Store.objects(district.optJSONArray("orgStatuses"))) {
			ZonedDateTime t = store.time(district, s.optString("time"));
			// Every status whose time is not in the future is sent, not only the latest one per
			// organization as currentStatus picks.
			if (!t.isAfter(now)) {
				JSONObject o = new JSONObject();
				o.put("time", store.api(t));
				o.put("displayOrgID", s.optInt("displayOrgID"));
				o.put("name", s.optString("name"));
				o.put("description", s.optString("description"));
				o.put("orgIDs", s.optJSONArray("orgIDs"));
				o.put("directoryID", s.optInt("directoryID", 0));
				o.put("displayOrgThumbnail", orgThumbnail(district, s.optInt("displayOrgID"), base));
				status.put(o);
			}
		}

		// nextMaxTime is the time of the oldest item on the page. Because the next call is
		// inclusive, items at that time come back unless their keys are sent as tiebreakers. An
		// empty page keeps maxTime, or uses now when maxTime is null.
		ZonedDateTime next = page.isEmpty() ? (maxTime != null ? maxTime : now) : page.get(page.size() - 1).time;
		JSONObject answer = new JSONObject();
		answer.put("nextMaxTime", store.apiTz(next));
		answer.put("status", status);
		answer.put("items", pageItems);
		answer.put("sources", sources);
		return answer;
	}

	// ================================================================ messages and alert triggers

	public JSONObject deleteMessage(JSONObject district, JSONObject user, String deviceID, int messageID) throws JSONException {
		JSONObject m = Store.byInt(district.optJSONArray("messages"), "messageID", messageID);
		// An unknown message, or one this user may not read, gives null, and nothing is recorded.
		if (m == null || !mayRead(user, m)) {
			return null;
		}
		// The id is added to the set stored for this district and user or device, which streamPage
		// reads to leave the message out. Deleting the same message twice leaves the set
		// unchanged.
		store.deletedMessages(district.optString("virtualHost"), who(user, deviceID)).add(messageID);
		return new JSONObject().put("messageID", messageID).put("deleted", true);
	}

	public JSONObject anonymousTriggers(JSONObject district, String deviceID, Set<Integer> orgIDs, boolean enable) throws JSONException {
		// Triggers are kept per district and device. A null device id is stored as "".
		Set<Integer> set = store.anonymousTriggers(district.optString("virtualHost"), deviceID == null ? "" : deviceID);
		Set<Integer> known = new TreeSet<Integer>();
		for (JSONObject org : Store.objects(district.optJSONArray("organizations"))) {
			known.add(org.optInt("id"));
		}
		// Ids of organizations not in the district are ignored. Otherwise enable adds the id and
		// disable removes it.
		for (int orgID : orgIDs) {
			if (known.contains(orgID)) {
				if (enable) {
					set.add(orgID);
				} else {
					set.remove(orgID);
				}
			}
		}
		// The answer lists the device's whole trigger set after the change, not just the ids sent.
		return new JSONObject().put("organizationIDs", Store.array(set));
	}
}
