package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.DeliveryAddress;

import org.holoeverywhere.widget.TextView;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One account: its picture, name, grade, student IDs and organizations, then a row for each
 * account screen the account allows (classes, upcoming and missing assignments, attendance, bus
 * routes, one per library). Extras: "accountID" int (read by PLAccountActivity) and "inDirectory"
 * boolean. Opened from a directory it shows the account's directory phone and email, which call
 * and email, LinkedIn and Twitter, which open their page, its bio, classes and events, each event
 * opening CalendarEventDetail once it and its calendar are stored; otherwise it lists the
 * account's delivery addresses by type, each opening AccountEditDeliveryAddress, with a row to add
 * one of each type. The account is read again from the database when BROADCAST_ACCOUNT_CHANGED
 * names it.
 */
public class AccountInfo extends PLAccountActivity {

	private boolean inDirectory;
	private ViewGroup container;
	/**
	 * Whether the last view added to the container is a row, which then gets a divider before the
	 * next row.
	 */
	private boolean lastWasRow;

	private BroadcastReceiver accountChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Until the first load is done there is nothing to redraw.
			if (account != null && intent.getIntExtra("accountID", 0) == accountID) {
				try {
					Account changed = db.getAccounts().queryForId(accountID);
					if (changed != null) {
						account = changed;
						accountLoaded();
					}
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
				}
			}
		}
	};

	@Override
	protected String getAnalyticsViewTitle() {
		return inDirectory ? "Directory - Account Info" : "Account Info";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_info);
		setTitle(R.string.Account_Info);

		inDirectory = getIntent().getBooleanExtra("inDirectory", false);
		container = (ViewGroup) findViewById(R.id.container);

		PLUtil.registerReceiver(accountChangedReceiver, Constants.BROADCAST_ACCOUNT_CHANGED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		PLUtil.unregisterReceiver(accountChangedReceiver);
	}

	@Override
	protected void accountLoaded() {
		List<String> lines = Lists.newArrayList();
		if (PLUtil.validateString(account.getGradeLevel())) {
			lines.add(getString(R.string.Grade_placeholder, account.getGradeLevel()));
		}
		if (PLUtil.validateString(account.getStudentIDs())) {
			lines.add(getString(R.string.Student_ID_placeholder, account.getStudentIDs()));
		}
		for (Map<String, String> org : account.getOrganizations()) {
			if (PLUtil.validateString(org.get("name"))) {
				lines.add(org.get("name"));
			}
		}
		((TextView) findViewById(R.id.headerText)).setText(PLUtil.apply2LineStyle(account.getName(), Joiner.on("\n").join(lines)));

		// Without a cached picture the default stays until the download completes.
		File picture = getAndFetchStaticResource(account.getProfilePicUrl());
		if (picture != null) {
			setProfilePicture(picture);
		}

		container.removeAllViews();
		lastWasRow = false;

		if (account.canViewClasses()) {
			addRow(getString(R.string.Classes), null, getAccountIntent(AccountClasses.class));
		}
		if (account.canViewAssignments()) {
			addRow(getString(R.string.Upcoming_Assignments), null,
					getAccountIntent(AccountAssignments.class).putExtra("upcoming", true));
			if (account.missingAssignmentsEnabled()) {
				addRow(getString(R.string.Missing_Assignments), null,
						getAccountIntent(AccountAssignments.class).putExtra("missing", true));
			}
		}
		if (account.canViewAttendance()) {
			addRow(getString(R.string.Attendance), null, getAccountIntent(AccountAttendance.class));
		}
		ArrayList<Map<String, String>> busRoutes = account.getBusRoutes();
		if (!busRoutes.isEmpty()) {
			addRow(getString(R.string.Bus_Info), null, new Intent(this, AccountBusRoutes.class).putExtra("busRoutes", busRoutes));
		}
		for (Map<String, String> library : account.getLibraryInfoList()) {
			Intent intent = getAccountIntent(Library.class);
			intent.putExtra("title", getString(R.string.Library));
			intent.putExtra("orgID", Integer.parseInt(library.get("orgID")));
			intent.putExtra("url", library.get("url"));
			intent.putExtra("balance", library.get("balance"));
			// Library tests for the "app" extra itself.
			if (library.containsKey("app")) {
				intent.putExtra("app", library.get("app"));
			}
			addRow(getString(R.string.Library), getOrganizationName(library.get("orgID")), intent);
		}

		if (inDirectory) {
			final String phone = account.getDirectoryPhone();
			if (PLUtil.validateString(phone)) {
				addHeader(getString(R.string.Phone));
				addRow(phone, null, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PLUtil.analyticsTrackEvent(AccountInfo.this, "Call");
						PLUtil.callPhone(phone, AccountInfo.this);
					}
				});
			}
			final String email = account.getDirectoryEmail();
			if (PLUtil.validateString(email)) {
				addHeader(getString(R.string.Email));
				addRow(email, null, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PLUtil.analyticsTrackEvent(AccountInfo.this, "Email");
						PLUtil.sendEmail(email, AccountInfo.this);
					}
				});
			}
			addLink(R.string.LinkedIn, account.getDirectoryLinkedIn());
			addLink(R.string.Twitter, account.getDirectoryTwitter());
			if (PLUtil.validateString(account.getBio())) {
				addHeader(getString(R.string.Bio));
				addRow(account.getBio(), null, (View.OnClickListener) null);
			}
			if (PLUtil.validateString(account.getSections())) {
				addHeader(getString(R.string.Classes));
				JSONArray sections = Api.makeJsonArray(account.getSections());
				for (int i = 0; i < sections.length(); i++) {
					addRow(sections.optJSONObject(i).optString("name"), null, (View.OnClickListener) null);
				}
			}
			if (PLUtil.validateString(account.getCalendarEvents())) {
				addHeader(getString(R.string.Events));
				JSONArray events = Api.makeJsonArray(account.getCalendarEvents());
				for (int i = 0; i < events.length(); i++) {
					final JSONObject event = events.optJSONObject(i);
					addRow(event.optString("summary"), DateTime.parse(event.optString("startDateTime"), PLUtil.getApiDateFormat())
							.toString(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a")), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							OrganizationAccountInfo.openEvent(AccountInfo.this, event, account.getCalendars());
						}
					});
				}
			}
		} else {
			for (DeliveryAddress.Type type : DeliveryAddress.Type.values()) {
				addHeader(type.toString(true));
				for (DeliveryAddress address : account.getDeliveryAddresses()) {
					if (address.getType() == type) {
						String value = type == DeliveryAddress.Type.ADDRESS ? address.getFullAddress() : address.getValue();
						addRow(value, address.getLocation(),
								getAccountIntent(AccountEditDeliveryAddress.class).putExtra("deliveryAddressID", address.getId()));
					}
				}
				addRow(getString(R.string.Add_placeholder, type.toString(false)), null,
						getAccountIntent(AccountEditDeliveryAddress.class).putExtra("addressType", DeliveryAddress.Type.indexOf(type)));
			}
		}

		viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
	}

	@Override
	protected void getAndFetchStaticResourceComplete(File f, Object extraID, Object extra) {
		setProfilePicture(f);
	}

	private void setProfilePicture(File f) {
		((ImageView) findViewById(R.id.profileImage)).setImageBitmap(PLUtil.decodeFile(f, Constants.profile_picture_size,
				Constants.profile_picture_size));
	}

	/**
	 * The name of the account's organization with this id, or null.
	 */
	private String getOrganizationName(String orgID) {
		for (Map<String, String> org : account.getOrganizations()) {
			if (orgID.equals(org.get("id"))) {
				return org.get("name");
			}
		}
		return null;
	}

	private void addHeader(String text) {
		TextView header = (TextView) PLUtil.inflate(this, R.layout.simple_list_header_item, container);
		header.setText(text);
		container.addView(header);
		lastWasRow = false;
	}

	/**
	 * A header and a row with the link's name that opens its url, when there is a link.
	 */
	private void addLink(int header, final JSONObject link) {
		if (link != null) {
			addHeader(getString(header));
			addRow(link.optString("name"), null, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PLUtil.visitWebsite(link.optString("url"), AccountInfo.this);
				}
			});
		}
	}

	private void addRow(String text, String subText, final Intent intent) {
		addRow(text, subText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(intent);
			}
		});
	}

	/**
	 * A row with text and, when valid, subText under it.
	 */
	private void addRow(String text, String subText, View.OnClickListener listener) {
		if (lastWasRow) {
			container.addView(PLUtil.inflate(R.layout.list_divider_manual, container));
		}
		View row = PLUtil.inflate(this, R.layout.simple_list_row_two_line, container);
		((TextView) row.findViewById(android.R.id.text1)).setText(text);
		TextView subTextView = (TextView) row.findViewById(android.R.id.text2);
		if (PLUtil.validateString(subText)) {
			subTextView.setText(subText);
		} else {
			subTextView.setVisibility(View.GONE);
		}
		row.setOnClickListener(listener);
		container.addView(row);
		lastWasRow = true;
	}
}
