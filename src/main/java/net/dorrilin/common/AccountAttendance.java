/*
 * Shows attendance for the whole account or, when the classID extra is nonzero, for one class and
 * term. The list has a Totals summary section followed by one section per date. accountLoaded
 * first collects contact details from the account's organizations for the contact menu. It then
 * uses stored attendance unless it is missing or stale, in which case LoadAttendanceTask downloads
 * it, saves it and rebuilds the rows. Rows mix header Strings with Maps of display text that
 * AttendanceListAdapter reads.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAttendance extends PLAccountActivity {

	protected ListView listView;
	/**
	 * Kept so onDestroy can cancel a download that is still running.
	 */
	private AsyncTask loadAttendanceTask;
	private int classID, termID;
	/**
	 * Both stay null until accountLoaded finds a valid value; the contact dialog and
	 * setupOptionsMenu read them.
	 */
	private String schoolPhoneNumber, schoolEmailAddress;

	@Override
	protected String getAnalyticsViewTitle() {
		return classID != 0 ? "Class Attendance" : "Attendance";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_items);

		((TextView) findViewById(android.R.id.empty)).setText(R.string.No_attendance_violations);

		listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));

		classID = getIntent().getIntExtra("classID", 0);
		termID = getIntent().getIntExtra("termID", 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadAttendanceTask != null) {
			loadAttendanceTask.cancel(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The item is always added and then hidden by setupOptionsMenu when no contact value is
		// known. Because accountLoaded also calls setupOptionsMenu, the visibility comes out right
		// whichever of the two runs first.
		menu.add(Menu.NONE, R.id.menu_send, Menu.NONE, getString(R.string.Contact_the_placeholder,
				PLUtil.getOrgLabel(false))).setIcon(R.drawable.ic_message_unread).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);

		setupOptionsMenu();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		if (itemID == R.id.menu_send) {
			// Only the options whose values are set are offered. The click handler therefore
			// compares labels, not positions: with only an email set, which == 0 means Email.
			final List contactOptions = new ArrayList();
			if (schoolPhoneNumber != null) {
				contactOptions.add(getString(R.string.Call));
			}
			if (schoolEmailAddress != null) {
				contactOptions.add(getString(R.string.Email));
			}

			PLUtil.getAlertDialogBuilder(this)
					.setTitle(getString(R.string.Contact_the_placeholder, PLUtil.getOrgLabel(false)))
					.setItems((String[]) contactOptions.toArray(new String[0]), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (getString(R.string.Call).equals(contactOptions.get(which))) {
								PLUtil.analyticsTrackEvent(AccountAttendance.this, "Call");
								PLUtil.callPhone(schoolPhoneNumber, AccountAttendance.this);
							} else if (getString(R.string.Email).equals(contactOptions.get(which))) {
								PLUtil.analyticsTrackEvent(AccountAttendance.this, "Email");
								PLUtil.sendEmail(schoolEmailAddress, AccountAttendance.this);
							}
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
		}

		return super.onOptionsItemSelected(item);
	}

	private void setupOptionsMenu() {
		// Does nothing until the action menu exists; onCreateOptionsMenu calls it again once the
		// menu is built.
		if (action_menu != null) {
			action_menu.findItem(R.id.menu_send).setVisible(
					PLUtil.validateString(schoolPhoneNumber) || PLUtil.validateString(schoolEmailAddress));
		}
	}

	@Override
	protected void accountLoaded() {
		// The first valid phone and the first valid email may come from different organizations;
		// later organizations never overwrite an earlier value.
		List orgList = account.getOrganizations();
		for (int i = 0; i < orgList.size(); i++) {
			Map organization = (Map) orgList.get(i);

			if (schoolPhoneNumber == null && PLUtil.validateString((String) organization.get("phoneNumber"))) {
				schoolPhoneNumber = (String) organization.get("phoneNumber");
			}
			if (schoolEmailAddress == null && PLUtil.validateString((String) organization.get("emailAddress"))) {
				schoolEmailAddress = (String) organization.get("emailAddress");
			}
		}

		setupOptionsMenu();

		// Passing true treats stale stored data as absent, so a null here means a download is
		// needed.
		List attendanceRows = getAttendanceRows(true);

		// See if we need to load attendance
		if (attendanceRows == null) {
			// Load attendance from API
			loadAttendanceTask = new LoadAttendanceTask().execute();
		} else {
			// Use local attendance
			listView.setAdapter(new AttendanceListAdapter(attendanceRows));
			viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
		}
	}

	/**
	 * Returns null when checkStale is true and the data is stale, when nothing is stored, or when
	 * parsing fails.
	 */
	private List getAttendanceRows(boolean checkStale) {
		JSONObject attendance = null;

		// Get local attendance
		if (classID != 0) {
			if (!checkStale
					|| !PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_ATTENDANCE, accountID, classID, termID)) {
				attendance = account.getAttendanceForClass(classID, termID);
			}
		} else {
			if (!checkStale || !PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_ATTENDANCE, accountID)) {
				attendance = account.getAllAttendance();
			}
		}

		List attendanceRows = null;
		if (attendance != null) {
			try {
				attendanceRows = new ArrayList();

				// getJSONArray throws if "details" or "summary" is absent, which nulls the whole
				// result.
				JSONArray attendanceDetails = attendance.getJSONArray("details");
				JSONArray attendanceSummary = attendance.getJSONArray("summary");
				// The Totals header is added only when the summary has entries. Each entry maps
				// description, code and count to text1, text2 and detailText.
				if (attendanceSummary != null && attendanceSummary.length() > 0) {
					attendanceRows.add(getString(R.string.Totals));
					for (int summaryIndex = 0; summaryIndex < attendanceSummary.length(); summaryIndex++) {
						JSONObject summaryGroup = attendanceSummary.getJSONObject(summaryIndex);

						Map attendanceRow = new HashMap();
						attendanceRow.put("text1", summaryGroup.optString("description"));
						attendanceRow.put("text2", summaryGroup.optString("code"));
						attendanceRow.put("detailText", summaryGroup.optString("count"));
						attendanceRows.add(attendanceRow);
					}
				}

				// "details" holds one inner array per date, and the date header is taken from that
				// array's first entry only. An empty inner array adds no rows.
				for (int detailsIndex = 0; detailsIndex < attendanceDetails.length(); detailsIndex++) {
					JSONArray attendanceDate = attendanceDetails.getJSONArray(detailsIndex);
					if (attendanceDate != null && attendanceDate.length() > 0) {
						for (int dateIndex = 0; dateIndex < attendanceDate.length(); dateIndex++) {
							JSONObject attendanceClass = attendanceDate.getJSONObject(dateIndex);

							if (dateIndex == 0) {
								attendanceRows.add(DateTime
										.parse(attendanceClass.optString("date"), PLUtil.getApiDateFormat())
										.toString(DateTimeFormat.forPattern("EEE, MMM d, yyyy")));
							}

							// Detail rows carry no detailText, so the adapter clears that field
							// for them.
							Map attendanceRow = new HashMap();
							attendanceRow.put("text1", attendanceClass.optString("description"));
							attendanceRow.put("text2", attendanceClass.optString("courseName"));
							attendanceRows.add(attendanceRow);
						}
					}
				}
			} catch (JSONException e) {
				PLLog.printStackTrace(e);
				attendanceRows = null;
			}
		}

		return attendanceRows;
	}

	/**
	 * Returns rows built from the fresh data, or null when the download fails or its JSON cannot
	 * be parsed.
	 */
	private class LoadAttendanceTask extends AsyncTask<Void, Void, List> {

		@Override
		protected List doInBackground(Void... params) {
			// Download attendance
			JSONObject attendance = Api.accountAttendance(accountID, classID, termID);

			if (attendance != null) {
				// Attendance was downloaded, save it to database
				if (classID != 0) {
					account.setAttendanceForClass(attendance, classID, termID);
				} else {
					account.setAllAttendance(attendance);
				}
				// A database failure is only logged, and then no update time is recorded.
				try {
					db.getAccounts().update(account);
					if (classID != 0) {
						PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_ATTENDANCE, accountID, classID, termID);
					} else {
						PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_ATTENDANCE, accountID);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}

				// The staleness check is skipped because the data was just downloaded, even if
				// recording its update time failed.
				return getAttendanceRows(false);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(List attendanceRows) {
			if (attendanceRows == null) {
				// Show error
				PLUtil.getAlertDialogBuilder(AccountAttendance.this).setTitle(R.string.error)
						.setMessage(getString(R.string.unable_to_retrieve, "attendance information"))
						.setNeutralButton(android.R.string.ok, null).show();
			} else {
				// Setup list and transition
				listView.setAdapter(new AttendanceListAdapter(attendanceRows));
				viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
			}
		}
	}

	private class AttendanceListAdapter extends ArrayAdapter {

		/**
		 * types must match the number of distinct values getItemViewType returns, for view
		 * recycling.
		 */
		private int types = 2, HEADER = 0, CLASS = 1;

		public AttendanceListAdapter(List attendanceRows) {
			super(AccountAttendance.this, -1, attendanceRows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			// Recycled views come from the same type, so a detail row's tag always holds a
			// ViewHolder.
			if (convertView == null) {
				if (type == HEADER) {
					convertView = PLUtil.inflate(R.layout.simple_list_header_item, parent);
				} else {
					ViewHolder viewHolder = new ViewHolder();
					convertView = PLUtil.inflate(R.layout.two_line_detail_row, parent);
					viewHolder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
					viewHolder.text2 = (TextView) convertView.findViewById(android.R.id.text2);
					viewHolder.detailText = (TextView) convertView.findViewById(R.id.detailText);
					convertView.setTag(viewHolder);
				}
			}
			if (type == HEADER) {
				((TextView) convertView).setText((String) getItem(position));
			} else {
				Map attendanceClass = (Map) getItem(position);
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();

				viewHolder.text1.setText((String) attendanceClass.get("text1"));
				viewHolder.text2.setText((String) attendanceClass.get("text2"));
				// Visibility is set on every bind because recycled rows keep their previous state.
				viewHolder.text2.setVisibility(PLUtil.validateString((String) attendanceClass.get("text2")) ?
						View.VISIBLE : View.GONE);

				if (PLUtil.validateString((String) attendanceClass.get("detailText"))) {
					viewHolder.detailText.setText((String) attendanceClass.get("detailText"));
				} else {
					// Cleared so a recycled summary row's count does not appear on a detail row.
					viewHolder.detailText.setText("");
				}
			}

			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			return String.class.isInstance(getItem(position)) ? HEADER : CLASS;
		}

		@Override
		public int getViewTypeCount() {
			return types;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row, headers included, is disabled, so nothing in the list responds to clicks.
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		private class ViewHolder {
			TextView text1, text2, detailText;
		}
	}
}
