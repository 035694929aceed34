/*
 * Stores one account's profile as an ORMLite table row, fills it from a server JSON object and
 * hands parts of it back as JSON objects or lists of string maps. Most nested data (organizations,
 * sections, cafeteria, library and bus info, attendance, assignments) is kept as raw JSON text in
 * string columns and is parsed only when a getter asks for it. loadAccount first tries the local
 * cache through getAccountIfRefreshNotNeeded. When that yields null, it fetches from Api and calls
 * saveAccount, which merges into any stored row, rewrites the account's delivery addresses and
 * relationships, stores the account and marks its update time.
 */
package net.dorrilin.common.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Account")
public class Account implements PLFilter.PLFilterable {
    public static final String ACCOUNT_CHANGE_KEY = "changeKey";
    public static final int ACCOUNT_CHANGE_TYPE_DELIVERY_ADDRESS = 1;
    public static final int ACCOUNT_CHANGE_TYPE_PROFILE_PICTURE = 2;
    public static final int ACCOUNT_CHANGE_TYPE_PROFILE_PICTURE_REMOVED = 3;

    /**
     * Primary key in the _id column, taken from the JSON id, so saveAccount can find an existing
     * row with queryForId.
     */
    @DatabaseField(columnName = "_id", id = true) private Integer id;
    @DatabaseField private String name;
    @DatabaseField private String title;
    /**
     * Comma-separated text built by updateFromJson from the JSON studentIDs array, e.g. [7, 9]
     * becomes "7, 9".
     */
    @DatabaseField private String studentIDs;
    @DatabaseField private String profilePicUrl;
    /**
     * Stored as a serialized column and rebuilt from the ids in the organizations JSON whenever
     * that JSON text changes.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)private ArrayList<Integer> organizationIDs;
    /**
     * Raw JSON array text of the organizations; getOrganizations parses it and updateFromJson
     * compares it against new input to detect changes.
     */
    @DatabaseField private String organizations;
    @DatabaseField private String gradeLevel;
    @DatabaseField private Integer permissions;
    /**
     * The column name differs from the field name so that it matches the server key
     * canConfigureAlerts.
     */
    @DatabaseField(columnName = "canConfigureAlerts") private boolean configureAlerts;
    @DatabaseField private boolean canEditProfilePicture;
    @DatabaseField private boolean canViewAttendance;
    @DatabaseField private boolean canViewClasses;
    @DatabaseField private boolean canViewAssignments;

    @DatabaseField private boolean missingAssignmentsEnabled;
    @DatabaseField private String classes;
    @DatabaseField private String sections;
    @DatabaseField private String calendars;
    @DatabaseField private String calendarEvents;
    /**
     * JSON object text keyed by "all" or by a getClassKey value, each holding an attendance
     * object; it is read and written only through the helpers below.
     */
    @DatabaseField private String attendance;
    @DatabaseField private String missingAssignments;
    @DatabaseField private String upcomingAssignments;
    /**
     * JSON object text mapping "classID-termID" keys to each class's assignment object, read and
     * written through the same helpers as attendance.
     */
    @DatabaseField private String classAssignments;
    @DatabaseField private String cafeteriaInfo;
    @DatabaseField private String libraryInfo;
    @DatabaseField private String busRoutes;
    /**
     * When true, updateFromJson keeps profilePicUrl and its cached file instead of taking the
     * server URL.
     */
    @DatabaseField private boolean profilePictureLocallySaved;

    // Directory Info
    @DatabaseField private String directoryPhone;
    @DatabaseField private String directoryEmail;
    @DatabaseField private String directoryLinkedIn;
    @DatabaseField private String directoryTwitter;
    @DatabaseField private String bio;

    // Contact Info
    @ForeignCollectionField(eager = true, foreignFieldName = "account") private ForeignCollection<DeliveryAddress> deliveryAddresses;

    // Family Info
    @ForeignCollectionField(eager = true, foreignFieldName = "account") private ForeignCollection<Relationship> relationships;

    protected final int PERMISSION_ALL = 255;

    /**
     * Builds a new, unsaved account whose fields come only from the JSON; the foreign collections
     * stay unset until ORMLite loads the row.
     */
    public static Account fromJSON(JSONObject jAccount) {
        Account account = new Account();
        account.updateFromJson(jAccount);
        return account;
    }

