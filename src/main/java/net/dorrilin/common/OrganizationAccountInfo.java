/*
 * Shows a directory entry for one account: a header with name, title and organization, then email,
 * phone, bio, photo, class sections and calendar events. onCreate shows the stored
 * DirectoryAccount at once when it exists and is not stale. Otherwise it shows a loading overlay
 * and starts a background task that fetches the account, merges it into or creates the record, and
 * saves it with its update time. The task then calls showInfo, or shows an error dialog that
 * closes the screen. Tapping an event goes through openEvent, which stores the calendar and event
 * locally and opens the event detail screen.
 */
package net.dorrilin.common;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.sql.SQLException;

import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.DirectoryAccount;
import net.dorrilin.common.model.Organization;

import org.holoeverywhere.widget.TextView;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationAccountInfo extends PLActivity {

	private String title;
	private int accountID;
	private String orgName;
	private AsyncTask loadAccountTask;
	protected DirectoryAccount person;
	protected Organization organization;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Directory - Account Info";
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_directory_view);
		setTitle(R.string.Account_Info);

		Bundle b = getIntent().getExtras();

		// The trailing newline makes "title\norganization" the header's second line; the title
		// part is empty when the extra is absent or invalid.
		title = PLUtil.validateString(b.getString("accountTitle")) ? b.getString("accountTitle").trim() + "\n" : "";
		orgName = getIntent().getStringExtra("orgName");

		((TextView) findViewById(R.id.headerText)).setText(PLUtil.apply2LineStyle(b.getString("name"), title + orgName));
		accountID = b.getInt("id");

		try {
			// queryForId gives null when the account was never stored. The staleness key (ACCOUNT,
			// id, "directory") matches the one LoadAccountTask writes after saving.
			person = db.getDirectoryAccounts().queryForId(accountID);
			if (person != null && !PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT, Integer.valueOf(accountID), "directory")) {
				showInfo();
			} else {
				findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);

				loadAccountTask = new LoadAccountTask().execute();
			}

		} catch (SQLException e) {
			PLLog.printStackTrace(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (loadAccountTask != null) {
			// cancel(true) interrupts the fetch, and onPostExecute is skipped, so showInfo and the
			// error dialog never touch a destroyed activity.
			loadAccountTask.cancel(true);
		}
	}

	public void callPhone(View v) {
        PLUtil.analyticsTrackEvent(this, "Call");
        PLUtil.callPhone(person.getPhone(), this);
    }

	public void sendEmail(View v) {
        PLUtil.analyticsTrackEvent(this, "Email");
        PLUtil.sendEmail(person.getEmail(), this);
    }

	/**
	 * person is null until the first load finishes, and taps before then are ignored.
	 */
	public void viewImage(View v) {
        if(person != null) {
            PLUtil.viewImage(this, PLUtil.getCachedFile(person.getImage()));
        }
	}

	/**
	 * Draws a photo that finished downloading; extraID is not used because the screen has only one
	 * profile image view.
	 */
	@Override
	protected void getAndFetchStaticResourceComplete(File f, Object extraID, Object extra) {
		((ImageView) findViewById(R.id.profileImage)).setImageBitmap(PLUtil.decodeFile(f, Constants.profile_picture_size,
				Constants.profile_picture_size));
	}

	protected void showInfo() {
		boolean hasData = false;

		findViewById(R.id.loading_overlay).setVisibility(View.GONE);

        // The header is rebuilt only when the intent lacked a title or organization that the
        // record has. With no accountTitle extra and a record title "Teacher", title becomes
        // "Teacher\n".
        if((!PLUtil.validateString(title) && PLUtil.validateString(person.getTitle())) || (!PLUtil.validateString(orgName) && PLUtil.validateString(person.getOrgName()))) {
            title = PLUtil.validateString(person.getTitle()) ? person.getTitle().trim() + "\n" : "";
            orgName = person.getOrgName();
            ((TextView) findViewById(R.id.headerText)).setText(PLUtil.apply2LineStyle(person.getName(), title + orgName));
        }

		// Each section is made visible only when its value validates. hasData records whether
		// anything was shown, and the empty view appears only if nothing was; the photo does not
		// count.
		if (PLUtil.validateString(person.getEmail())) {
			hasData = true;
			findViewById(R.id.email).setVisibility(View.VISIBLE);
			findViewById(R.id.email_header).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.email)).setText(person.getEmail());
		}

		if (PLUtil.validateString(person.getPhone())) {
			hasData = true;
			findViewById(R.id.phone).setVisibility(View.VISIBLE);
			findViewById(R.id.phone_header).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.phone)).setText(person.getPhone());
		}

		if (PLUtil.validateString(person.getBio())) {
			hasData = true;
			((TextView) findViewById(R.id.bio_content)).setText(person.getBio());
			findViewById(R.id.bio_header).setVisibility(View.VISIBLE);
			findViewById(R.id.bio_content).setVisibility(View.VISIBLE);
		}

		// A cached photo is drawn now; otherwise the download result arrives later in
		// getAndFetchStaticResourceComplete.
		File img = getAndFetchStaticResource(person.getImage());
		if (img != null) {
			((ImageView) findViewById(R.id.profileImage)).setImageBitmap(PLUtil.decodeFile(img, Constants.profile_picture_size,
					Constants.profile_picture_size));
		}

		// Sections are stored as JSON text and parsed here. A divider goes between items, never
		// after the last one. hasData is set even when the parsed array is empty.
		if (PLUtil.validateString(person.getSections())) {
			hasData = true;
			JSONArray sections = Api.makeJsonArray(person.getSections());
			if (sections.length() != 0) {
				ViewGroup sectionsContainer = (ViewGroup) findViewById(R.id.classes);
				TextView tv;
				for (int i = 0; i < sections.length(); i++) {
					tv = (TextView) PLUtil.inflate(R.layout.simple_list_row, sectionsContainer);
					tv.setText(sections.optJSONObject(i).optString("name"));

					sectionsContainer.addView(tv);
					if (i < sections.length() - 1) {
						sectionsContainer.addView(PLUtil.inflate(R.layout.list_divider_manual, sectionsContainer));
					}
				}
				sectionsContainer.setVisibility(View.VISIBLE);
				findViewById(R.id.classes_header).setVisibility(View.VISIBLE);
			}
		}

		if (PLUtil.validateString(person.getCalendarEvents())) {
			hasData = true;
			final JSONArray events = Api.makeJsonArray(person.getCalendarEvents());
			ViewGroup eventGroup = (ViewGroup) findViewById(R.id.events);
			TextView tv;
			// Formats the start as full weekday, month name, day and year, then 12-hour time with
			// AM/PM; the stored value is parsed with the API date format first.
			final DateTimeFormatter fmt = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a");
			for (int i = 0; i < events.length(); i++) {
				final JSONObject event = events.optJSONObject(i);
				// Null entries are skipped. The click listener captures this event so the tap
				// opens the matching event.
				if (event != null) {
					tv = (TextView) PLUtil.inflate(R.layout.simple_list_row_wrap_content, eventGroup);
					String date = DateTime.parse(event.optString("startDateTime"), PLUtil.getApiDateFormat()).toString(
							fmt);
					tv.setText(PLUtil.apply2LineStyle(event.optString("summary"), date));
					tv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							openEvent(OrganizationAccountInfo.this, event, person.getCalendars());
						}
					});

					eventGroup.addView(tv);
					if (i < events.length() - 1) {
						eventGroup.addView(PLUtil.inflate(R.layout.list_divider_manual, eventGroup));
					}
				}
			}
			eventGroup.setVisibility(View.VISIBLE);
			findViewById(R.id.events_header).setVisibility(View.VISIBLE);
		}

		if (!hasData) {
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Static so other screens can open an event the same way. calendarsJson maps calendar ids to
	 * calendar objects, and the event's "calendarID" selects one. When that JSON cannot be parsed
	 * into an object, nothing happens. The calendar and the event are stored first, because the
	 * detail screen receives only the stored event's _ID as a string.
	 */
	static void openEvent(PLActivity activity, JSONObject event, String calendarsJson) {
		try {
			JSONObject calendars = Api.makeJsonObject(calendarsJson);
			if (calendars != null) {
				PLUtil.analyticsTrackEvent(activity, "View event");
				JSONObject jCal = calendars.optJSONObject(event.optString("calendarID"));
				Cal cal = Cal.insertOrUpdate(jCal, activity.db.getCalendars());
				ContentValues cv = CalendarEvent.insertOrUpdate(event, activity.db, cal);
				Intent i = new Intent(activity, CalendarEventDetail.class);
				i.putExtra("eventID", cv.getAsString(BaseColumns._ID));
				activity.startActivity(i);
			}
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
		}
	}

	private class LoadAccountTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			// Runs on a worker thread and replaces or updates the person field that the UI thread
			// reads. A failed fetch leaves any stored record as it was, so a stale entry is still
			// shown; the error dialog appears only when nothing was ever stored.
			JSONObject account = Api.DirectoryStaffInfoGet(accountID);
			if (account != null) {
				if (person != null) {
					person.updateFromJson(account);
				} else {
					person = new DirectoryAccount(account);
				}

				// cache the person in the db
				try {
					db.getDirectoryAccounts().createOrUpdate(person);
					// The update time is written only after the save succeeds, so a failed save
					// keeps the entry stale and it is fetched again next time.
					PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT, accountID, "directory");
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Without any account data the screen has nothing to show, so dismissing the dialog
			// with OK finishes the activity.
			if (person == null) {
				PLUtil.getAlertDialogBuilder(OrganizationAccountInfo.this).setMessage(R.string.error_occurred)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								OrganizationAccountInfo.this.finish();
							}
						}).show();
			} else {
				showInfo();
			}
		}
	}
}
