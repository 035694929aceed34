/*
 * Holds a recipient group that belongs to an organization; it is built from server JSON and read
 * back through ORMLite queries sorted by a stored position. Equality and hashing use the id, the
 * organization's id and the name together.
 */
package net.dorrilin.common.model;

import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;

import org.json.JSONObject;

@DatabaseTable(tableName = "RecipientGroup")
public class RecipientGroup implements Serializable, PLFilter.PLFilterable {

    @DatabaseField( columnName = "_id", id = true)
    private String id;

    @DatabaseField( )
    private String name;

    @DatabaseField( )
    private String count;

    @DatabaseField( )
    private String type;

    @DatabaseField( )
    private Integer roleID;

    @DatabaseField( )
    private Integer removeWithGroupID;

    @DatabaseField( columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    @DatabaseField()
    private Integer order;

    public RecipientGroup() {
    }

    public RecipientGroup(String id, String name, String count, String type, int roleID, int removeWithGroupID, Organization organization, int order) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.type = type;
        this.roleID = roleID;
        this.removeWithGroupID = removeWithGroupID;
        this.organization = organization;
        this.order = order;
    }

    public static RecipientGroup fromJSON(JSONObject jGroup, Organization org, int order)
    {
        RecipientGroup group = new RecipientGroup();
        // Prefers the numeric "groupID", turned into a string; otherwise it uses the "id" string.
        group.id = jGroup.has("groupID") ? Integer.toString(jGroup.optInt("groupID")) : jGroup.optString("id");
        group.name = jGroup.optString("name");
        group.count = jGroup.optString("count");
        group.type = jGroup.optString("type");
        // roleID stays null when the key is absent; removeWithGroupID is not set here.
        if (jGroup.has("roleID"))
        {
            group.roleID = jGroup.optInt("roleID");
        }
        group.organization = org;
        group.order = order;

        return group;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public void setId(String iD) {
        this.id = iD;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public int getRemoveWithGroupID() {
        return removeWithGroupID;
    }

    public void setRemoveWithGroupID(int removeWithGroupID) {
        this.removeWithGroupID = removeWithGroupID;
    }

    public Integer getRoleID() {
        return roleID;
    }

    public void setRoleID(int roleID) {
        this.roleID = roleID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns a raw list that mixes types: each Organization that has groups is followed by its
     * groups in stored order, so with orgs A (2 groups) and B (none) the result is [A, g1, g2]. On
     * SQLException the partial list is returned, and the helper is released on both paths.
     */
    public static List getAllRecipientGroups()
    {
        List results = Lists.newArrayList();
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);

        try {
            List<Organization> organizations = db.getOrganizations().queryForAll();
            List<RecipientGroup> group;
            for(Organization o : organizations)
            {
                // Organizations with no groups are skipped, so every Organization in the result
                // has at least one group after it.
                group = db.getRecipientGroups().queryBuilder().orderBy("organizationID", true).orderBy("order", true).where().eq("organizationID",o.getId()).query();
                if (!group.isEmpty())
                {
                    results.add(o);
                    results.addAll(group);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        OpenHelperManager.releaseHelper();
        return results;
    }

    /**
     * Returns null if the query throws, and an empty list when the organization has no groups.
     */
    public static List<RecipientGroup> getGroupsForOrg(Organization org)
    {
        Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
        List<RecipientGroup> list = null;
        try {
            list = db.getRecipientGroups().queryBuilder().orderBy("order", true).where().eq("organizationID", org.getId()).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        OpenHelperManager.releaseHelper();
        return list;
    }

    @Override
    public String toString()
    {
        // Needs a non-null organization and shows the name, the count in parentheses and the
        // organization's name.
        return name + "(" + count + ") - " + organization.getName();
    }

    /**
     * Built from the same three fields that equals compares, so equal groups always hash alike.
     */
    @Override
    public int hashCode()
    {
        int code = id.hashCode() * 123;
        code += organization.getId() * 343;
        code += name.hashCode() * 321;
        return code;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof RecipientGroup && id.equals(((RecipientGroup) o).id)
                && organization.getId() == ((RecipientGroup) o).organization.getId() && name.equals(((RecipientGroup) o).name);
    }

    /**
     * Filtering matches on the group name only.
     */
    @Override
    public String getFilterString() {
        return name;
    }
}
