/*
 * Shows one assignment passed as a JSON string in the "assignment" intent extra. onCreate fills a
 * heading, a sub-heading built from type, course and teacher, then appends label/value rows and
 * dividers to the container for dates, grade, score, weight, comments, notes and a web link. The
 * teacher's email, saved during onCreate, decides whether the options menu offers a send action,
 * which opens a dialog that starts an email.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAssignment extends PLActivity {
	/**
	 * Set in onCreate and read later by the menu methods; stays null when the extra is missing.
	 */
	private String teacherEmail;
	
	@Override
	protected String getAnalyticsViewTitle() {
		return "Assignment Info";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_assignment);

		String assignmentString = getIntent().getStringExtra("assignment");
		
		// Without the extra the layout stays unfilled; a malformed string throws JSONException
		// from the constructor and is only printed.
		try {
			if (assignmentString != null) {
				JSONObject assignment = new JSONObject(assignmentString);
	
				String description = assignment.optString("description");
				String type = assignment.optString("type");
				String courseName = assignment.optString("courseName");
				String teacherName = assignment.optString("teacherName");
				String assignedDate = assignment.optString("assignedDate");
				String dueDate = assignment.optString("dueDate");
				boolean masteryLevelGrades = assignment.optBoolean("masteryLevelGrades", false);
				final String grade = assignment.optString("grade");
				String score = assignment.optString("score");
				String possible = assignment.optString("possible");
				String weight = assignment.optString("weight");
				String comments = assignment.optString("comments");
				String notes = assignment.optString("notes");
				final String url = assignment.optString("url");
				teacherEmail = assignment.optString("teacherContactEmail");
				
				List l = new ArrayList();
				
				// Example: description empty and type "Quiz" makes "Quiz" the heading, and type
				// then stays out of the sub-heading.
				if (PLUtil.validateString(description)) {
					((TextView)findViewById(R.id.description)).setText(description);
					
					if (PLUtil.validateString(type)) {
						l.add(type);
					}
				} else {
					((TextView)findViewById(R.id.description)).setText(type);
				}
				
				if (PLUtil.validateString(courseName)) {
					l.add(courseName);
				}
				
				if (PLUtil.validateString(teacherName)) {
					l.add(teacherName);
				}
				
				// Course and teacher lines are joined with newlines; with none present the
				// sub-heading keeps its layout text.
				if (l.size()>0) {
					((TextView)findViewById(R.id.subDescription)).setText(Joiner.on("\n").join(l));
				}
				
				ViewGroup container = (ViewGroup)findViewById(R.id.container);
				
				if (PLUtil.validateString(assignedDate)) {
					addRow(R.string.Assigned,getDate(assignedDate),container);
				}
				if (PLUtil.validateString(dueDate)) {
					addRow(R.string.Due,getDate(dueDate),container);
				}
				
				if (PLUtil.validateString(grade)) {
					addRow(masteryLevelGrades ? R.string.Grade_Mastery_Level : R.string.Grade,grade,container);
				}
				
				// Mastery-level grades show no score or possible row; otherwise score wins, and
				// possible appears only when both score and grade are missing.
				if (!masteryLevelGrades) {
					if (PLUtil.validateString(score)) {
						addRow(R.string.Score,score,container);
					} else if (!PLUtil.validateString(grade) && PLUtil.validateString(possible)) {
						addRow(R.string.Possible,possible,container);
					}
				}
				
				if (PLUtil.validateString(weight)) {
					// Example: weight "20" shows as "20%".
					addRow(R.string.Weight,weight+"%",container);
				}
				
				if (PLUtil.validateString(comments)) {
					// Long text goes in the two-line layout as text2, with no detail text.
					addRow(R.string.Comments,comments,null,container,null,R.layout.simple_list_row_two_line);
				}
				if (PLUtil.validateString(notes)) {
					addRow(R.string.Notes,notes,null,container,null,R.layout.simple_list_row_two_line);
				}
				if(PLUtil.validateString(url)){
					// Only the link row is clickable; tapping it opens the URL.
					addRow(R.string.Web_Reference,url,container,new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PLUtil.visitWebsite(url,AccountAssignment.this);
						}
					});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The send action is added only when an email exists, so onOptionsItemSelected never sees
		// menu_send without one.
		if (PLUtil.validateString(teacherEmail)) {
			menu.add(0,R.id.menu_send,0,R.string.Email_teacher).setIcon(R.drawable.ic_message_unread).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemID = item.getItemId();
		
		if (itemID==R.id.menu_send) {
			// The dialog offers a single Email choice, which logs an analytics event and then
			// composes the email.
			PLUtil.getAlertDialogBuilder(this).setTitle(R.string.Contact_teacher)
			.setItems(new String[] {
					getString(R.string.Email)
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PLUtil.analyticsTrackEvent(AccountAssignment.this,"Email");
						
						PLUtil.sendEmail(teacherEmail,AccountAssignment.this);
					}
				}
			).setNegativeButton(android.R.string.cancel, null).show();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private String getDate(String serverString) {
		// Parses with the API date format and renders Joda's medium date style for the default
		// locale.
		return DateTime.parse(serverString,PLUtil.getApiDateFormat()).toString(DateTimeFormat.mediumDate());
	}
	
	private void addRow(int text1, String detail, ViewGroup container) {
		addRow(text1,detail,container,null);
	}
	
	/**
	 * Inflates rowType, makes it clickable only when a listener is given, sets the label from a
	 * string resource and fills text2 or detailText only when non-null.
	 */
	private void addRow(int text1, String text2, String detail, ViewGroup container, View.OnClickListener onClickListener, int rowType) {
		View v = PLUtil.inflate(this,rowType,container);
		
		if (onClickListener != null) {
			v.setClickable(true);
			v.setOnClickListener(onClickListener);
		}
		
		((TextView)v.findViewById(android.R.id.text1)).setText(text1);
		
		if(text2 != null){((TextView)v.findViewById(android.R.id.text2)).setText(text2);}
		if(detail != null){((TextView)v.findViewById(R.id.detailText)).setText(detail);}
		
		// Every row is followed by its own divider in the container.
		View separator = PLUtil.inflate(R.layout.list_divider_manual,container);
		
		container.addView(v);
		container.addView(separator);
	}
	
	/**
	 * One-line rows put the value in detailText, with no second line.
	 */
	private void addRow(int text1, String detail, ViewGroup container, View.OnClickListener onClickListener) {
		addRow(text1, null, detail, container, onClickListener, R.layout.one_line_detail_row);
	}
}