    /**
     * Overwrites fields using the optX defaults (0, empty string, false) for missing keys, so an
     * absent key clears a value rather than keeping it. classes, attendance, missingAssignments,
     * upcomingAssignments and classAssignments are not touched here and keep whatever the setters
     * stored.
     */
    public void updateFromJson(JSONObject jAccount) {
        id = jAccount.optInt("id");
        name = jAccount.optString("name");
        title = jAccount.optString("title");
        gradeLevel = jAccount.optString("gradeLevel");
        JSONArray jStudentIDs = jAccount.optJSONArray("studentIDs");
        if (jStudentIDs != null) {
            // Replaced only when the JSON carries the array; otherwise the previous value stays.
            studentIDs = "";
            String sep = "";
            for (int i=0; i < jStudentIDs.length(); i++) {
                studentIDs += sep + jStudentIDs.optString(i);
                // The separator becomes ", " after the first element, so ids 1, 2 and 3 give "1,
                // 2, 3" with no leading comma.
                if (i == 0) {
                    sep = ", ";
                }
            }
        }

        // A locally saved picture takes precedence over the server. Otherwise a changed URL, or no
        // URL yet, deletes the old cached image file before the new URL is stored, so the cache
        // doesn't keep serving the previous picture.
        if (!profilePictureLocallySaved && (profilePicUrl == null || !profilePicUrl.equals(jAccount.optString("profilePicURL")))) {
            if (profilePicUrl != null) {
                PLUtil.getCachedFile(profilePicUrl).delete();
            }
            profilePicUrl = jAccount.optString("profilePicURL");
        }
        // Comparing the raw text skips rebuilding the id list and the settings when nothing
        // changed; optString returns the array's text form, and that text is what gets stored.
        if (organizations == null || !organizations.equals(jAccount.optString("organizations"))) {
            organizations = jAccount.optString("organizations");
            organizationIDs = Lists.newArrayList();
            JSONArray jMine = jAccount.optJSONArray("organizations");
            // The null check leaves organizationIDs empty when organizations is missing or isn't
            // an array.
            for (int i=0; jMine != null && i<jMine.length(); i++) {
                JSONObject o = jMine.optJSONObject(i);
                organizationIDs.add(o.optInt("id"));
            }
            // Only when this is the signed-in user's account, per PLUtil.getMyAccountID, are the
            // organization ids and the valid-location strings copied into app settings.
            if (id == PLUtil.getMyAccountID()) {
                PLUtil.addSetting("my_orgs", organizationIDs);
                PLUtil.addSetting("validPhoneNumberLocations", jAccount.optString("validPhoneNumberLocations"));
                PLUtil.addSetting("validEmailAddressLocations", jAccount.optString("validEmailAddressLocations"));
                PLUtil.addSetting("validAddressLocations", jAccount.optString("validAddressLocations"));
            }
        }
        canEditProfilePicture = jAccount.optBoolean("canEditProfilePicture");
        configureAlerts = jAccount.optBoolean("canConfigureAlerts");

        canViewAttendance = jAccount.optBoolean("canViewAttendance");
        canViewAssignments = jAccount.optBoolean("canViewAssignments");
        canViewClasses = jAccount.optBoolean("canViewClasses");
        missingAssignmentsEnabled = jAccount.optBoolean("missingAssignmentsEnabled");
        cafeteriaInfo = jAccount.optString("cafeteriaInfo");
        libraryInfo = jAccount.optString("libraryInfo");
        busRoutes = jAccount.optString("busRoutes");

        directoryPhone = jAccount.optString("directoryPhone");
        directoryEmail = jAccount.optString("directoryEmail");
        directoryLinkedIn = jAccount.optString("directoryLinkedIn");
        directoryTwitter = jAccount.optString("directoryTwitter");
        sections = jAccount.optString("sections");
        calendars = jAccount.optString("calendars");
        calendarEvents = jAccount.optString("calendarEvents");
        bio = jAccount.optString("bio");
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGradeLevel() {
        return gradeLevel;
    }

    public void setGradeLevel(String gradeLevel) {
        this.gradeLevel = gradeLevel;
    }

    public String getStudentIDs() {
        return studentIDs;
    }

    public void setStudentIDs(String studentIDs) {
        this.studentIDs = studentIDs;
    }

    public List<Integer> getOrganizationIDs() {
        return organizationIDs;
    }

    /**
     * Parses the stored organizations text on each call into maps of id, name, phoneNumber and
     * emailAddress as strings. On a parse error the stack trace is printed and the entries built
     * so far are returned.
     */
    public List<Map<String, String>> getOrganizations() {
        List<Map<String, String>> orgList = new ArrayList<Map<String, String>>();
        try {
            JSONArray jOrgs = new JSONArray(organizations);
            for (int i=0; i<jOrgs.length(); i++) {
                JSONObject o = jOrgs.optJSONObject(i);
                Map<String, String> m = new HashMap<String, String>();
                m.put("id", o.optString("id"));
                m.put("name", o.optString("name"));
                m.put("phoneNumber", o.optString("phoneNumber"));
                m.put("emailAddress", o.optString("emailAddress"));
                orgList.add(m);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orgList;
    }

    public void setOrganizationIDs(List<Integer> organizationIDs) {
        this.organizationIDs = (ArrayList<Integer>) organizationIDs;
    }

    public Integer getPermissions() {
        return permissions;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getDirectoryPhone() {
        return directoryPhone;
    }

    public void setDirectoryPhone(String directoryPhone) {
        this.directoryPhone = directoryPhone;
    }

    public String getDirectoryEmail() {
        return directoryEmail;
    }

    public void setDirectoryEmail(String directoryEmail) {
        this.directoryEmail = directoryEmail;
    }

    /**
     * Returns the stored text parsed by Api.makeJsonObject, or null when PLUtil.validateString
     * rejects it; getDirectoryTwitter works the same way.
     */
    public JSONObject getDirectoryLinkedIn() {
        return PLUtil.validateString(directoryLinkedIn) ? Api.makeJsonObject(directoryLinkedIn) : null;
    }

    public JSONObject getDirectoryTwitter() {
        return PLUtil.validateString(directoryTwitter) ? Api.makeJsonObject(directoryTwitter) : null;
    }

    public String getSections() {
        return sections;
    }

    public String getCalendars() {
        return calendars;
    }

    public String getCalendarEvents() {
        return calendarEvents;
    }

    public String getBio() {
        return bio;
    }

    public boolean canEditProfilePicture() {
        return canEditProfilePicture;
    }

    public boolean isProfilePictureLocallySaved() {
        return profilePictureLocallySaved;
    }

    public void setProfilePictureLocallySaved(boolean profilePictureLocallySaved) {
        this.profilePictureLocallySaved = profilePictureLocallySaved;
    }

    public boolean canViewAttendance() {
        return canViewAttendance;
    }

    public boolean canViewAssignments() {
        return canViewAssignments;
    }

    public boolean canViewClasses() {
        return canViewClasses;
    }

    public boolean missingAssignmentsEnabled() {
        return missingAssignmentsEnabled;
    }

    public String getClasses() {
        return classes;
    }

    public void setClasses(String classes) {
        this.classes = classes;
    }

    /**
     * Attendance across all classes is kept under the fixed key "all" in the attendance JSON.
     */
    public JSONObject getAllAttendance() {
        return  getAttendance("all");
    }

    public void setAllAttendance(JSONObject allAttendance) {
        setAttendance(allAttendance, "all");
    }

    /**
     * Per-class attendance is keyed by getClassKey, e.g. class 12 in term 3 is stored under
     * "12-3".
     */
    public JSONObject getAttendanceForClass(int classID, int termID) {
        return getAttendance(getClassKey(classID, termID));
    }

    public void setAttendanceForClass(JSONObject classAttendance, int classID, int termID) {
        setAttendance(classAttendance, getClassKey(classID, termID));
    }

    private JSONObject getAttendance(String key) {
        return getJsonObjectFromObject(attendance, key);
    }

    private void setAttendance(JSONObject att, String key) {
        attendance = addJsonObjectIntoObject(attendance, key, att);
    }

    public String getMissingAssignments() {
        return missingAssignments;
    }

    public void setMissingAssignments(String missingAssignments) {
        this.missingAssignments = missingAssignments;
    }

    public String getUpcomingAssignments() {
        return upcomingAssignments;
    }

    public void setUpcomingAssignments(String upcomingAssignments) {
        this.upcomingAssignments = upcomingAssignments;
    }

    public JSONObject getClassAssignment(int classID, int termID) {
        return getJsonObjectFromObject(classAssignments, getClassKey(classID, termID));
    }

    public void setClassAssignment (JSONObject classAssignment, int classID, int termID) {
        classAssignments = addJsonObjectIntoObject(classAssignments, getClassKey(classID, termID), classAssignment);
    }

    /**
     * Returns the object under key, or null when the text fails validateString, isn't a JSON
     * object, or lacks that key; in the last two cases the JSONException is printed.
     */
    private JSONObject getJsonObjectFromObject(String jsonString, String key) {
        JSONObject jsonObject = null;
        if (PLUtil.validateString(jsonString)) {
            try {
                jsonObject = new JSONObject(jsonString).getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Parses the existing text, puts the value under key (replacing any earlier value) and returns
     * the new text. No field is changed here, so callers must assign the result back.
     */
    private String addJsonObjectIntoObject(String containingJsonString, String key, JSONObject objectToSet) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(containingJsonString);
        } catch (Exception e) { }

        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            jsonObject.put(key, objectToSet);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Joins the ids with a hyphen: class 12, term 3 gives "12-3".
     */
    private String getClassKey(int classID, int termID) {
        return classID + "-" + termID;
    }

    /**
     * Expects cafeteriaInfo to be a JSON object keyed by organization id. Each value becomes a map
     * of orgID, url, balance and, only when present, app. A JSONException returns the list built
     * so far, with nothing logged.
     */
    public List<Map<String, String>> getCafeteriaInfoList() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try {
            JSONObject jsonObject = new JSONObject(cafeteriaInfo);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String orgID = iterator.next();
                JSONObject o = jsonObject.optJSONObject(orgID);
                Map<String, String> m = new HashMap<String, String>();
                if (o.has("app")) {
                    m.put("app", o.optString("app"));
                }
                m.put("orgID", orgID);
                m.put("url", o.optString("url"));
                m.put("balance", o.optString("balance"));
                list.add(m);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * Same layout and error handling as getCafeteriaInfoList, with an added bookCount entry.
     */
    public List<Map<String, String>> getLibraryInfoList() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        try {
            JSONObject jsonObject = new JSONObject(libraryInfo);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String orgID = iterator.next();
                JSONObject o = jsonObject.optJSONObject(orgID);
                Map<String, String> m = new HashMap<String, String>();
                if (o.has("app")) {
                    m.put("app", o.optString("app"));
                }
                m.put("orgID", orgID);
                m.put("url", o.optString("url"));
                m.put("balance", o.optString("balance"));
                m.put("bookCount", o.optString("bookCount"));
                list.add(m);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * busRoutes is a JSON array of stop objects; each becomes a map of address, stop and route
     * descriptions, pick-up and drop-off times and busID, all as strings. A null field gives an
     * empty list, and a parse error gives the entries built so far.
     */
    public ArrayList<Map<String, String>> getBusRoutes() {
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        if (busRoutes != null) {
            try {
                JSONArray jsonArray = new JSONArray(busRoutes);
                for (int i=0; i<jsonArray.length(); i++) {
                    JSONObject o = jsonArray.optJSONObject(i);
                    Map<String, String> m = new HashMap<String, String>();
                    m.put("address", o.optString("address"));
                    m.put("stopDescription", o.optString("stopDescription"));
                    m.put("routeDescription", o.optString("routeDescription"));
                    m.put("pickUpTime", o.optString("pickUpTime"));
                    m.put("dropOffTime", o.optString("dropOffTime"));
                    m.put("busID", o.optString("busID"));
                    list.add(m);
                }
            } catch (JSONException e) {

            }
        }
        return list;
    }

    /**
     * Loaded eagerly by ORMLite through each DeliveryAddress's account field; saveAccount replaces
     * these rows on every save.
     */
    public ForeignCollection<DeliveryAddress> getDeliveryAddresses() {
        return deliveryAddresses;
    }

    public ForeignCollection<Relationship> getRelationships() {
        return relationships;
    }

    /**
     * PLFilter matches accounts by name.
     */
    @Override
    public String getFilterString() {
        return name;
    }

    /**
     * Returns the cached row only when PLUtil reports that the ACCOUNT resource for this id isn't
     * stale. Otherwise it returns null, and it also returns null when no row exists or a SQL error
     * occurs. The helper is released in finally, so each getHelper is matched by one release.
     */
    public static Account getAccountIfRefreshNotNeeded(int accountID) {
        Account account = null;

        if (!PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT,accountID)) {
            try {
                Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
                account = db.getAccounts().queryForId(accountID);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
        return account;
    }

    /**
     * Loads a single <code>Account</code>, either from the local cache (if not stale) or from the server
     * @param accountID the ID of the <code>Account</code> to load
     * @return the <code>Account</code> object, or null if there was a problem loading the resource.
     */
    public static Account loadAccount(int accountID) {

        // A null here covers both stale data and a missing row, so either case goes to the server.
        Account account = getAccountIfRefreshNotNeeded(accountID);
        if (account == null) {
            // If the request yields null, saveAccount returns null without touching the database.
            JSONObject root = Api.AccountGet(accountID);
            try {
                account = saveAccount(root);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
        return account;
    }

    /**
     * Saves JSON representation of an Account to the local cache.
     * @param jAccount a JSONObject representing an <code>Account</code>
     * @return the <code>Account</code> that was saved (for convenience)
     * @throws SQLException
     */
    public static Account saveAccount(JSONObject jAccount) throws SQLException {

        Account account = null;

        if (jAccount != null) {
            Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
            Dao<Account, Integer> accountDao = db.getAccounts();
            // optInt gives 0 when id is missing, and that value is then used for the lookup and
            // for the deletes.
            int accountID = jAccount.optInt("id");

            // Reusing the stored row keeps fields that updateFromJson doesn't set, such as
            // profilePictureLocallySaved and the cached attendance and assignment text.
            account = accountDao.queryForId(accountID);
            if (account == null) {
                account = Account.fromJSON(jAccount);
            } else {
                account.updateFromJson(jAccount);
            }
            PLLog.error("person: " + account.getName());

            //  deliveryAddresses
            Dao<DeliveryAddress, Integer> deliveryAddressDao = db.getDeliveryAddresses();
            // All of this account's addresses are deleted first, so addresses the server no longer
            // sends don't remain; the loop below recreates the current ones.
            DeleteBuilder<DeliveryAddress, Integer> deleteBuilder = deliveryAddressDao.deleteBuilder();
            deleteBuilder.where().eq("accountID", accountID);
            deliveryAddressDao.delete(deleteBuilder.prepare());

            JSONObject contactInfo = jAccount.optJSONObject("deliveryAddresses");
            if (contactInfo != null) {
                // setOrder numbers each type's array from 0, so ordering is per type, e.g. the
                // second phone number and the second email both get 1.
                for (String addressType : new String[]{"Phone numbers","Email addresses","Addresses"}) {
                    JSONArray addresses = contactInfo.optJSONArray(addressType);
                    if (addresses != null) {
                        for (int i = 0; i < addresses.length(); i++) {
                            JSONObject jsonObject = addresses.optJSONObject(i);
                            DeliveryAddress deliveryAddress = DeliveryAddress.fromJson(jsonObject, account);
                            deliveryAddress.setOrder(i);
                            deliveryAddressDao.createOrUpdate(deliveryAddress);
                        }
                    }
                }
            }

            //  relationships
            Dao<Relationship, Integer> relationshipDao = db.getRelationships();
            // Relationships are likewise deleted before being rebuilt from the JSON.
            DeleteBuilder<Relationship, Integer> relationDelete = relationshipDao.deleteBuilder();
            relationDelete.where().eq("accountID", accountID);
            relationshipDao.delete(relationDelete.prepare());

            JSONObject jFamily = jAccount.optJSONObject("relationships");
            if (jFamily != null) {
                for (Iterator<String> types = jFamily.keys(); types.hasNext();) {
                    String sType = types.next();
                    Relationship.Type type;
                    // The key "Students" must match exactly, any key containing "Parents" is a
                    // parent, and every other key maps to OTHER.
                    if ("Students".equals(sType)) {
                        type = Relationship.Type.STUDENT;
                    } else if (sType.contains("Parents")) {
                        type = Relationship.Type.PARENT;
                    } else {
                        type = Relationship.Type.OTHER;
                    }

                    JSONArray jRelationships = jFamily.optJSONArray(sType);
                    for (int i = 0; i < jRelationships.length(); i++) {
                        JSONObject jPerson = jRelationships.optJSONObject(i);

                        Relationship r = new Relationship(account, type, jPerson);

                        Map<String, Object> params = Maps.newHashMap();
                        params.put("accountID", account.getId());
                        params.put("relativeID", r.getRelativeAccountID());

                        // Matches rows on the new relationship's set fields; if one matches, its
                        // id is reused so createOrUpdate updates that row instead of adding a
                        // second one.
                        List<Relationship> existing = relationshipDao.queryForMatchingArgs(r);
                        if (!existing.isEmpty()) {
                            r.setId(existing.get(0).getId());
                        }
                        relationshipDao.createOrUpdate(r);
                    }
                }
            }

            // The account row is written after its children, and refresh then reloads it so the
            // eager deliveryAddresses and relationships collections reflect what was just stored.
            accountDao.createOrUpdate(account);
            accountDao.refresh(account);

            // Marks the resource as fresh, so getAccountIfRefreshNotNeeded serves this row until
            // PLUtil treats it as stale.
            PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT,accountID);

            OpenHelperManager.releaseHelper();
        }
        return account;
    }
}
