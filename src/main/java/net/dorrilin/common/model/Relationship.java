/*
 * Stores one link from an account to a related account, tagged as student, parent or other.
 * Instances are filled from a JSON object and persisted through ORMLite, with the type stored as
 * its enum name. The type's toString gives a localized label for display, which does not affect
 * the stored value.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.R;

import org.json.JSONObject;

@DatabaseTable(tableName = "Relationship")
public class Relationship {

    /**
     * Generated by the database on insert; the JSON constructor leaves it at 0 until then.
     */
    @DatabaseField( columnName = "_id", generatedId = true )
    private int id;

    @DatabaseField( columnName = "accountID", foreign = true )
    private Account account;

    @DatabaseField( dataType = DataType.ENUM_STRING )
    private Type type;

    @DatabaseField
    private int relativeAccountID;

    @DatabaseField
    private String relativeName;

    @DatabaseField
    private String thumbnail;

    @DatabaseField
    private boolean viewable;

    public Relationship() {
    }

    /**
     * Reads "id", "name", "thumbnail" and "canViewAccount"; missing keys become 0, "" or false
     * through the opt accessors.
     */
    public Relationship(Account account, Type type, JSONObject data) {
        this.account = account;
        this.type = type;
        this.relativeAccountID = data.optInt("id");
        this.relativeName = data.optString("name");
        this.thumbnail = data.optString("thumbnail");
        // Whether the related account can be opened is taken from the server's "canViewAccount"
        // flag.
        this.viewable = data.optBoolean("canViewAccount");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public int getRelativeAccountID() {
        return relativeAccountID;
    }

    public void setRelativeAccountID(int relativeAccountID) {
        this.relativeAccountID = relativeAccountID;
    }

    public String getRelativeName() {
        return relativeName;
    }

    public void setRelativeName(String relativeName) {
        this.relativeName = relativeName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public boolean isViewable() {
        return viewable;
    }

    public void setViewable(boolean viewable) {
        this.viewable = viewable;
    }

    /**
     * ENUM_STRING persists name(), so renaming a constant breaks existing rows while changing its
     * label does not.
     */
    public enum Type {STUDENT, PARENT, OTHER;

        @Override
        public String toString() {
            String label;
            // STUDENT and PARENT read localized strings from app resources; OTHER falls to the
            // default branch and returns the unlocalized "Unknown".
            switch (this) {
                case STUDENT:
                    label = PLApplication.getContext().getString(R.string.students);
                    break;
                case PARENT:
                    label = PLApplication.getContext().getString(R.string.Parents_Guardians);
                    break;
                default:
                    label = "Unknown";
                    break;
            }
            return label;
        }
    }
}
