/*
 * Shows one of three assignment lists, chosen by intent extras. Upcoming or missing assignments
 * are grouped under day headers; a nonzero class ID with neither flag set shows one class's
 * assignments in Upcoming, Missing and All sections. accountLoaded either builds rows from JSON
 * already stored on the account, or starts LoadAssignmentsTask when that JSON is absent or stale.
 * The task downloads the JSON, saves it to the database, records the update time and builds rows
 * off the UI thread. Rows are a mixed list of header Strings and assignment JSONObjects, and
 * AssignmentsListAdapter picks a layout from each element's type.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAssignments extends PLAccountActivity {

	private ListView listView;
	/**
	 * Kept so onDestroy can cancel a download that is still running.
	 */
	private AsyncTask loadAssignmentsTask;
	/**
	 * missing and upcoming come from intent extras; reverseSort is a persisted setting that only
	 * getCombinedRows reads.
	 */
	private boolean missing, upcoming, reverseSort;
	/**
	 * Both default to 0; termID is always passed together with classID to storage, staleness
	 * checks and the API.
	 */
	private int classID, termID;

	@Override
	protected String getAnalyticsViewTitle() {
		// classID is tested first, so a class view reports "Class Assignments" whatever the flags
		// say.
		return classID != 0 ? "Class Assignments" : missing ? "Missing Assignments" : "Upcoming Assignments";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_items);

		missing = getIntent().getBooleanExtra("missing", false);
		upcoming = getIntent().getBooleanExtra("upcoming", false);
		reverseSort = PLUtil.getSetting("assignmentsReverseSort", false);
		classID = getIntent().getIntExtra("classID", 0);
		termID = getIntent().getIntExtra("termID", 0);

		listView = (ListView) findViewById(android.R.id.list);

		// upcoming outranks missing for both the title and the empty-list text; with neither flag
		// set the generic strings are used.
		setTitle(upcoming ? R.string.Upcoming_Assignments : missing ? R.string.Missing_Assignments : R.string.Assignments);
		((TextView) findViewById(android.R.id.empty))
				.setText(upcoming ? R.string.No_upcoming_assignments : missing ? R.string.No_missing_assignments :
						R.string.No_assignments);
		listView.setEmptyView(findViewById(android.R.id.empty));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only assignment rows can be clicked because the adapter disables header rows, so
				// this cast never meets a header String.
				JSONObject assignment = (JSONObject) listView.getItemAtPosition(position);
				Intent intent = new Intent(AccountAssignments.this, AccountAssignment.class);
				intent.putExtra("assignment", assignment.toString());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadAssignmentsTask != null) {
			loadAssignmentsTask.cancel(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Reversing only affects the combined class list, so the option is offered only when
		// neither day-list flag is set.
		if (!upcoming && !missing) {
			menu.add(Menu.NONE, R.id.menu_switch, Menu.NONE, R.string.Reverse_sort_order)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		if (itemID == R.id.menu_switch) {
			// The flag is flipped before the rebuild because getCombinedRows reads it. The list is
			// rebuilt from stored data without a new download, once a list is shown.
			reverseSort = !reverseSort;
			PLUtil.addSetting("assignmentsReverseSort", reverseSort);
			if (listView.getAdapter() != null) {
				listView.setAdapter(new AssignmentsListAdapter(upcoming || missing ? getDaysRows(upcoming ?
						account.getUpcomingAssignments() : account.getMissingAssignments()) : getCombinedRows()));
			}
		}

		// Passing on to the parent lets it handle every other menu item.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A download is needed when the current mode's stored data is missing or stale. Day lists
	 * count as missing when their string fails validateString; class data counts as missing when
	 * it is null. Staleness is keyed by "upcoming", "missing" or the class and term pair.
	 */
	protected void accountLoaded() {
		// See if we need to download assignments
		if ((upcoming && (!PLUtil.validateString(account.getUpcomingAssignments()) ||
				PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, accountID, "upcoming"))) ||
				(missing && (!PLUtil.validateString(account.getMissingAssignments()) ||
						PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, accountID, "missing"))) ||
				(classID != 0 && (account.getClassAssignment(classID, termID) == null || PLUtil
						.isResourceStale(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, accountID, classID, termID)))) {
			// Load assignments from API
			loadAssignmentsTask = new LoadAssignmentsTask().execute();
		} else {
			// Use local assignments data
			listView.setAdapter(new AssignmentsListAdapter(upcoming || missing ? getDaysRows(upcoming ?
					account.getUpcomingAssignments() : account.getMissingAssignments()) : getCombinedRows()));
			// Reached only on the local-data path; the download path switches views in
			// onPostExecute instead.
			viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
		}
	}

	/**
	 * Returns null when the stored string is not valid JSON.
	 */
	private List getDaysRows(String jsonString) {
		List daysRows = null;
		try {
			daysRows = getDaysRows(new JSONObject(jsonString));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return daysRows;
	}

	/**
	 * Expects an "order" array of API-format day strings and an "assignments" object keyed by
	 * those same strings. Each day adds a formatted header, then its assignments in array order.
	 * For example, two days holding two and one assignments give five rows: header, item, item,
	 * header, item.
	 */
	private List getDaysRows(JSONObject jsonObject) {
		List daysRows = null;
		try {
			daysRows = new ArrayList();

			JSONArray order = jsonObject.getJSONArray("order");
			JSONObject assignments = jsonObject.getJSONObject("assignments");

			for (int i = 0; i < order.length(); i++) {
				String day = order.getString(i);
				daysRows.add(DateTime.parse(day, PLUtil.getApiDateFormat()).toString(
						DateTimeFormat.forPattern("EEE, MMM d, yyyy")));

				// A day listed in "order" but absent from "assignments" throws here; the catch
				// then discards every row built so far and returns null.
				JSONArray daysAssignments = assignments.getJSONArray(day);
				for (int j = 0; j < daysAssignments.length(); j++) {
					daysRows.add(daysAssignments.getJSONObject(j));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			daysRows = null;
		}
		return daysRows;
	}

	/**
	 * Reads the class and term JSON stored on the account, so it must be saved there before this
	 * is called.
	 */
	private List getCombinedRows() {
		JSONObject jsonObject = account.getClassAssignment(classID, termID);
		List combinedRows = null;

		try {
			combinedRows = new ArrayList();

			// getJSONArray throws when a key is absent, so all three keys must be present even if
			// their arrays are empty.
			JSONArray allArray = jsonObject.getJSONArray("all");
			JSONArray upcomingArray = jsonObject.getJSONArray("upcoming");
			JSONArray missingArray = jsonObject.getJSONArray("missing");

			if (upcomingArray != null && upcomingArray.length() > 0) {
				combinedRows.add(getString(R.string.Upcoming));

				for (int i = 0; i < upcomingArray.length(); i++) {
					// reverseSort reverses each section on its own: with three items, i = 0, 1, 2
					// reads indices 2, 1, 0.
					combinedRows.add(upcomingArray.getJSONObject(reverseSort ? upcomingArray.length() - 1 - i : i));
				}
			}

			if (missingArray != null && missingArray.length() > 0) {
				combinedRows.add(getString(R.string.Missing));

				for (int i = 0; i < missingArray.length(); i++) {
					combinedRows.add(missingArray.getJSONObject(reverseSort ? missingArray.length() - 1 - i : i));
				}
			}

			if (allArray != null && allArray.length() > 0) {
				// The All header appears only when an earlier section added rows, so a class with
				// only "all" entries shows a plain list without headers.
				if (combinedRows.size() > 0) {
					combinedRows.add(getString(R.string.All));
				}

				for (int i = 0; i < allArray.length(); i++) {
					combinedRows.add(allArray.getJSONObject(reverseSort ? allArray.length() - 1 - i : i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			combinedRows = null;
		}

		return combinedRows;
	}

	/**
	 * Returns a ready adapter, or null when the download fails or its JSON cannot be turned into
	 * rows.
	 */
	private class LoadAssignmentsTask extends AsyncTask<Void, Void, AssignmentsListAdapter> {

		@Override
		protected AssignmentsListAdapter doInBackground(Void... params) {
			JSONObject assignments = Api.accountAssignments(accountID, upcoming, missing, classID, termID);

			if (assignments != null) {
				if (upcoming || missing) {
					// The response is parsed before it is saved, so JSON that cannot be read is
					// never stored for the day lists.
					List assignmentsRows = getDaysRows(assignments);
					if (assignmentsRows != null) {
						// Save assignments to database
						if (upcoming) {
							account.setUpcomingAssignments(assignments.toString());
						} else if (missing) {
							account.setMissingAssignments(assignments.toString());
						}
						// A database failure is only logged and the list is still shown. Since
						// setUpdatedTime follows update in the same try, no update time is
						// recorded in that case.
						try {
							db.getAccounts().update(account);
							PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, accountID,
									upcoming ? "upcoming" : "missing");
						} catch (SQLException e) {
							e.printStackTrace();
						}
						return new AssignmentsListAdapter(assignmentsRows);
					}
				} else {
					// Set on the account first because getCombinedRows reads it from there. If
					// parsing then fails, it stays on the in-memory account but is not written to
					// the database.
					account.setClassAssignment(assignments, classID, termID);
					List assignmentsRows = getCombinedRows();
					if (assignmentsRows != null) {
						try {
							db.getAccounts().update(account);
							PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, accountID, classID, termID);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						return new AssignmentsListAdapter(assignmentsRows);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(AssignmentsListAdapter listAdapter) {
			// null covers both a failed download and unreadable data.
			if (listAdapter == null) {
				// Show error
				PLUtil.getAlertDialogBuilder(AccountAssignments.this).setTitle(R.string.error)
						.setMessage(getString(R.string.unable_to_retrieve, "class information"))
						.setNeutralButton(android.R.string.ok, null).show();
			} else {
				PLLog.error("calling setup page after loading class");
				// Setup list and transition
				listView.setAdapter(listAdapter);
				viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
			}
		}
	}

	/**
	 * Adapter over the mixed rows: Strings are headers and JSONObjects are assignments. The
	 * resource id passed is -1 because getView inflates its own layouts.
	 */
	private class AssignmentsListAdapter extends ArrayAdapter {

		/**
		 * types must match the number of distinct values getItemViewType returns, so that ListView
		 * recycles views only within a type.
		 */
		private int types = 2, HEADER = 0, ASSIGNMENT = 1;

		public AssignmentsListAdapter(List assignmentsRows) {
			super(AccountAssignments.this, -1, assignmentsRows);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			// Recycled views come from the same view type, so an assignment row always gets a view
			// whose tag holds a ViewHolder.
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
				JSONObject assignment = (JSONObject) getItem(position);
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();

				// The description is shown when it passes validateString; otherwise the type is
				// shown.
				String assignmentTypeDescription = assignment.optString("description");
				if (PLUtil.validateString(assignmentTypeDescription)) {
					viewHolder.text1.setText(assignmentTypeDescription);
				} else {
					viewHolder.text1.setText(assignment.optString("type"));
				}

				// Class mode shows the score and a short due date such as "MMM d"; the day lists
				// show the course name instead. Visibility is set in both branches because
				// recycled rows keep their previous state.
				if (classID != 0) {
					String assignmentScore = assignment.optString("score");
					String assignmentDueDate = assignment.optString("dueDate");

					if (PLUtil.validateString(assignmentScore)) {
						viewHolder.text2.setText(assignmentScore);
						viewHolder.text2.setVisibility(View.VISIBLE);
					} else {
						viewHolder.text2.setVisibility(View.GONE);
					}
					if (PLUtil.validateString(assignmentDueDate)) {
						viewHolder.detailText.setText(DateTime.parse(assignment.optString("dueDate"),
								PLUtil.getApiDateFormat()).toString(DateTimeFormat.forPattern("MMM d")));
					} else {
						// Cleared so a recycled row does not keep another assignment's date.
						viewHolder.detailText.setText("");
					}
				} else {
					String courseName = assignment.optString("courseName");
					if (PLUtil.validateString(courseName)) {
						viewHolder.text2.setText(courseName);
						viewHolder.text2.setVisibility(View.VISIBLE);
					} else {
						viewHolder.text2.setVisibility(View.GONE);
					}
				}
			}

			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			return String.class.isInstance(getItem(position)) ? HEADER : ASSIGNMENT;
		}

		@Override
		public int getViewTypeCount() {
			return types;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows cannot be clicked, which also keeps the cast in onItemClick valid.
			return getItemViewType(position) != HEADER;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes ListView consult isEnabled for each position.
			return false;
		}

		private class ViewHolder {
			TextView text1, text2, detailText;
		}
	}
}
