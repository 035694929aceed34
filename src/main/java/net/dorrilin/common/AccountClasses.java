/*
 * Shows an account's classes as one list, grouped under term headers. When the account is ready,
 * accountLoaded either builds rows from the classes JSON already stored on the account or runs
 * LoadClassesTask. That task fetches fresh JSON, stores it, and rebuilds the rows through
 * getClassesRows(true), which also saves the account. The rows mix String headers with JSONObject
 * classes, and ClassListAdapter chooses each row's layout from that runtime type. Tapping a class
 * opens AccountClass with the class JSON in the "class" extra.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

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

public class AccountClasses extends PLAccountActivity {
	protected ListAdapter listAdapter;
	protected ListView listView;
	/**
	 * Kept so that onDestroy can cancel a fetch that is still running.
	 */
	private AsyncTask loadClassesTask;
	
	@Override
	protected String getAnalyticsViewTitle() {
		return "Classes";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_items);
		listView = (ListView)findViewById(android.R.id.list);
		((TextView)findViewById(android.R.id.empty)).setText(R.string.No_classes);
		listView.setEmptyView(findViewById(android.R.id.empty));
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Only class rows reach here, because isEnabled disables headers. The object
				// includes the termID added in getClassesRows.
				JSONObject jsonObject = (JSONObject)listView.getItemAtPosition(position);

				Intent i = getAccountIntent(AccountClass.class);
				i.putExtra("class", jsonObject.toString());
				startActivity(i);
			}
		});
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(loadClassesTask != null) {
			// A cancelled AsyncTask does not run onPostExecute, so a finished fetch never touches
			// the views of a destroyed activity.
			loadClassesTask.cancel(true);
		}
	}
	
	@Override
	protected void accountLoaded() {
		// Fetch from the server when no classes are stored, the stored copy is stale or it cannot
		// be parsed; otherwise build the list from the stored JSON without a request.
		List rows;
		if (!PLUtil.validateString(account.getClasses()) || PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_CLASSES, accountID)
				|| (rows = getClassesRows(false)) == null) {
			loadClassesTask = new LoadClassesTask().execute();
		} else {
			listView.setAdapter(new ClassListAdapter(rows));
			viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
		}
	}
	
	/**
	 * Expects an object with a "terms" array and a "classes" map keyed by term id. Returns an
	 * empty list when nothing is stored and null on any JSONException. With setUpdated true, each
	 * class gets a lastFetched time and the JSON is persisted.
	 */
	private List getClassesRows(boolean setUpdated) {
		List rows = new ArrayList();
		
		if(PLUtil.validateString(account.getClasses())) {
			try {
				JSONObject jClasses = new JSONObject(account.getClasses());
				JSONObject classesDict = jClasses.getJSONObject("classes");
				JSONArray terms = jClasses.getJSONArray("terms");
				
				if(terms == null) return rows;
				
				for(int i = 0; i < terms.length(); i++) {
					JSONObject term = terms.getJSONObject(i);
					int termID = term.getInt("id");
					// Skip term ID = 0.
					if(termID != 0) {
						String header = term.getString("name");
						if(term.has("startDate") || term.has("endDate")) {
							header += "\n";
							// For example, a term "Fall" with both dates becomes "Fall\n<start> -
							// <end>"; with only a start it ends in " - ".
							header += term.has("startDate") ? DateTime.parse(term.optString("startDate"), PLUtil.getApiDateFormat()).toString(DateTimeFormat.mediumDate()) + " - " : "";
							header += term.has("endDate") ? DateTime.parse(term.optString("endDate"), PLUtil.getApiDateFormat()).toString(DateTimeFormat.mediumDate()) : "";
						}
						rows.add(header);
					}
					
					// The term id is used as a string key; a missing key throws, which makes the
					// whole result null.
					JSONArray classes = classesDict.getJSONArray(term.getString("id"));
					for(int c = 0; c < classes.length(); c++) {
						JSONObject aClass = classes.getJSONObject(c);
						// Copying termID into each class lets AccountClass receive it through the
						// intent.
						aClass.put("termID", term.getInt("id"));
						if(setUpdated) aClass.put("lastFetched", DateTime.now().getMillis());
						rows.add(aClass);
					}
				}
				
				if(setUpdated) {
					// jClasses now holds the added termID and lastFetched fields, so these are
					// saved as well.
					account.setClasses(jClasses.toString());
					try {
						db.getAccounts().update(account);
						PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_CLASSES, accountID);
					} catch (SQLException e) { PLLog.printStackTrace(e); }
				}
			} catch (JSONException e) {
				PLLog.printStackTrace(e); return null;
			}
		}
		return rows;
	}
	
	private class ClassListAdapter extends ArrayAdapter {
		/**
		 * Android requires HEADER and CLASS to lie in the range 0 to types - 1.
		 */
		private int types = 2;
		private int HEADER = 0;
		private int CLASS = 1;
		
		public ClassListAdapter(List objects) {
			super(AccountClasses.this, -1, objects);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			int type = getItemViewType(position);
			
			// Android passes back only a recycled view of the same type, so a header view is never
			// reused as a class row.
			if(view == null) {
				if(type == HEADER) {
					view = PLUtil.inflate(R.layout.simple_list_header_item, parent);
				} else {
					ViewHolder viewHolder = new ViewHolder();
					view = PLUtil.inflate(R.layout.two_line_detail_row, parent);
					viewHolder.text1 = (TextView)view.findViewById(android.R.id.text1);
					viewHolder.text2 = (TextView)view.findViewById(android.R.id.text2);
					viewHolder.detailText = (TextView)view.findViewById(R.id.detailText);
					view.setTag(viewHolder);
				}
			}
			
			if(type == HEADER) {
				((TextView)view).setText((String)getItem(position));
			} else {
				JSONObject object = (JSONObject)getItem(position);
				
				ViewHolder viewHolder = (ViewHolder)view.getTag();
			
				viewHolder.text1.setText(object.optString("courseName"));
				// Teacher (Room)
				String teacherName = object.optString("teacherName");
				String room = object.optString("room");
				String gradeDisplay = object.optString("gradeDisplay");
				
				// For example, teacher "Smith" and room "12" show as "Smith (12)"; with neither,
				// the second line is hidden.
				if(PLUtil.validateString(teacherName) && PLUtil.validateString(room)) {
					viewHolder.text2.setText(teacherName + " (" + room + ")");
					viewHolder.text2.setVisibility(View.VISIBLE);
				} else if(PLUtil.validateString(teacherName)) {
					viewHolder.text2.setText(teacherName);
					viewHolder.text2.setVisibility(View.VISIBLE);
				} else if(PLUtil.validateString(room)) {
					viewHolder.text2.setText(room);
					viewHolder.text2.setVisibility(View.VISIBLE);
				} else {
					viewHolder.text2.setVisibility(View.GONE);
				}
				
				// Setting an empty string clears any grade left over from a recycled row.
				viewHolder.detailText.setText(PLUtil.validateString(gradeDisplay) ? gradeDisplay : "");
			}
			
			return view;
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
			return getItemViewType(position) != HEADER;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// Needed because isEnabled turns header rows off.
			return false;
		}
		
		private class ViewHolder {
			TextView text1;
			TextView text2;
			TextView detailText;
		}
	}
	
	private class LoadClassesTask extends AsyncTask<Void, Void, List> {
		@Override
		protected List doInBackground(Void... params) {
			// Runs off the UI thread, so the parsing and database update in getClassesRows happen
			// here too.
			JSONObject result = Api.accountClasses(accountID);
			if(result != null) {
				account.setClasses(result.toString());
				return getClassesRows(true); 
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(List result) {
			// A null result means there was no response or the JSON failed to parse.
			if(result == null) {
				PLUtil.getAlertDialogBuilder(AccountClasses.this)
					.setTitle(R.string.error)
					.setMessage(getString(R.string.unable_to_retrieve, "class information"))
					.setNeutralButton(android.R.string.ok, null)
					.show();
			} else {
				listView.setAdapter(new ClassListAdapter(result));
				viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
			}
		}
	}
}
