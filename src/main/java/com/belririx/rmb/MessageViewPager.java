/*
 * Shows inbox messages read directly from the InboxMessage table by id. The messageIDs list is
 * shared by the adapter and the delete task, and here it holds only the id that was opened. The
 * adapter queries that row for each page and fills in the subject, sender, date and body. The
 * delete item runs a background task that asks the server first and marks the local row only if
 * that succeeds, then returns the page index to the caller. If the delete fails, an error is shown
 * and the screen stays open.
 */
package com.belririx.rmb;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;

import java.util.List;

import net.dorrilin.common.PLActivity;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Shows the stored inbox message named by the "id" extra. Its delete item deletes the message on
 * the server, marks its InboxMessage row deleted and finishes with an int "deletedIndex" extra,
 * the message's index in the pager.
 */
public class MessageViewPager extends PLActivity {
	/**
	 * Id of the single item added to the menu, matched again in onOptionsItemSelected.
	 */
	private static final int MENU_DELETE = Menu.FIRST;

	/**
	 * The ids of the messages paged through: the one the caller opened.
	 */
	private List<Integer> messageIDs = Lists.newArrayList();
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message_view_pager);
		setTitle(R.string.Message);

		// A missing "id" extra gives 0. If no row has that id, the page is inflated but its fields
		// keep the layout's text.
		messageIDs.add(getIntent().getIntExtra("id", 0));

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new MessagePagerAdapter());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_DELETE, 0, R.string.Delete).setIcon(android.R.drawable.ic_menu_delete)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_DELETE) {
			// The current page index is read on the UI thread when the item is tapped. The task
			// goes to addTask here and is passed to removeTask when it finishes.
			addTask(new DeleteMessageTask(pager.getCurrentItem()).execute());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class MessagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return messageIDs.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = getLayoutInflater().inflate(R.layout.message_view_pager_page, container, false);

			// The cursor indexes 0 to 4 used below follow the order of this column array.
			Cursor cursor = db.getReadableDatabase().query("InboxMessage",
					new String[] { "subject", "sender", "date", "content", "plainText" }, "_id = ?",
					new String[] { String.valueOf(messageIDs.get(position)) }, null, null, null);
			try {
				if (cursor.moveToFirst()) {
					((TextView) page.findViewById(R.id.message_subject)).setText(cursor.getString(0));
					((TextView) page.findViewById(R.id.message_sender)).setText(cursor.getString(1));

					// If the stored date can't be parsed, the date field is left as it is.
					DateTime date = PLUtil.parseDateTime(cursor.getString(2));
					if (date != null)
						((TextView) page.findViewById(R.id.message_date)).setText(date.toString(DateTimeFormat.forPattern("MMMM d, yyyy h:mm a")));

					// The content is HTML; the plain text stands in when there is none.
					String content = cursor.getString(3);
					((TextView) page.findViewById(R.id.message_body)).setText(PLUtil.validateString(content) ? Html.fromHtml(content) : cursor.getString(4));
				}
			} finally {
				// Closed in finally, so the cursor is released even if filling a view throws.
				cursor.close();
			}

			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private class DeleteMessageTask extends AsyncTask<Void, Void, Boolean> {
		private int index;

		public DeleteMessageTask(int index) {
			this.index = index;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			int messageID = messageIDs.get(index);
			// The server delete comes first. If it fails, the local row stays unmarked and the
			// task reports false.
			if (!Api.MessageDelete(messageID))
				return false;

			// The stream leaves out messages marked deleted here.
			ContentValues cv = new ContentValues();
			cv.put("deleted", 1);
			// Runs on the background thread and matches the row by its _id.
			db.getWritableDatabase().update("InboxMessage", cv, "_id = ?", new String[] { String.valueOf(messageID) });
			return true;
		}

		@Override
		protected void onPostExecute(Boolean deleted) {
			removeTask(this);
			if (deleted) {
				Intent data = new Intent();
				data.putExtra("deletedIndex", index);
				// With a single opened message, deletedIndex is 0.
				setResult(RESULT_OK, data);
				finish();
			} else {
				// The activity stays open, so the delete can be tried again.
				showError(getString(R.string.error_occurred));
			}
		}
	}
}
