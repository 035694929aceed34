/*
 * Holds one directory as an ORMLite row whose group and VIP data are kept as raw JSON text and
 * parsed again on each read. getRoleGroups and setAccounts both walk roleGroups alongside the
 * per-organization roleGroupHasAccounts flags in orgDetails. As a result, the index passed to
 * setAccounts counts positions in the list that getRoleGroups returns. getVips turns the ids
 * listed for an organization in vips into their entries in vipDetails.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Directory")
public class Directory {
    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String type;

    @DatabaseField
    private int organizationID;

    @DatabaseField
    private String orgDetails;

    @DatabaseField
    private String orgGroups;

    @DatabaseField
    private String roleGroups;

    @DatabaseField
    private String vipDetails;

    @DatabaseField
    private String vips;

    public static Directory fromJSON(JSONObject jDirectory) {
        Directory d = new Directory();
        Directory.updateFromJson(d, jDirectory);
        return d;
    }

    /**
     * Missing keys become 0 or an empty string. Nested objects or arrays are stored as their JSON
     * text, which the getters below parse back. organizationID is not set here.
     */
    static public void updateFromJson(Directory directory, JSONObject jDirectory) {
        directory.id = jDirectory.optInt("id");
        directory.name = jDirectory.optString("name");
        directory.type = jDirectory.optString("type");
        directory.orgDetails = jDirectory.optString("orgDetails");
        directory.orgGroups = jDirectory.optString("orgGroups");
        directory.roleGroups = jDirectory.optString("roleGroups");
        directory.vips = jDirectory.optString("vips");
        directory.vipDetails = jDirectory.optString("vipDetails");
    }

    public JSONArray getOrgGroups() {
        return Api.makeJsonArray(orgGroups);
    }

    /**
     * Keeps group i only when flag i is true for this organization. On a JSON or null error, the
     * error is logged and the groups collected so far are returned.
     */
    public List<JSONObject> getRoleGroups(int orgID) {
        JSONArray roleGroupsArray = Api.makeJsonArray(roleGroups);
        List<JSONObject> filteredGroups = new ArrayList<>();
        if (roleGroupsArray != null) {
            try {
                JSONArray hasAccounts = Api.makeJsonObject(orgDetails).getJSONObject(String.valueOf(orgID)).getJSONArray("roleGroupHasAccounts");

                for(int i=0; i<roleGroupsArray.length(); i++) {
                    if(hasAccounts.getBoolean(i)) {
                        JSONObject jsonObject = roleGroupsArray.getJSONObject(i);
                        filteredGroups.add(jsonObject);
                    }
                }
            } catch(JSONException ex) {
                PLLog.printStackTrace(ex);
            } catch (NullPointerException ex) {
                PLLog.printStackTrace(ex);
            }
        }
        return filteredGroups;
    }

    /**
     * index counts only flagged groups: with flags [false, true, true] and index 1, the group at
     * position 2 receives the accounts. They go under accountDict keyed by orgID, and the whole
     * array is serialized back into roleGroups. Because the method is synchronized, concurrent
     * calls on one instance run one after another.
     */
    public synchronized void setAccounts(int index, int orgID,JSONArray jAccounts) {
        JSONArray roleGroupsArray = Api.makeJsonArray(roleGroups);
        if(roleGroupsArray != null) {
            try {
                int cur = 0;
                JSONArray hasAccounts = Api.makeJsonObject(orgDetails).getJSONObject(String.valueOf(orgID)).getJSONArray("roleGroupHasAccounts");
                for(int i=0; i<roleGroupsArray.length(); i++) {
                    if(hasAccounts.getBoolean(i)) {
                        if(index == cur) {
                            JSONObject jsonObject = roleGroupsArray.getJSONObject(i);
                            if(jsonObject.optJSONObject("accountDict") == null) {
                                jsonObject.put("accountDict", new JSONObject());
                            }
                            jsonObject.getJSONObject("accountDict").put(String.valueOf(orgID), jAccounts);

                            roleGroups = roleGroupsArray.toString();
                        }
                        cur++;
                    }
                }
            } catch(JSONException ex) {
                PLLog.printStackTrace(ex);
            } catch (NullPointerException ex) {
                PLLog.printStackTrace(ex);
            }
        }
    }

    /**
     * Looks up the vip ids listed for this organization and returns their detail objects in that
     * order, skipping ids that have no entry in vipDetails. With no vips, or no list for the
     * organization, the result is empty.
     */
    public List<JSONObject> getVips(int organizationID) {
        List<JSONObject> vipsList = new ArrayList<>();
        JSONObject jsonObject = Api.makeJsonObject(vips);
        if(jsonObject != null) {
            JSONArray vipsArray = jsonObject.optJSONArray(String.valueOf(organizationID));
            if(vipsArray != null) {
                JSONObject vipDetailsObject = Api.makeJsonObject(vipDetails);
                for(int i=0; i<vipsArray.length();i++) {
                    JSONObject vipObject = vipDetailsObject.optJSONObject(vipsArray.optString(i));
                    if(vipObject != null) {
                        vipsList.add(vipObject);
                    }
                }
            }
        }
        return vipsList;
    }

    /**
     * True only when the type is exactly ORG.
     */
    public boolean isOrgDirectory() {
        return "ORG".equals(type);
    }
}
