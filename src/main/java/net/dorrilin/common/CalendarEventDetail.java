/*
 * Shows one calendar event, loaded from the local database by the "eventID" intent extra. onCreate
 * fills the detail layout once with the event's color, title, time range, location, calendar and
 * organization label, description, notes preview, and its linked accounts and documents. The
 * public methods that take a View act on that loaded event, so they rely on onCreate having found
 * it. Notes are edited in CalendarEventNotes, which is started for a result; onActivityResult
 * takes back the updated event and redraws the notes preview. My Events membership is a set of
 * event ID strings read and written through CalendarEvent, toggled here and announced by a
 * broadcast.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrilin.common.model.CalendarEvent;

import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventDetail extends PLActivity {
    /**
     * Request code that addEditNotes passes to startActivityForResult and that onActivityResult
     * matches before reading the returned event.
     */
    private final static int NOTES_RESULT_CODE = 11;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Event Details";
    }

    /**
     * Taken from the "eventID" extra; it is also the key looked up in and added to the My Events
     * set.
     */
    private String eventID;
    private CalendarEvent event;

    /**
     * Palette that updateColor steps through, wrapping back to the first entry after the last.
     */
    private static final int[] COLORS = {
            R.color.calendar_red,
            R.color.calendar_orange,
            R.color.calendar_yellow,
            R.color.calendar_green,
            R.color.calendar_blue,
            R.color.calendar_purple,
            R.color.calendar_brown
    };
    /**
     * Waits 2 seconds on a new Timer, then on the UI thread paints the color view with COLORS[i]
     * and schedules itself again with the next index, so the colors keep cycling. With seven
     * colors and i = 6, the next index is (6 + 1) % 7 = 0.
     */
    private void updateColor(final int i) {
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                CalendarEventDetail.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.color).setBackgroundColor(PLApplication.getContext().getResources().getColor(COLORS[i]));
                        updateColor((i + 1) % COLORS.length);
                    }
                });
            }
        }, 2000);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_event_detail);
        setTitle(getString(R.string.Event_Details));

        event = null;
        // A missing extra leaves eventID null, so the query is skipped and the error branch below
        // runs.
        eventID = getIntent().getStringExtra("eventID");
        // CalendarEvent class is the data model for calendar event objects
        if (eventID != null) {
            try {
                event = db.getEvents().queryForId(eventID);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
                // event is still null, so the error below is shown
            }
        }

        if (event == null) {
            showError("Error loading event.");
        } else {
            int color = event.getCalendar().getColor();
            String summary = event.getSummary();
            String location = event.getLocation();
            DateTime eventStart = event.getStart();
            DateTime eventEnd = event.getEnd();
            String description = event.getDescription();
            boolean allDay = event.isAllDay();
            event.getRrule();
            String calendarName = event.getCalendar().getName();
            String orgName = "";
            if (event.getCalendar().getOrganization() != null) {
                orgName = event.getCalendar().getOrganization().getName();
            }
            // Joins the calendar name and the organization name with a newline. A calendar "Board"
            // with organization "North Club" gives "Board\nNorth Club". A calendar named
            // "Calendar", in any letter case, with the same organization gives only "North Club".
            String calOrgLabel = "";
            if (PLUtil.validateString(calendarName) && !"calendar".equalsIgnoreCase(calendarName)) { // avoid displaying "Calendar" as calendar name
                calOrgLabel = calendarName;
            }
            if (PLUtil.validateString(orgName)) {
                // The newline is added only when the calendar name already went in, so the label
                // never starts with a blank line.
                calOrgLabel += (calOrgLabel.isEmpty()? "" : "\n") + orgName;
            }
            notes = event.getNotes();

            findViewById(R.id.color).setBackgroundColor(color);
            ((TextView)findViewById(R.id.summary)).setText(summary);

            String time = "";
            // Counts the event as one day when the end, moved back one minute, falls on the
            // start's date. An event from 00:00 to the next day's 00:00 therefore counts as a
            // single day and not two.
            if (eventStart.toLocalDate().equals(eventEnd.minusMinutes(1).toLocalDate())) {
                if (allDay) {
                    // Single all-day event: one full date, such as a weekday, month name, day and
                    // year, followed by " (All Day)".
                    time += eventStart.toString(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy")) + " (All Day)";
                } else {
                    time += eventStart.toString(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy"));
                    // Single-day timed event: the date on one line, then "From h:mm a to h:mm a"
                    // on the next.
                    time += "\nFrom " + eventStart.toString(DateTimeFormat.forPattern("h:mm a")) + " to " + eventEnd.toString(DateTimeFormat.forPattern("h:mm a"));
                }
            } else {
                if (allDay) {
                    DateTimeFormatter format = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy");
                    // Multi-day all-day event: the start date, " to", and then the end date on a
                    // new line. The end date is formatted from eventEnd itself, without the
                    // one-minute shift used in the test above.
                    time = eventStart.toString(format) + " to\n" + eventEnd.toString(format) + " (All Day)";
                } else {
                    // Multi-day timed event: the start and end each carry a date and a time, on
                    // two lines.
                    DateTimeFormatter format = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a");
                    time += eventStart.toString(format);
                    time += "\n" + eventEnd.toString(format);
                }
            }
            ((TextView)findViewById(R.id.time)).setText(time);

            if (PLUtil.validateString(location)) {
                ((TextView)findViewById(R.id.location)).setText(location);
                // A visible location gets a 5dp gap below the time text.
                View v = findViewById(R.id.time);
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), PLUtil.toDP(5));
            } else {
                findViewById(R.id.location).setVisibility(View.GONE);
            }

            if (PLUtil.validateString(calOrgLabel)) {
                ((TextView)findViewById(R.id.calendar_org)).setText(calOrgLabel);
            } else {
                findViewById(R.id.calendar_org).setVisibility(View.GONE);
            }

            if (PLUtil.validateString(description)) {
                ((TextView)findViewById(R.id.description)).setText(description.trim());
                // Runs after setText so that web URLs and email addresses in the trimmed
                // description become clickable links.
                Linkify.addLinks(((TextView)findViewById(R.id.description)), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            } else {
                findViewById(R.id.descriptionHeader).setVisibility(View.GONE);
                findViewById(R.id.description).setVisibility(View.GONE);
            }

            // The My Events row shows only when the "myEventsEnabled" setting is on. The false
            // argument only draws the current star state and leaves the stored set unchanged.
            if (!PLUtil.getSetting("myEventsEnabled", false)) {
                findViewById(R.id.myEvents).setVisibility(View.GONE);
            } else {
                setupAddToMyEvents(false);
            }

            // Without a survey URL the Evaluate row is hidden, since evaluateEvent builds its link
            // from that URL.
            if (!PLUtil.validateString(event.getCalendar().getSurveyUrl())) {
                findViewById(R.id.evaluateEvent).setVisibility(View.GONE);
            }

            setNotesText();

            // Render accounts
            String jAccounts = event.getAccounts();
            // Accounts arrive as a JSON array string of objects that carry "name" and "accountID".
            // A parse error is only logged, and rendering goes on with the documents.
            if (PLUtil.validateString(jAccounts)) {
                try {
                    JSONArray accounts = new JSONArray(jAccounts);
                    if (accounts != null && accounts.length() != 0) {
                        findViewById(R.id.accountsHeader).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.accountsHeader)).setText(PLUtil.getSetting("calendarEventLabelsAccounts", "Accounts"));
                        findViewById(R.id.accountsList).setVisibility(View.VISIBLE);
                        ViewGroup list = (ViewGroup)findViewById(R.id.accountsList);
                        // Each row makes a divider that is added only before the next row. Rows
                        // are therefore separated, and no divider follows the last one. Array
                        // entries that are not objects are skipped and get no divider.
                        View divider = null;
                        for (int i = 0; i < accounts.length(); i++) {
                            final JSONObject account = accounts.optJSONObject(i);
                            if (account != null) {
                                if (divider != null) list.addView(divider);
                                TextView row = (TextView)PLUtil.inflate(this, R.layout.simple_list_row, list);
                                row.setText(account.optString("name"));
                                row.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        PLUtil.analyticsTrackEvent(CalendarEventDetail.this, "View account", account.optString("name"));
                                        Intent i = new Intent(CalendarEventDetail.this, AccountInfo.class);
                                        // optInt gives 0 when "accountID" is absent.
                                        i.putExtra("accountID", account.optInt("accountID"));
                                        i.putExtra("inDirectory", true);
                                        startActivity(i);
                                    }
                                });
                                list.addView(row);
                                divider = PLUtil.inflate(R.layout.list_divider_manual, list);
                            }
                        }
                    }
                } catch (JSONException e) {
                    PLLog.printStackTrace(e);
                }
            }

            // Render documents
            String jDocuments = event.getDocuments();
            // Same layout as the accounts: a JSON array of objects, where each row opens its "url"
            // in CustomLink with "name" as the title.
            if (PLUtil.validateString(jDocuments)) {
                try {
                    JSONArray documents = new JSONArray(jDocuments);
                    if (documents != null && documents.length() != 0) {
                        findViewById(R.id.documentsHeader).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.documentsHeader)).setText(PLUtil.getSetting("calendarEventLabelsDocuments", "Documents"));
                        findViewById(R.id.documentsList).setVisibility(View.VISIBLE);
                        ViewGroup list = (ViewGroup)findViewById(R.id.documentsList);
                        View divider = null;
                        for (int i = 0; i < documents.length(); i++) {
                            final JSONObject document = documents.optJSONObject(i);
                            if (document != null) {
                                if (divider != null) list.addView(divider);
                                TextView row = (TextView)PLUtil.inflate(this, R.layout.simple_list_row, list);
                                row.setText(document.optString("name"));
                                row.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        PLUtil.analyticsTrackEvent(CalendarEventDetail.this, "View document", document.optString("name"));
                                        Intent i = new Intent(CalendarEventDetail.this, CustomLink.class);
                                        i.putExtra("url", document.optString("url"));
                                        i.putExtra("title", document.optString("name"));
                                        startActivity(i);
                                    }
                                });
                                list.addView(row);
                                divider = PLUtil.inflate(R.layout.list_divider_manual, list);
                            }
                        }
                    }
                } catch (JSONException e) {
                    PLLog.printStackTrace(e);
                }
            }

            // The device-calendar row is kept only when some installed activity can handle the
            // event's intent. Otherwise the row is hidden and addToDeviceCalendarIntent stays
            // null.
            Intent i = event.getAddToDeviceIntent();
            if (getPackageManager().queryIntentActivities(i, 0).isEmpty()) {
                findViewById(R.id.deviceCalendar).setVisibility(View.GONE);  // Hide the device intent
            } else {
                addToDeviceCalendarIntent = i;
                PLLog.error("intent: " + addToDeviceCalendarIntent);
            }

            // The loading state is cleared only on this path; the error path uses showError
            // instead.
            showLoading(false);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK notes result is used. CalendarEventNotes sets RESULT_OK, together with
        // the "event" extra, when back is pressed.
        if (resultCode == RESULT_OK) {
            if (requestCode == NOTES_RESULT_CODE) {
                // Replaces the in-memory event with the edited copy, so the preview and later
                // handlers see the new notes.
                event = (CalendarEvent)data.getSerializableExtra("event");
                setNotesText();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private String notes;
    /**
     * Builds the notes preview from event.getNotes(): line breaks become spaces, and text longer
     * than 50 characters is cut to 50 plus "...". A 60-character note shows its first 50
     * characters and "...", 53 in all. Empty notes show the Add notes prompt instead.
     */
    public void setNotesText() {
        String notes = event.getNotes();
        if (PLUtil.validateString(notes)) {
            notes = notes.replaceAll("\n", " ");

            int numChars = 50;
            if (notes.length() > numChars) {
                notes = notes.substring(0, numChars) + "...";
            }

            ((TextView) findViewById(R.id.notes)).setText(PLUtil.apply2LineStyle(getString(R.string.My_notes), notes));
        } else {
            ((TextView) findViewById(R.id.notes)).setText(R.string.Add_notes);
        }
    }

    private Intent addToDeviceCalendarIntent;

    /**
     * With sendUpdates false, this only draws the star for the current membership. With true, it
     * flips eventID in or out of the set, logs the action, draws the new star, saves the set and
     * broadcasts the change. For example, an event already in the set is removed on a tap, and the
     * plain star is drawn.
     */
    private void setupAddToMyEvents(boolean sendUpdates) {
        Set<String> ids = CalendarEvent.getMyEvents();
        boolean inMyEvents = ids.contains(eventID);
        boolean newState = inMyEvents;
        if (sendUpdates) { //Now do stuff after the user tapped
            if (inMyEvents) {
                PLUtil.analyticsTrackEvent(this, "Remove from my events", event.getSummary());
                ids.remove(eventID);
            } else {
                PLUtil.analyticsTrackEvent(this, "Add to my events", event.getSummary());
                ids.add(eventID);

            }

            newState = !newState;
        }

        //Set "added" status
        int drawable = newState ? R.drawable.star_highlighted : R.drawable.star;
        ((TextView)findViewById(R.id.myEventsTextView)).setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
        if (sendUpdates) {
            // The set is saved only on a tap, after the icon has been updated.
            CalendarEvent.setMyEvents(ids);
            PLUtil.sendBroadcast(Constants.BROADCAST_MY_EVENTS_CHANGED);  // Really just "broadcast that something in My Events changed"
        }
    }

    //Listen for changes to the button
    public void addToMyEvents(View v) {
        setupAddToMyEvents(true);
    }

    public void addToDeviceCalendar(View v) {
        PLUtil.analyticsTrackEvent(this, "Add to device calendar", event.getSummary());
        startActivity(addToDeviceCalendarIntent);
    }

    public void evaluateEvent(View v) {
        PLUtil.analyticsTrackEvent(this, "Evaluate", event.getSummary());
        try {
            // Adds "&rn=" and the UTF-8, URL-encoded summary to the survey URL, so the URL is
            // expected to already hold a query string. A summary "Open House" becomes
            // "&rn=Open+House".
            PLUtil.visitWebsite(event.getCalendar().getSurveyUrl() + "&rn=" + URLEncoder.encode(event.getSummary(), "utf8"), this);
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(this, getString(R.string.error_occurred_short), Toast.LENGTH_SHORT).show();
            PLLog.printStackTrace(e);
        }
    }

    public void addEditNotes(View v) {
        Intent intent = new Intent(this, CalendarEventNotes.class);
        intent.putExtra("event", event);
        startActivityForResult(intent, NOTES_RESULT_CODE);
    }
}
