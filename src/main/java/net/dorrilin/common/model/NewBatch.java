/*
 * Holds the settings for one outgoing message batch and stores them as a database row. New
 * instances copy their values from a shared default batch, which is built from a server JSON
 * object, kept in a static field and serialized to a private app file. The category and priority
 * choice lists, and several feature switches, sit in static caches that load lazily from app
 * settings and are written back by their setters. getOptions turns the current values into the
 * JSON sent with a batch. The blackout helpers rebuild a daily window from a stored start time and
 * a duration in minutes, in the default batch's time zone. A default batch must be loaded before
 * the no-arg constructor can copy defaults, and before any blackout check that has a stored start
 * time.
 */
package net.dorrilin.common.model;

import android.content.Context;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "Batch")
public class NewBatch implements Serializable, Cloneable {
    /**
     * Tri-state caches: null means the setting has not been read yet, and the matching getter
     * loads it on first use.
     */
    private static Boolean parentsEnabled = null;
    private static Boolean translateEnabled = null;
    private static Boolean ignoreBlackoutEnabled = null;
    /**
     * Each entry is a JSON object with an "id" and a "name"; the batch's category and priority
     * fields hold the id, not a position in the list.
     */
    private static JSONArray categoryOptions;
    private static JSONArray priorityOptions;
    /**
     * Template for every no-arg construction; set from server JSON or read back from
     * defaultBatch.obj by getDefaultBatch.
     */
    private static NewBatch defaultBatch;
    @DatabaseField( )
    private Boolean useEmergencySettings = false;
    @DatabaseField( )
    private Boolean sendToParents = false;
    @DatabaseField( )
    private Boolean sendImmediately = false;
    @DatabaseField( )
    private Integer priority;
    @DatabaseField( )
    private DateTime startDateTime;
    @DatabaseField( )
    private DateTime endDateTime;
    @DatabaseField( )
    private Boolean translate;
    @DatabaseField( )
    private Boolean deliverToAll;
    @DatabaseField( )
    private String timezone;
    @DatabaseField( )
    private Integer category;
    /**
     * Emergency values stay dormant until useEmergencySettings(true) copies them into
     * deliverToAll, category and priority.
     */
    @DatabaseField( )
    private Boolean emergencyDeliverToAll;
    @DatabaseField( )
    private Integer emergencyCategory;
    @DatabaseField( )
    private Integer emergencyPriority;
    @DatabaseField( )
    private Boolean ignoreBlackout;
    @DatabaseField( columnName = "organizationID", foreign = true)
    private Organization organization;
    /**
     * Primary key; the no-arg constructor sets it to -1 whether or not a default exists.
     */
    @DatabaseField( columnName = "_id", id = true)
    private Integer id;

    /**
     * Reads the static field directly, so no file load happens here; call getDefaultBatch first or
     * the new batch keeps only its field initializers.
     */
    public NewBatch()
    {
        if (defaultBatch != null)
        {
            priority = defaultBatch.priority;
            // A default without a start time means "start now": for a default zone ID such as
            // "America/Chicago", the start is the current instant shown in that zone.
            startDateTime = defaultBatch.startDateTime == null ? DateTime.now().withZone(DateTimeZone.forID(defaultBatch.timezone)) : defaultBatch.startDateTime;
            endDateTime = defaultBatch.endDateTime;
            translate = defaultBatch.translate;
            deliverToAll = defaultBatch.deliverToAll;
            timezone = defaultBatch.timezone;
            // The default category is copied only when category options exist, because
            // getCategoryName and setCategory resolve ids against that list.
            if (NewBatch.getCategoryOptions() != null)
            {
                category = defaultBatch.category;
            }
            priority = defaultBatch.priority;
            emergencyDeliverToAll = defaultBatch.emergencyDeliverToAll;
            emergencyCategory = defaultBatch.emergencyCategory;
            emergencyPriority = defaultBatch.emergencyPriority;
            // Emergency blackout overrides are not inherited; each new batch starts without one.
            ignoreBlackout = false;
        }

        id = -1;
    }

