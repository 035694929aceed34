/*
 * Holds one alert trigger as an ORMLite row keyed by its type string, with short and long
 * descriptions, an enabled flag and threshold text; only the threshold has a setter after
 * construction.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AlertTrigger")
public class AlertTrigger {
	/**
	 * The type string is the primary key in the _id column, so there is one row per trigger type.
	 */
	@DatabaseField(columnName = "_id", id = true) private String type;
	@DatabaseField private String shortDescription;
	@DatabaseField private String longDescription;
	@DatabaseField private Boolean enabled;
	@DatabaseField private String  threshold;

	/**
	 * No-argument constructor that ORMLite uses to create instances when reading rows.
	 */
	public AlertTrigger() {}

	public AlertTrigger(String type, String shortDescription, String longDescription, Boolean enabled, String threshold) {
		this.type = type;
		this.shortDescription = shortDescription;
		this.longDescription = longDescription;
		this.enabled = enabled;
		this.threshold = threshold;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public String getThreshold() { return threshold; }

	public String getType() {
		return type;
	}

	public void setThreshold(String threshold) { this.threshold = threshold; }

}
