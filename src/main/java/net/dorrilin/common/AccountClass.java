/*
 * Shows one class's details from a JSON object passed in the launching intent, and refreshes that
 * object from the server when the cached copy is stale. accountLoaded either starts LoadClassTask
 * or renders at once with setupPage. LoadClassTask replaces classObj with the fresh response and
 * stamps it with lastFetched. It also writes it back into the account's cached class list and
 * saves the account to the database. The launch methods then open assignments, attendance, the
 * class website or an email to the teacher.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Joiner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.TextView;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountClass extends PLAccountActivity {

	private AsyncTask	loadClassTask;
	private int			classID;
	private int			termID;
	private int			teacherAccountID;
	/**
	 * Starts as the intent's cached JSON and is replaced by the server response only when a fetch
	 * succeeds, so a failed fetch still renders the cached data.
	 */
	private JSONObject	classObj;
	private boolean		fromAlert;

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Class Info";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_class_info);

		String classJSON = getIntent().getStringExtra("class");
		fromAlert = getIntent().getBooleanExtra("fromAlert", false); // If activity launched through push notification, the cached class data is shown without reloading

		try
		{
			classObj = new JSONObject(classJSON);
			// optInt returns 0 for a missing key, so a class JSON without these ids still parses
			// and sends 0 to the API and to the launched activities.
			classID = classObj.optInt("classID");
			termID = classObj.optInt("termID");
			teacherAccountID = classObj.optInt("teacherAccountID");
		}
		catch (JSONException e)
		{
			PLLog.printStackTrace(e);
		}

		// A parse failure leaves classObj null; setupOptionsMenu checks for that null before
		// reading the email.
		if (classObj == null)
			showError(getString(R.string.unable_to_retrieve, "class information"));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancelling means onPostExecute will not run, so setupPage is not called after
		// destruction.
		if (loadClassTask != null)
			loadClassTask.cancel(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		menu.add(0, R.id.menu_send, 0, R.string.Email_teacher).setIcon(R.drawable.ic_message_unread).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		setupOptionsMenu();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemID = item.getItemId();

		if (itemID == R.id.menu_send)
		{
			PLUtil.getAlertDialogBuilder(AccountClass.this).setTitle(R.string.Contact_teacher).setItems(new String[]{getString(R.string.Email)}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					PLUtil.analyticsTrackEvent(AccountClass.this, "Email");
					PLUtil.sendEmail(classObj.optString("teacherContactEmail"), AccountClass.this);
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
		}

		// The send item is handled here but still passed to super, so the base class sees every
		// selection.
		return super.onOptionsItemSelected(item);
	}

	private void setupOptionsMenu()
	{
		// Called from both onCreateOptionsMenu and setupPage, so whichever runs second sets
		// visibility from both the menu and the loaded data; a null action_menu skips the update.
		if (action_menu != null)
		{
			action_menu.findItem(R.id.menu_send).setVisible(classObj != null && PLUtil.validateString(classObj.optString("teacherContactEmail")));
		}
	}

	@Override
	protected void accountLoaded()
	{
		// optLong gives 0 when lastFetched is absent, which forces a fetch unless the activity was
		// opened from an alert.
		long lastFetched = classObj.optLong("lastFetched");

		if (!fromAlert && (lastFetched == 0 || PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_CLASS, new DateTime(lastFetched))))
			loadClassTask = new LoadClassTask().execute();
		else
			setupPage();
	}

	private void setupPage()
	{
		List<String> detailList = new ArrayList<String>();
		String teacherName = classObj.optString("teacherName");
		String grade = classObj.optString("grade");
		String score = classObj.optString("score");
		String percent = classObj.optString("percent");
		String url = classObj.optString("url");
		String room = classObj.optString("room");
		String lastUpdated = classObj.optString("gradeLastUpdated");

		if (PLUtil.validateString(teacherName))
			detailList.add(teacherName);

		if (PLUtil.validateString(room))
			detailList.add("Room: " + room);

		if (PLUtil.validateString(grade))
		{
			boolean masteryLevelGrades = classObj.optBoolean("masteryLevelGrades", false);

			detailList.add((masteryLevelGrades ? getString(R.string.Grade_Mastery_Level_colon) : getString(R.string.Overall_Grade_colon)) + " " + grade);
		}

		// With score "45" and percent "90%" the line reads "<Score label> 45 (90%)"; a percent
		// alone gives "<Score label> 90%"; a score without a percent adds no line.
		if (PLUtil.validateString(score))
		{
			if (PLUtil.validateString(percent))
				detailList.add(String.format("%1$s %2$s (%3$s)", getString(R.string.Score_colon), score, percent));
		}
		else if (PLUtil.validateString(percent))
		{
			detailList.add(String.format("%1$s %2$s", getString(R.string.Score_colon), percent));
		}

		((TextView)findViewById(R.id.headerText)).setText(PLUtil.apply2LineStyle(classObj.optString("courseName"), Joiner.on("\n").join(detailList)));

		if (!account.canViewAssignments())
			findViewById(R.id.assignments).setVisibility(View.GONE);

		if (!account.canViewAttendance())
			findViewById(R.id.attendance).setVisibility(View.GONE);

		if (!PLUtil.validateString(url))
			findViewById(R.id.url).setVisibility(View.GONE);

		// gradeLastUpdated is parsed with the API date format and shown in short date-time style;
		// a string not in that format makes DateTime.parse throw.
		if (PLUtil.validateString(lastUpdated))
			((TextView)findViewById(R.id.updatedText)).setText(getString(R.string.Updated_placeholder, DateTime.parse(lastUpdated, PLUtil.getApiDateFormat()).toString(DateTimeFormat.shortDateTime())));
		else
			findViewById(R.id.updatedText).setVisibility(View.GONE);

		setupOptionsMenu();
		// The switch to the content child comes last, after every field and visibility has been
		// set.
		viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
	}

	// Launch assignments/attendance
	public void launchAssignments(View view)
	{
		// Both launches pass the same classID and termID read from the class JSON in onCreate.
		Intent intent = getAccountIntent(AccountAssignments.class);
		intent.putExtra("classID", classID);
		intent.putExtra("termID", termID);
		startActivity(intent);
	}

	public void launchAttendance(View view)
	{
		Intent intent = getAccountIntent(AccountAttendance.class);
		intent.putExtra("classID", classID);
		intent.putExtra("termID", termID);
		startActivity(intent);
	}

	public void launchClassWebsite(View view)
	{
		PLUtil.visitWebsite(classObj.optString("url"), this);
	}

	/**
	 * Fetches and updates the cache on a worker thread, writing classObj there; onPostExecute then
	 * reads it on the main thread.
	 */
	private class LoadClassTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			JSONObject response = Api.accountClass(accountID, classID, termID);

			try {
				// A null response, or one containing RecordNotFound, leaves both classObj and the
				// cache untouched.
				if (response != null && !response.has("RecordNotFound")) {
					classObj = response;

					// Update cache
					JSONObject classesObj = new JSONObject(account.getClasses());
					// The cache is expected as {"classes": {"<termID>": [class, ...]}}; if that
					// path is missing a JSONException is logged by the outer catch, while classObj
					// has already been replaced.
					JSONArray classes = classesObj.getJSONObject("classes").getJSONArray(String.valueOf(termID));

					for (int x = 0; x < classes.length(); x++)
					{
						JSONObject obj = classes.getJSONObject(x);

						// Only the first entry with the same classID is replaced; if none matches,
						// the account is not written.
						if (obj.getInt("classID") == classID)
						{
							// Update lastFetched
							response.put("lastFetched", DateTime.now().getMillis());

							classes.put(x, response);
							account.setClasses(classesObj.toString());

							try
							{
								// A database failure is only logged; the fresh data is still
								// shown.
								db.getAccounts().update(account);
							}
							catch (SQLException e)
							{
								PLLog.printStackTrace(e);
							}

							break;
						}
					}
				}
			} catch (JSONException e) {
				PLLog.printStackTrace(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (classObj == null)
			{
				PLUtil.getAlertDialogBuilder(AccountClass.this).setTitle(R.string.error)
					.setMessage(getString(R.string.unable_to_retrieve, "class information"))
					.setNeutralButton(android.R.string.ok, null)
					.show();
			}
			else
				setupPage();
		}
	};

	/**
	 * Empty override, so calls to it on this screen do nothing.
	 */
	@Override
	public void viewImage(View view) {}
}