    /**
     * Copies the settings fields only: id, organization, sendToParents, sendImmediately and
     * useEmergencySettings keep their field initializers.
     */
    public NewBatch(NewBatch copyFrom) {
        priority = copyFrom.priority;
        ignoreBlackout = copyFrom.ignoreBlackout;
        startDateTime = copyFrom.startDateTime;
        endDateTime = copyFrom.endDateTime;
        translate = copyFrom.translate;
        deliverToAll = copyFrom.deliverToAll;
        timezone = copyFrom.timezone;
        category = copyFrom.category;
        priority = copyFrom.priority;
        emergencyDeliverToAll = copyFrom.emergencyDeliverToAll;
        emergencyCategory = copyFrom.emergencyCategory;
        emergencyPriority = copyFrom.emergencyPriority;
    }

    /**
     * The JSON keys differ from the field names (translate becomes autoTranslate, sendToParents
     * becomes deliverToParents, ignoreBlackout becomes ignoreBlackouts). Both dates must be
     * non-null, because they are formatted with the API date pattern.
     */
    public JSONObject getOptions() {
        Map<String,Object> options = Maps.newHashMap();
        options.put("endDateTime", endDateTime.toString(PLUtil.getApiDateFormat()));
        options.put("autoTranslate", translate);
        options.put("deliverToParents", sendToParents);
        options.put("startDateTime", startDateTime.toString(PLUtil.getApiDateFormat()));
        options.put("priority", priority);
        options.put("ignoreBlackouts", ignoreBlackout);
        options.put("category", category);
        options.put("deliverToAll", deliverToAll);
        options.put("sendImmediately", sendImmediately);

        return new JSONObject(options);
    }

    /**
     * Compares each declared field with the default batch and stops at the first mismatch. Static
     * fields read the same on both sides, and two nulls count as equal.
     */
    public boolean isDefault()
    {
        boolean isDefault = true;
        // getDeclaredFields also returns id, organization and the static caches, so those count in
        // the comparison too.
        for(Field f : this.getClass().getDeclaredFields())
        {
            // Needed because every field is private; reflection would otherwise refuse to read
            // them.
            f.setAccessible(true);
            try {
                // If the read throws, the flag keeps the value from the previous field.
                isDefault = Objects.equal(f.get(this), f.get(defaultBatch));
            } catch (IllegalAccessException ignored) {
            }

            if (!isDefault)
            {
                break;
            }
        }
        return isDefault;
    }

    public Integer getCategory() {
        return category;
    }

    /**
     * In index mode the argument is a position in the category options. With options [{id 7}, {id
     * 9}], setCategory(1, false) stores 9, and setCategory(9, true) stores 9 as well. In index
     * mode with no options loaded, the category is left unchanged.
     */
    public void setCategory(int category, boolean useAsIdInsteadOfIndex) {
        if (useAsIdInsteadOfIndex)
        {
            this.category = category;
        }
        else
        {
            if (NewBatch.getCategoryOptions() != null)
            {
                this.category = NewBatch.getCategoryOptions().optJSONObject(category).optInt("id");
            }
        }
    }

    /**
     * Linear search by id. Returns null when no options can be loaded or no entry matches.
     */
    public String getCategoryName()
    {
        String categoryName = null;
        if (categoryOptions == null)
        {
            // Called only for its side effect of filling the static cache.
            NewBatch.getCategoryOptions();
        }

        if (categoryOptions != null)
        {
            // Unboxes the stored category id for the int comparison against each entry.
            int id = getCategory();
            for (int i = 0; i < categoryOptions.length(); i++)
            {
                JSONObject o = categoryOptions.optJSONObject(i);
                //noinspection ConstantConditions
                if (id == o.optInt("id"))
                {
                    categoryName = o.optString("name");
                    return categoryName;
                }
            }
        }
        return categoryName;
    }
    public Boolean getDeliverToAll() {
        return deliverToAll;
    }

    public void setDeliverToAll(Boolean deliverToAll) {
        this.deliverToAll = deliverToAll;
    }

