/*
 * Stores one contact channel of an account, a phone number, an email address or a postal address,
 * as an ORMLite row and converts it to and from contact-info JSON. The Type enum decides which
 * JSON keys carry the value: fromJSON infers the type from the keys present, and toJSON writes the
 * value back under the matching key. Address rows also keep their parts in separate fields.
 * getFullAddress builds display text from those parts, while getSingleLineAddress reformats the
 * full address text read from JSON.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName="DeliveryAddress")
public class DeliveryAddress implements Serializable {

    /**
     * Stored in the type column by constant name (ENUM_STRING), so renaming a constant leaves
     * already saved rows unreadable as that constant.
     */
    public enum Type {
        PHONE,
        EMAIL,
        ADDRESS;

        /**
         * Looks up a localized label, using the capitalized string resource when titleCase is true
         * and the lower-case one otherwise.
         */
        public String toString(boolean titleCase) {
            String result = "";
            switch(this) {
                case PHONE:
                    result = PLApplication.getContext().getString(titleCase ? R.string.Phone : R.string.phone);
                    break;
                case EMAIL:
                    result = PLApplication.getContext().getString(titleCase ? R.string.Email : R.string.email);
                    break;
                case ADDRESS:
                    result = PLApplication.getContext().getString(titleCase ? R.string.Address : R.string.address);
                    break;
            }
            return result;
        }

        /**
         * Maps PHONE, EMAIL and ADDRESS to 0, 1 and 2, and null to -1. indexToType is its inverse,
         * so indexToType(indexOf(EMAIL)) is EMAIL.
         */
        public static int indexOf(Type t) {
            int indexOf = -1;
            if (t != null) {
                switch(t) {
                    case PHONE:
                        indexOf = 0;
                        break;
                    case EMAIL:
                        indexOf = 1;
                        break;
                    case ADDRESS:
                        indexOf = 2;
                        break;
                }
            }
            return indexOf;
        }

        /**
         * Any index outside 0 to 2, including the -1 that indexOf gives for null, yields null.
         */
        public static Type indexToType(int i) {
            Type t = null;
            switch(i) {
                case 0:
                    t = PHONE;
                    break;
                case 1:
                    t = EMAIL;
                    break;
                case 2:
                    t = ADDRESS;
                    break;
            }
            return t;
        }
    }

    /**
     * The primary key is taken from the server's id rather than generated, so it must be set
     * before the row is saved.
     */
    @DatabaseField(columnName = "_id", id = true)
    private Integer id;

    /**
     * Stored as the accountID foreign key; a row cannot be saved without an account.
     */
    @DatabaseField(canBeNull = false, foreign = true, columnName = "accountID")
    private Account account;

    @DatabaseField
    private String city;

    @DatabaseField
    private Boolean enableAllowed;

    @DatabaseField
    private Boolean removeAllowed;

    @DatabaseField
    private String location;

    @DatabaseField
    private String fullAddress;

    /**
     * A stored sort position that defaults to 0; nothing in this class reads it besides the
     * accessors.
     */
    @DatabaseField
    private int order = 0;

    @DatabaseField
    private String value;

    /**
     * Second street line; it is filled and serialized only for ADDRESS rows.
     */
    @DatabaseField
    private String value2;

    @DatabaseField
    private String latitude;

    @DatabaseField
    private String longitude;

    @DatabaseField
    private String state;

    @DatabaseField
    private String postal;

    @DatabaseField(dataType = DataType.ENUM_STRING)
    private Type type;

    @DatabaseField
    private Boolean enabled;

    public DeliveryAddress() {

    }

    /**
     * Builds a new entry on the client. The location defaults to the first element of the JSON
     * array held in the setting for this type. The entry starts enabled, removable and toggleable.
     */
    public DeliveryAddress(Account account, Type type) {
        this.account = account;
        this.type = type;

        String locationsKey = "";
        switch(type) {
            case PHONE:
                locationsKey = "validPhoneNumberLocations";
                break;
            case EMAIL:
                locationsKey = "validEmailAddressLocations";
                break;
            case ADDRESS:
                locationsKey = "validAddressLocations";
                break;
        }
        try {
            // optString(0) gives an empty string when the array is empty. If the setting can't be
            // parsed as a JSON array, the exception is logged and location stays null.
            location = new JSONArray(PLUtil.getSetting(locationsKey, "")).optString(0);
        } catch(JSONException ex) {
            PLLog.printStackTrace(ex);
        }
        this.removeAllowed = true;
        this.enableAllowed = true;
        this.enabled = true;
    }

    public DeliveryAddress(JSONObject jContactInfo, Account account) {
        fromJSON(jContactInfo, account);
    }

    public static DeliveryAddress fromJson(JSONObject jsonObject, Account account) {
        return new DeliveryAddress(jsonObject, account);
    }

    /**
     * Overwrites the fields from a server contact object; missing values fall back to org.json opt
     * defaults, so an absent id becomes 0 and absent flags become false.
     */
    public void fromJSON(JSONObject jContactInfo, Account account) {
        this.account = account;
        id = jContactInfo.optInt("id");
        location = jContactInfo.optString("location");
        enabled = jContactInfo.optBoolean("enable");
        JSONObject permissions = jContactInfo.optJSONObject("permissions");
        enableAllowed = permissions.optBoolean("enable");
        removeAllowed = permissions.optBoolean("remove");

        // The type follows the first key found, and phoneNumber wins over emailAddress. An object
        // with neither key is read as an address. For example, an object holding only emailAddress
        // becomes EMAIL with that value.
        if(jContactInfo.has("phoneNumber")) {
            type = Type.PHONE;
            value = jContactInfo.optString("phoneNumber");
        } else if(jContactInfo.has("emailAddress")) {
            type = Type.EMAIL;
            value = jContactInfo.optString("emailAddress");
        } else {
            type = Type.ADDRESS;
            value = jContactInfo.optString("addressLine1");
            value2 = jContactInfo.optString("addressLine2");
            city = jContactInfo.optString("city");
            state = jContactInfo.optString("state");
            postal = jContactInfo.optString("postCode");
            fullAddress = jContactInfo.optString("address");
            latitude = jContactInfo.optString("latitude");
            longitude = jContactInfo.optString("longitude");
        }
    }

    /**
     * Uses fromJSON's key names so the result can be read back by it, except that fullAddress is
     * not written.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jAddress = new JSONObject();

        jAddress.put("id", id);
        jAddress.put("location", location);
        jAddress.put("enable", enabled);
        JSONObject permissions = new JSONObject();
        permissions.put("enable", enableAllowed);
        permissions.put("remove", removeAllowed);
        jAddress.put("permissions", permissions);

        // Address parts other than the first line are put inside the ADDRESS case; the first line,
        // like a phone number or email, is added under valueKey below.
        String valueKey = null;
        switch (type) {
            case PHONE:
                valueKey = "phoneNumber";
                break;
            case EMAIL:
                valueKey = "emailAddress";
                break;
            case ADDRESS:
                valueKey = "addressLine1";
                jAddress.put("addressLine2", value2);
                jAddress.put("city", city);
                jAddress.put("state", state);
                jAddress.put("postCode", postal);
                jAddress.put("latitude", latitude);
                jAddress.put("longitude", longitude);
                break;
        }
        if(valueKey != null) {
            jAddress.put(valueKey, value);
        }

        return jAddress;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Account getAccount() {
        return account;
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Boolean isRemoveAllowed() {
        return removeAllowed;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getPostal() {
        return postal;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getSingleLineAddress() {
        // Returns the server-formatted address with each line break turned into a comma and space,
        // or null if none was read.
        return fullAddress != null ? fullAddress.replace("\n", ", ") : null;
    }

    /**
     * Joins only the parts that pass validation. Street lines and the city each start a new line,
     * the state follows the city after a comma, and the postal code follows the state after a
     * space. For value 1 Main St, city Springfield, state IL and postal 62701, the result is "1
     * Main St\nSpringfield, IL 62701".
     */
    public String getFullAddress() {
        String addString = "";

        if(PLUtil.validateString(value)) {
            addString += value;
        }

        if(PLUtil.validateString(value2)) {
            addString += (addString.length() != 0 ? "\n" : "");
            addString += value2;
        }

        if(PLUtil.validateString(city)) {
            addString += (addString.length() != 0 ? "\n" : "");
            addString += city;
        }

        if(PLUtil.validateString(state)) {
            if(PLUtil.validateString(city)) {
                addString += ", " + state;
            } else {
                addString += (addString.length() != 0 ? "\n" : "");
                addString += state;
            }
        }

        // With no state, the postal code follows the city after a comma; with neither a city nor a
        // state, it starts its own line.
        if(PLUtil.validateString(postal)) {
            if(PLUtil.validateString(state)) {
                addString += " " + postal;
            } else {
                if(PLUtil.validateString(city)) {
                    addString += ", " + postal;
                } else {
                    addString += (addString.length() != 0 ? "\n" : "");
                    addString += postal;
                }
            }
        }

        return addString;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o != null && o.getClass() == DeliveryAddress.class) {
            DeliveryAddress r = (DeliveryAddress) o;
            isEqual = this.id.equals(r.getId());
        }
        return isEqual;
    }
}
