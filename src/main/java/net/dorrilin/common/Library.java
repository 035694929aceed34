/*
 * Shows an account's library page: an info line at the top and one row per checked-out book.
 * onCreate reads the account, organization, link, app and balance from the launching intent and
 * starts a background task that fetches the library JSON and keeps its "books" array in a field.
 * When the task finishes on the UI thread, setupPage builds the rows from that array and switches
 * the view from the loading child to the content. Tapping the info line opens the named external
 * app or, failing that, the link, and a book row that has an "amazonLink" opens that link.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.model.ExternalApp;

import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Library extends PLActivity {

	/**
	 * Pixel size that cover images are decoded to, read once when the class loads; setupPage and
	 * the fetch callback both use it, cast to int, as width and height.
	 */
	private static float bookSize = PLApplication.getContext().getResources().getDimension(R.dimen.account_library_book_size);
	private int accountID;
	private int organizationID;
	private String url, app;
	private String balance;
	private JSONArray books;
	/**
	 * Label put before the value of each key; title and author have no entry and are shown bare,
	 * so a dueDate value X is shown as "Due: X".
	 */
	private Map<String, String> prefixMap = new HashMap<String, String>() {{
		put("dueDate", "Due: ");
		put("checkOutDate", "Checked out: ");
		put("isbn", "ISBN: ");
		put("catalogNumber", "Catalog #: ");
		put("replacementCost", "Replacement cost: ");
	}};
	/**
	 * Kept only so onDestroy can cancel the fetch.
	 */
	private AsyncTask loadLibraryTask;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Library";
    }

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);

		Intent i = getIntent();
		// Missing ids default to 0 and are passed as-is to the library API call.
		accountID = i.getIntExtra("accountID", 0);
		organizationID = i.getIntExtra("orgID", 0);
		url = i.getStringExtra("url");
		// When the extra is absent, app stays null, which setupPage and infoClicked treat as "no
		// app" and fall back to the url.
		if (i.hasExtra("app")) {
			app = i.getStringExtra("app");
		} else {
			app = null;
		}
		balance = i.getStringExtra("balance");

		// setupPage is not called here; it runs only from the task's onPostExecute, once books has
		// been fetched.
		this.loadLibraryTask = new LoadLibraryTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (loadLibraryTask != null) {
			// cancel(true) interrupts the worker, and AsyncTask skips onPostExecute for a
			// cancelled task, so setupPage never runs against a destroyed activity.
			loadLibraryTask.cancel(true);
		}
	}

	private void setupPage() {
		// The info line shows if any of url, balance or app is set, and is hidden otherwise. Its
		// text prefers balance, then app, then website. It is made unclickable only when there is
		// neither an app nor a url, so a balance alone is shown but does nothing on tap.
		if (PLUtil.validateString(url) || PLUtil.validateString(balance) || app != null) {
			if (app == null && !PLUtil.validateString(url)) {
				findViewById(R.id.info).setClickable(false);
			}

			String info;
			if (PLUtil.validateString(balance)) {
                info = getString(R.string.Library_Balance) + ": $" + balance;
			} else if (app != null) {
                info = getString(R.string.Library_App);
			} else {
                info = getString(R.string.Library_Website);
			}
			((TextView) findViewById(R.id.info)).setText(info);
		} else {
			findViewById(R.id.info).setVisibility(View.GONE);
		}
		if (books != null) {
			final ViewGroup bookGroup = (ViewGroup) findViewById(R.id.bookGroup);
			View divider = null;
			// A divider is inflated after each row but added only when a later valid row follows,
			// so dividers sit between rows and never after the last one.
			for (int i = 0; i < books.length(); i++) {
				final JSONObject book = books.optJSONObject(i);
				// Entries that are not JSON objects are skipped without a row or divider.
				if (book != null) {
					if(divider != null) {
						bookGroup.addView(divider);
					}
					LinearLayout row = (LinearLayout) PLUtil.inflate(this, R.layout.library_row, bookGroup);
					final String[] keys = {"title", "author", "dueDate", "checkOutDate", "isbn", "catalogNumber",
							"replacementCost"};
					final int[] resIDs = {android.R.id.text1, android.R.id.text2, R.id.text3, R.id.text4, R.id.text5,
							R.id.text6, R.id.text7};
					int c = 0;
					// Present keys fill the text slots in order, so empty fields leave no gaps. A
					// book with only title, dueDate and isbn gets text1 = title, text2 = "Due: …",
					// text3 = "ISBN: …", and ends with c = 3.
					for (String key : keys) {
						if (PLUtil.validateString(book.optString(key, ""))) {
							String text = "";
							if (prefixMap.containsKey(key)) {
								text += prefixMap.get(key);
							}
							text += book.optString(key);
							TextView tv = (TextView) row.findViewById(resIDs[c]);
							tv.setText(text);
							tv.setVisibility(View.VISIBLE);
							c += 1;
						}
					}
					// Hides every slot from c on (text4 to text7 in the example above), whatever
					// the layout's default visibility.
					for (int j = c; j < resIDs.length; j++) {
						row.findViewById(resIDs[j]).setVisibility(View.GONE);
					}
					// optString yields "" for a missing key, so a book without a link gets a row
					// that is not clickable.
					if (PLUtil.validateString(book.optString("amazonLink"))) {
						row.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(book.optString("amazonLink")));
								startActivity(i);
							}
						});
					} else {
						row.setClickable(false);
					}
					// Row id comes from the book's "id", or 0 when it is missing.
					row.setId(book.optInt("id"));
					ImageView image = (ImageView) row.findViewById(R.id.bookImage);
					// A null result leaves the image unset here. getAndFetchStaticResourceComplete
					// casts extraID to ImageView, so the view passed in must be an ImageView.
					File bookImage = getAndFetchStaticResource(book.optString("amazonLargeImageUrl"), image);
					// A cover already on disk is drawn right away. An OutOfMemoryError while
					// decoding is swallowed, so the row is still added, just without a cover.
					if (bookImage != null) {
						try {
							image.setImageBitmap(PLUtil.decodeFile(bookImage, (int) bookSize, (int) bookSize));
						} catch (OutOfMemoryError e) {
						}
					}
					bookGroup.addView(row);
					divider = PLUtil.inflate(R.layout.list_divider_manual, bookGroup);
				}
			}
		}
		((ViewSwitcher) findViewById(R.id.switcher)).setDisplayedChild(Constants.CHILD_CONTENT);
	}

	/**
	 * Called once a requested file has downloaded. extraID is the ImageView passed in setupPage. A
	 * decode failure is logged, and running out of memory leaves the image blank.
	 */
	protected void getAndFetchStaticResourceComplete(File f, Object extraID, Object extra) {
		try {
			((ImageView) extraID).setImageBitmap(PLUtil.decodeFile(f, (int) bookSize, (int) bookSize));
		} catch (Exception e) {
			PLLog.printStackTrace(e);
		} catch (OutOfMemoryError e) {
		}
	}

	/**
	 * An app takes precedence over the url. If the app lookup fails, the error is logged and
	 * nothing opens. With neither app nor url, the tap does nothing.
	 */
	public void infoClicked(View v) {
		if (app != null) {
			try {
				ExternalApp.lookupOrCreate(app).launch(this);
			} catch (SQLException e) {
                PLLog.printStackTrace(e);
            } catch (JSONException e) {
                PLLog.printStackTrace(e);
            }
		} else if (PLUtil.validateString(url)) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
	}

	private class LoadLibraryTask extends AsyncTask<Void, Void, List<Object>> {

		@Override
		protected List<Object> doInBackground(Void... s) {
			// Runs on a worker thread and writes books, which setupPage later reads on the UI
			// thread. A null response leaves books null, so the page shows only the info line. The
			// returned list is always null and is not used.
			JSONObject library = Api.accountLibrary(accountID, organizationID);
			if (library != null) {
				books = library.optJSONArray("books");
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Object> v) {
			setupPage();
		}
	}
}