    public DateTime getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(DateTime endDateTime) {
        // Moves the instant into the batch's zone and truncates it to the minute, so 14:37:52.120
        // becomes 14:37:00.000.
        this.endDateTime = endDateTime.withZone(DateTimeZone.forID(timezone)).withSecondOfMinute(0).withMillisOfSecond(0);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public Integer getPriority() {
        return priority;
    }
    /**
     * Loads the priority cache, then matches the stored priority id against each entry's "id".
     */
    public String getPriorityName() {
        NewBatch.getPriorityOptions();
        for (int i = 0; i < priorityOptions.length(); i++)
        {
            JSONObject o = priorityOptions.optJSONObject(i);
            //noinspection ConstantConditions
            if (priority == o.optInt("id"))
            {
                return o.optString("name");
            }
        }
        return null;
    }

    /**
     * The argument is an index into the priority options and the stored value is that entry's id:
     * with options [{id 1}, {id 3}], setPriority(1) stores 3.
     */
    public void setPriority(Integer priority) {
        //noinspection ConstantConditions
        this.priority = NewBatch.getPriorityOptions().optJSONObject(priority).optInt("id");
    }

    public Boolean getIgnoreBlackout() {
        return ignoreBlackout;
    }

    public void setIgnoreBlackout(Boolean ignoreBlackout) {
        this.ignoreBlackout = ignoreBlackout;
    }

    public DateTime getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(DateTime startDateTime) {
        // Picking a start time turns immediate sending off, so getOptions reports a scheduled
        // send.
        this.startDateTime = startDateTime.withZone(DateTimeZone.forID(timezone)).withSecondOfMinute(0).withMillisOfSecond(0);
        sendImmediately = false;
    }

    public TimeZone getTimezone()
    {
        // java.util.TimeZone falls back to GMT for an ID it does not recognise.
        return TimeZone.getTimeZone(timezone);
    }

    public Boolean getTranslate() {
        return translate;
    }

    public void setTranslate(Boolean translate) {
        this.translate = translate;
    }

    /**
     * Turning emergency mode off only clears the flag; the values it overwrote are not restored.
     * ignoreBlackout is forced on only when the blackout-override option is enabled.
     */
    public void useEmergencySettings(Boolean emergencySettings)
    {
        this.useEmergencySettings = emergencySettings;
        if (emergencySettings)
        {
            sendImmediately = true;
            priority = emergencyPriority;
            category = emergencyCategory;
            if (getBlackoutEnabledOption())
            {
                ignoreBlackout = true;
            }
            deliverToAll = emergencyDeliverToAll;
        }
    }

    public boolean isUsingEmergencySettings()
    {
        return useEmergencySettings;
    }

    public Boolean getSendToParents() {
        return sendToParents;
    }

    public void setSendToParents(Boolean sendToParents) {
        this.sendToParents = sendToParents;
    }

    public Boolean getSendImmediately() {
        return sendImmediately;
    }

    /**
     * Loads lazily from defaultBatch.obj. A read or class failure leaves the field null, and the
     * next call tries again.
     */
    public static NewBatch getDefaultBatch() {
        if (defaultBatch == null)
        {
            try {
                ObjectInputStream fis = new ObjectInputStream(PLApplication.getContext().openFileInput("defaultBatch.obj"));
                try {
                    defaultBatch = (NewBatch)fis.readObject();
                } finally {
                    fis.close();
                }
            } catch (IOException | ClassNotFoundException ignored) {
            }
        }
        return defaultBatch;
    }

    public static void setDefaultBatch(NewBatch defaultBatch) {
        NewBatch.defaultBatch = defaultBatch;
    }

    /**
     * The in-memory default is replaced even when the file write fails; the return value reports
     * only whether the file was saved. Missing keys read as 0, false or "" through the opt
     * accessors.
     */
    public static boolean setDefaultBatch(JSONObject jBatch)
    {
        boolean saved = false;
        // The constructor copies from the old default, if there is one, before each field below is
        // overwritten.
        NewBatch.defaultBatch = new NewBatch();
        NewBatch.defaultBatch.priority = jBatch.optInt("priority");
        NewBatch.defaultBatch.emergencyPriority = jBatch.optInt("emergencyPriority");
        NewBatch.defaultBatch.translate = jBatch.optBoolean("autoTranslate");
        NewBatch.defaultBatch.ignoreBlackout = false;
        NewBatch.defaultBatch.deliverToAll = jBatch.optBoolean("deliverToAll");
        NewBatch.defaultBatch.emergencyDeliverToAll = jBatch.optBoolean("emergencyDeliverToAll");
        NewBatch.defaultBatch.timezone = jBatch.optString("timezoneID");
        NewBatch.defaultBatch.category = jBatch.optInt("category");
        NewBatch.defaultBatch.emergencyCategory = jBatch.optInt("emergencyCategory");

        DateTimeZone tz = DateTimeZone.forID(defaultBatch.timezone);
        // Gotta read the DateTime as if it's in UTC, then change it to have the right time in the local tz.
        if (jBatch.optBoolean("hasDefaultBatchStartTime"))
        {
            // withZoneRetainFields keeps the wall-clock fields, so 08:00 read as UTC becomes 08:00
            // in the batch zone rather than being shifted.
            NewBatch.defaultBatch.startDateTime = DateTime.parse(jBatch.optString("startDateTime"), PLUtil.getApiDateFormatUtc()).withZoneRetainFields(tz);
        }
        else
        {
            // A null start makes each new batch start at the current time (see the constructor).
            NewBatch.defaultBatch.startDateTime = null;
        }
        // The end time is parsed unconditionally, unlike the start time.
        NewBatch.defaultBatch.endDateTime = DateTime.parse(jBatch.optString("endDateTime"), PLUtil.getApiDateFormatUtc()).withZoneRetainFields(tz);

        try {
            // Same file name that getDefaultBatch reads; MODE_PRIVATE overwrites any earlier copy.
            ObjectOutputStream fos = new ObjectOutputStream(PLApplication.getContext().openFileOutput("defaultBatch.obj", Context.MODE_PRIVATE));
            try {
                fos.writeObject(defaultBatch);
                saved = true;
            } finally {
                fos.close();
            }
        } catch (IOException ignored) {
        }
        return saved;
    }

    /**
     * If the parsed result is null, the cache stays empty and the next call reads the setting
     * again.
     */
    public static JSONArray getCategoryOptions()
    {
        if (categoryOptions == null)
        {
            categoryOptions = Api.makeJsonArray(PLUtil.<String>getSetting("batch_categories", null));
        }
        return categoryOptions;
    }

    /**
     * A null argument is ignored, so the stored list and the cache are left as they were.
     */
    public static void setCategoryOptions(JSONArray options)
    {
        if (options != null)
        {
            PLUtil.addSetting("batch_categories", options.toString());
            categoryOptions = options;
        }
    }

    public static JSONArray getPriorityOptions() {
        if (priorityOptions == null)
        {
            priorityOptions = Api.makeJsonArray(PLUtil.getSetting("batch_priorities",""));
        }
        return priorityOptions;
    }

    /**
     * Updates the cache and the stored setting together, so the two stay in step across restarts.
     */
    public static void setPriorityOptions(JSONArray priorityOptions) {
        NewBatch.priorityOptions = priorityOptions;
        PLUtil.addSetting("batch_priorities", priorityOptions.toString());
    }

    /**
     * True only when the stored switch is on and the market check also passes.
     */
    public static boolean showParentsOption()
    {
        boolean result = false;
        if (NewBatch.parentsEnabled == null)
        {
            NewBatch.parentsEnabled = PLUtil.getSetting("batch_parentsEnabled", false);
        }
        if (NewBatch.parentsEnabled)
        {
            if (PLUtil.isK12Market())
            {
                //noinspection ConstantConditions
                result = true;
            }
        }
        return result;
    }

    public static void showParentsOption(boolean parentsEnabled)
    {
        NewBatch.parentsEnabled = parentsEnabled;
        PLUtil.addSetting("batch_parentsEnabled", NewBatch.parentsEnabled);
    }

    public static boolean showTranslateOption()
    {
        if (NewBatch.translateEnabled == null)
        {
            NewBatch.translateEnabled = PLUtil.getSetting("batch_translateEnabled",false);
        }
        return NewBatch.translateEnabled;
    }

    public static void showTranslateOption(boolean translateEnabled)
    {
        NewBatch.translateEnabled = translateEnabled;
        PLUtil.addSetting("batch_translateEnabled", NewBatch.translateEnabled);
    }

    /**
     * Also consulted by useEmergencySettings to decide whether emergency batches override
     * blackouts.
     */
    public static boolean getBlackoutEnabledOption()
    {
        if (NewBatch.ignoreBlackoutEnabled == null)
        {
            NewBatch.ignoreBlackoutEnabled = PLUtil.getSetting("batch_ignoreBlackoutEnabled",  false);
        }
        return NewBatch.ignoreBlackoutEnabled;
    }

    public static void setBlackoutEnabledOption(boolean ignoreBlackoutEnabled)
    {
        NewBatch.ignoreBlackoutEnabled = ignoreBlackoutEnabled;
        PLUtil.addSetting("batch_ignoreBlackoutEnabled", NewBatch.ignoreBlackoutEnabled);
    }

    /**
     * Expected as colon-separated hour, minute and second; an empty string means no blackout is
     * set.
     */
    public static String getBlackoutStart()
    {
        return PLUtil.getSetting("batch_blackoutStartTime", "");
    }

    public static void setBlackoutStart(String blackoutStart)
    {
        PLUtil.addSetting("batch_blackoutStartTime", blackoutStart);
    }

    /**
     * Minutes; BlackoutTime adds it to the start with plusMinutes.
     */
    public static int getBlackoutDuration()
    {
        return PLUtil.getSetting("batch_blackoutDuration", 0);
    }

    public static void setBlackoutDuration(int blackoutDuration)
    {
        PLUtil.addSetting("batch_blackoutDuration", blackoutDuration);
    }

    /**
     * Finds the most recent blackout start at or before a given time. With start "22:00:00" and
     * duration 480, a time of 03:00 first gets today's 22:00, which lies after it, so the start
     * moves back to yesterday's 22:00 and the end is today's 06:00. A time of 23:00 keeps today's
     * 22:00, with the end at 06:00 next day.
     */
    private static class BlackoutTime {
        DateTime dateTime;
        DateTime blackoutStart;
        DateTime blackoutEnd;
        public BlackoutTime()
        {
            dateTime = DateTime.now();
            populateBlackoutTimes();
        }

        public BlackoutTime(DateTime dateTime)
        {
            this.dateTime = dateTime;
            populateBlackoutTimes();
        }

        private void populateBlackoutTimes()
        {
            // An unset start and a set start both split into at least one part; three parts are
            // needed because hour, minute and second are each parsed.
            List<String> parts = Arrays.asList(NewBatch.getBlackoutStart().split(":"));
            // An unset start time splits into a single empty part
            if (!parts.isEmpty() && !parts.get(0).isEmpty())
            {
                blackoutStart = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), Integer.parseInt(parts.get(0)), Integer.parseInt(parts.get(1)), Integer.parseInt(parts.get(2)), DateTimeZone.forID(defaultBatch.timezone));
                if (blackoutStart.isAfter(dateTime))
                {
                    blackoutStart = blackoutStart.minusDays(1);
                }
                blackoutEnd = blackoutStart.plusMinutes(NewBatch.getBlackoutDuration());
            }
        }
    }
    /**
     * The bounds are inclusive: a time equal to the start or the end counts as inside. Returns
     * false when no blackout start is stored.
     */
    public static boolean dateIsInBlackout(DateTime dateTime)
    {
        boolean inBlackout = false;
        BlackoutTime blackoutTime = new BlackoutTime(dateTime);
        if (blackoutTime.blackoutStart != null && blackoutTime.blackoutEnd != null)
        {
            if (blackoutTime.blackoutStart.isAfter(dateTime) || blackoutTime.blackoutEnd.isBefore(dateTime))
            {
                inBlackout = false;
            }
            else
            {
                inBlackout = true;
            }
        }
        return inBlackout;
    }

    /**
     * Uses the current time. It needs a stored blackout start, because with none both bounds stay
     * null.
     */
    public static String getBlackoutRangeString() {
        BlackoutTime blackoutTime = new BlackoutTime();
        return blackoutTime.blackoutStart.toString(DateTimeFormat.shortTime()) +
                " - " + blackoutTime.blackoutEnd.toString(DateTimeFormat.shortTime());
    }

    /**
     * Tests the batch's scheduled start, not the current time.
     */
    public boolean inBlackout()
    {
        return NewBatch.dateIsInBlackout(startDateTime);
    }
}
