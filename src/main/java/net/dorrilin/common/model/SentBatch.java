/*
 * Holds one sent message batch as an ORMLite row. It is built either from a server JSON object by
 * fromJSON or from a NewBatch and its Message by fromNewBatch, and updateFromJSON later overwrites
 * its counts and flags in place. fromJSON opens the shared Data helper to match the batch's
 * organization by name and releases the helper before returning. Batches are identified only by
 * id, which equals and hashCode both read, and name is what PLFilter matches against.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

@DatabaseTable (tableName = "SentBatch")
public class SentBatch implements Serializable, PLFilter.PLFilterable {
	// id is the primary key in column "_id" and is not generated. fromJSON takes it from the JSON,
	// but fromNewBatch leaves it null, so setId is needed before equals or hashCode are used.
	@DatabaseField (columnName = "_id", id = true)
	private Integer id;
	
	@DatabaseField
	private String refID;
	
	@DatabaseField
	private String name;
	
	@DatabaseField
	private String sender;
	
	@DatabaseField
	private Integer messageID;
	
	// Filled from the JSON key "totalMessages", not "totalCount".
	@DatabaseField
	private Integer totalCount;
	
	
	@DatabaseField
	private Integer deliveredCount;
	
	
	@DatabaseField
	private String category;
	
	@DatabaseField (dataType = DataType.DATE_TIME)
	private DateTime start;
	
	
	@DatabaseField
	private Integer attemptedCount;
	
	@DatabaseField (dataType = DataType.DATE_TIME)
	private DateTime expire;
	
	@DatabaseField
	private Boolean active;
	
	@DatabaseField
	private Boolean deleted;
	
	@DatabaseField
	private String priority;
	
	// Both lists are stored as one serialized column each (DataType.SERIALIZABLE); nothing in this
	// class fills them from JSON.
	@DatabaseField (dataType = DataType.SERIALIZABLE)
	private ArrayList<String> deliveryMethods;
	
	@DatabaseField (dataType = DataType.SERIALIZABLE)
	private ArrayList<String> languages;
	
	// With foreignAutoRefresh, ORMLite loads the whole Organization row whenever a SentBatch is
	// read, not just its id.
	@DatabaseField (foreign = true, foreignAutoRefresh = true)
	private Organization organization;
	
	// optInt and optBoolean yield 0 and false for absent keys, so a missing key resets the stored
	// value instead of keeping it.
	public void updateFromJSON (JSONObject jb) {
		// Reads the delivery and attempt counts and the active and deleted flags from the JSON.
		deliveredCount = jb.optInt("deliveredCount");
		attemptedCount = jb.optInt("attemptedCount");
		active = jb.optBoolean("active");
		deleted = jb.optBoolean("deleted");
	}
	
	public static SentBatch fromJSON (final JSONObject jb) {
		// Every helper obtained here is released in the finally block, on the normal path and on
		// the SQLException path alike.
		final Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		SentBatch batch;
		
		try {
			final Dao<Organization, Integer> orgs = db.getOrganizations();
			// H accepts a one- or two-digit hour and Z reads a numeric offset such as -0800.
			final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd H:mm:ss Z");
			
			batch = new SentBatch();
			batch.id = jb.optInt("id");
			batch.name = jb.optString("name");
			batch.sender = jb.optString("sender");
			batch.messageID = jb.optInt("messageID");
			batch.totalCount = jb.optInt("totalMessages");
			batch.deliveredCount = jb.optInt("deliveredCount");
			batch.attemptedCount = jb.optInt("attemptedCount");
			final DateTimeZone timeZone = DateTimeZone.forID(jb.optString("timezoneID"));
			// The instant comes from the offset in the string; withZone only changes the zone used
			// to present it, so start and expire read in the batch's own zone.
			batch.start = DateTime.parse(jb.optString("startDateTime"), dateFormat).withZone(timeZone);
			batch.expire = DateTime.parse(jb.optString("expireDateTime"), dateFormat).withZone(timeZone);
			
			batch.active = jb.optBoolean("active");
			batch.deleted = jb.optBoolean("deleted");
			batch.priority = jb.optString("priority");
			
			// Organizations are matched by exact name; if several share it, the first one returned
			// is used.
			final List<Organization> matchingOrgs = orgs.queryForEq("name", jb.optString("organization"));
			if (!matchingOrgs.isEmpty()) {
				batch.organization = matchingOrgs.get(0);
			} else {
				// No stored organization has this name, so a new one is made with only its name
				// set; this method does not write it to the database.
				batch.organization = new Organization();
				batch.organization.setName(jb.optString("organization"));
			}
		} catch (final SQLException e) {
			// A failed organization query makes the whole result null, so callers must check for
			// it.
			return null;
		} finally {
			OpenHelperManager.releaseHelper();
		}
		
		return batch;
	}
	
	// Copies only the message id, priority name, start and end time; id, name, sender, counts and
	// organization stay null.
	public static SentBatch fromNewBatch (NewBatch nb, Message message) {
		SentBatch sb = new SentBatch();
		
		sb.messageID = message.getId();
		sb.priority = nb.getPriorityName();
		sb.start = nb.getStartDateTime();
		sb.expire = nb.getEndDateTime();
		
		return sb;
	}
	
	@Override
	public boolean equals (final Object o) {
		boolean equal = false;
		if (o instanceof SentBatch) {
			if (id.equals(((SentBatch) o).id)) {
				equal = true;
			}
		}
		return equal;
	}
	
	// Built from id alone, as equals is, so equal batches hash alike. id must be non-null.
	@Override
	public int hashCode () {
		return id * 123;
	}
	
	public Boolean getActive () {
		return active;
	}
	
	public void setActive (Boolean active) {
		this.active = active;
	}
	
	public Integer getAttemptedCount () {
		return attemptedCount;
	}
	
	public void setAttemptedCount (Integer attemptedCount) {
		this.attemptedCount = attemptedCount;
	}
	
	public String getCategory () {
		return category;
	}
	
	public void setCategory (String category) {
		this.category = category;
	}
	
	public Boolean getDeleted () {
		return deleted;
	}
	
	public void setDeleted (Boolean deleted) {
		this.deleted = deleted;
	}
	
	public Integer getDeliveredCount () {
		return deliveredCount;
	}
	
	public void setDeliveredCount (Integer deliveredCount) {
		this.deliveredCount = deliveredCount;
	}
	
	public ArrayList<String> getDeliveryMethods () {
		return deliveryMethods;
	}
	
	public void setDeliveryMethods (ArrayList<String> deliveryMethods) {
		this.deliveryMethods = deliveryMethods;
	}
	
	public DateTime getExpire () {
		return expire;
	}
	
	public void setExpire (DateTime expire) {
		this.expire = expire;
	}
	
	public Integer getId () {
		return id;
	}
	
	public void setId (Integer id) {
		this.id = id;
	}
	
	public ArrayList<String> getLanguages () {
		return languages;
	}
	
	public void setLanguages (ArrayList<String> languages) {
		this.languages = languages;
	}
	
	public Integer getMessageID () {
		return messageID;
	}
	
	public void setMessageID (Integer messageID) {
		this.messageID = messageID;
	}
	
	public String getName () {
		return name;
	}
	
	public void setName (String name) {
		this.name = name;
	}
	
	public Organization getOrganization () {
		return organization;
	}
	
	public void setOrganization (Organization organization) {
		this.organization = organization;
	}
	
	public String getPriority () {
		return priority;
	}
	
	public void setPriority (String priority) {
		this.priority = priority;
	}
	
	public String getSender () {
		return sender;
	}
	
	public void setSender (String sender) {
		this.sender = sender;
	}
	
	public DateTime getStart () {
		return start;
	}
	
	public void setStart (DateTime start) {
		this.start = start;
	}
	
	public Integer getTotalCount () {
		return totalCount;
	}
	
	public void setTotalCount (Integer totalCount) {
		this.totalCount = totalCount;
	}
	
	public String getRefID () {
		return refID;
	}
	
	public void setRefID (String refID) {
		this.refID = refID;
	}
	
	@Override
	public String getFilterString () {
		// The batch name is the only text PLFilter sees; it may be null for a batch from
		// fromNewBatch.
		return name;
	}
}
