/*
 * Lets the user find a district or school by typing or by current location, then hands off to
 * login or the home screen. Each keystroke restarts a 500 ms debounce that starts a server search;
 * the location toggle requests fixes from every enabled provider, gives up after 10 seconds and
 * searches on the first fix. Results become list rows; a row with children drills into them, and
 * districtAdapter keeps the district list so back can restore it. Picking a row with a virtual
 * host runs goToNextActivity, which stores the host and name, then calls goToLogin or
 * goToHomescreen according to organizationRequiresLogin. A ViewFlipper shows one of four panes:
 * start, results, empty, loading.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dorrilin.common.model.Data;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ChooseDistrictBase extends PLListActivity implements TextWatcher, LocationListener {
	/**
	 * Search text that, once lower-cased, equals a key skips the search and goes straight to the
	 * mapped host, which is also passed as the district name.
	 */
	protected static HashMap<String, String> backdoorVHs = new HashMap<String, String>()
	{
		{
			put("hobbit", "host01.lab.example");
			put("hobbitnet", "host02.portal.example");
			put("labtest", "host03.lab.example");
			put("test02", "host04.lab.example");
			put("test03", "host05.portal.example");
			put("spl9", "host06.portal.example");
			put("pl9", "host07.portal.example");
			put("legacytest", "host08.portal.example");
			put("devlab", "host09.lab.example");
			put("provoasp", "host10.portal.example");
			put("denverasp", "host11.portal.example");
			put("parleyasp", "host12.portal.example");
			put("universityasp", "host13.portal.example");
			put("ccsdccsd", "portal.district.example");
			put("selenium", "host15.portal.example");
			put("cedartest", "host16.portal.example");
			put("clarktest", "host17.portal.example");
			put("rcpstest", "host18.portal.example");
			put("alpinetest", "host19.portal.example");
			put("nebotest", "host20.portal.example");
			put("milotest", "host21.portal.example");
			put("devhost", "host22.portal.example");
			put("devbox", "host23.lab.example");
			put("stimpy", "host24.lab.example");
		}
	};

	/**
	 * Non-null only while a district's children are shown; it also makes createAdapter add an "all
	 * other schools" row and makes the not-subscribed message use the school wording.
	 */
	protected ListAdapter districtAdapter;

	/**
	 * Registered after goToLogin; on the login broadcast it closes this screen and unregisters
	 * itself.
	 */
	protected LoginSuccessfulReceiver loginReceiver = new LoginSuccessfulReceiver();

	private ViewFlipper flipper;
	protected EditText searchField;
	protected ListView list;

	protected FindSchools schoolSearchTask;
	protected LocationBasedSearch locationSearchTask;
	// gives up on location updates if no fix arrives in time
	protected ScheduledFuture stopLocationListener;
	/**
	 * One thread that runs only the 10 second location timeout; shut down in onDestroy.
	 */
	protected ScheduledExecutorService loader = Executors.newScheduledThreadPool(1);

	protected class LoginSuccessfulReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();

			PLUtil.unregisterReceiver(this);
		}
	}

	protected String getAnalyticsViewTitle() {
		return "Login - Find District";
	}

	/**
	 * Pending debounce for the search; every keystroke cancels it.
	 */
	protected Timer fastTypingTimer;
	private MenuItem loadingMenuItem;

	protected class LocationBasedSearch extends AsyncTask<Location, Void, ListAdapter> {
		/**
		 * A fix is enough, so location updates are removed before rows are built; a null JSON
		 * result leaves the adapter null.
		 */
		@Override
		protected ListAdapter doInBackground(Location... locations) {
			JSONArray jSchools = Api.SearchForSchools(locations[0]);

			ListAdapter la = null;
			if (!isCancelled()) {
				LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(ChooseDistrictBase.this);

				if (jSchools != null) {
					la = createAdapter(jSchools);
				}
			}
			return la;
		}

		/**
		 * A cancelled task skips this method, so a null adapter here means the search failed: show
		 * the error and reset the toggle so the next tap starts over.
		 */
		@Override
		protected void onPostExecute(ListAdapter la) {
			setListAdapter(la);
			if (la != null) {
				if (la.getCount() == 0) {
					setEmptyText(R.string.No_results);
					showEmpty();
				} else {
					showResults();
				}
			} else {
				PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this)
					.setTitle("Error")
				.setMessage(R.string.location_error)
				.setNeutralButton(android.R.string.ok, null)
				.show();

				action_menu.findItem(R.id.menu_local).setChecked(false).setIcon(R.drawable.ic_menu_local_turn_on);
			}
		}
	}

	protected class FindSchools extends AsyncTask<String, Void, ListAdapter> {
		/**
		 * "vh:abc" becomes one row for host "abc.portal.example", "vh:a.b" keeps "a.b" and a bare
		 * "vh:" returns null, leaving the screen as it was.
		 */
		@Override
		protected ListAdapter doInBackground(String... searchStrings) {
			ListAdapter la = null;
			JSONArray jSearch = new JSONArray();

			if (searchStrings[0].startsWith("vh:")) {
				String vh = searchStrings[0].replace("vh:", "");
				if (vh.length() == 0) {
					return la;
				} else if (!vh.contains(".")) {
					vh = vh + ".portal.example";
				}

				HashMap<String, String> fakeSchool = new HashMap<String, String>();
				fakeSchool.put("city", "");
				fakeSchool.put("state", "");
				fakeSchool.put("virtualHost", vh);
				fakeSchool.put("name", vh);
				jSearch.put(new JSONObject(fakeSchool));
			} else {
				jSearch = Api.SearchForSchools(searchStrings[0]);
			}

			if (!isCancelled()) {
				la = createAdapter(jSearch);
			}

			return la;
		}

		@Override
		protected void onPostExecute(ListAdapter la) {
			setListAdapter(la);
			if (la != null) {
				// The field may have shrunk during the request, so results show only while it
				// still holds at least 2 characters.
				if ((la.getCount() != 0) && (searchField.getText().toString().length() >= 2)) {
					showResults();
				} else {
					if (searchField.getText().toString().length() >= 2) {
						setEmptyText(R.string.No_results);
					} else {
						setEmptyText(R.string.Enter_at_least_2_characters);
					}

					showEmpty();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		setContentView(R.layout.choose_district_v2);

		flipper = (ViewFlipper)findViewById(R.id.flipper);
		searchField = (EditText)findViewById(R.id.search_field);
		list = (ListView)findViewById(android.R.id.list);

		findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
		// Only a warning; the screen is still built.
		if (!PLUtil.isNetworkOn()) {
			PLUtil.getAlertDialogBuilder(this)
			.setMessage(getString(R.string.network_required))
			.setNegativeButton(android.R.string.ok, null)
			.create().show();
		}

		searchField.addTextChangedListener(this);

		showStartingImage();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Both items exist only on devices with location, so loadingMenuItem can stay null and
		// every use checks it.
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
			loadingMenuItem = menu.add(0, R.id.menu_refresh, 0, R.string.loading).setIcon(R.drawable.ic_menu_refresh);
			loadingMenuItem.setActionView(R.layout.abs_refresh);
			loadingMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			loadingMenuItem.setVisible(false);

			menu.add(0, R.id.menu_local, 0, "").
			setIcon(R.drawable.ic_menu_local_turn_on).
			setCheckable(true).
			setChecked(false).
			setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	/**
	 * Checked means searching by location; the item's state is flipped by hand since the menu does
	 * not toggle it.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == R.id.menu_local) {
			PLUtil.analyticsTrackEvent(this, "Current location");

			item.setChecked(!item.isChecked());
			LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

			if (item.isChecked()) {
				item.setIcon(R.drawable.ic_menu_local_turn_off);
				showLoading();
				List<String> providers = lm.getProviders(true);
				for (String provider : providers) {
					// Zero minimum time and distance, so the first fix from any enabled provider
					// reaches onLocationChanged.
					lm.requestLocationUpdates(provider, 0, 0, this);
				}

				// If no fix arrives within 10 seconds, the UI thread toasts, resets the toggle,
				// stops updates and clears the task; onLocationChanged cancels this on the first
				// fix.
				stopLocationListener = loader.schedule(new Runnable(){
					@Override
					public void run() {
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(ChooseDistrictBase.this, "Unable to find location.", Toast.LENGTH_SHORT).show();

								item.setChecked(false);
								item.setIcon(R.drawable.ic_menu_local_turn_on);
								LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
								lm.removeUpdates(ChooseDistrictBase.this);
								locationSearchTask = null;
							}
						});
					}
				}, 10, TimeUnit.SECONDS);
			} else {
				// Turning off also cancels the pending timeout and any running search so a late
				// result can't replace the start pane.
				item.setIcon(R.drawable.ic_menu_local_turn_on);
				lm.removeUpdates(this);
				showStartingImage();
				if (stopLocationListener != null) {
					stopLocationListener.cancel(false);
				}
				if (locationSearchTask != null) {
					locationSearchTask.cancel(false);
				}
				locationSearchTask = null;
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Stops updates, the timeout and the scheduler so nothing fires on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);

		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		lm.removeUpdates(this);

		if (stopLocationListener != null) {
			stopLocationListener.cancel(false);
		}
		loader.shutdown();

		if (locationSearchTask != null) {
			locationSearchTask.cancel(false);
		}
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		@SuppressWarnings("unchecked")
		final Map<String, String> organization = (Map<String, String>)l.getItemAtPosition(position);

		// The "more matches" row does nothing when tapped.
		if (!organization.containsKey("moreRow")) {
			if (organization.containsKey("children")) {
			    // Children travel as a JSON string in the row and are parsed back here.
			    JSONArray children = Api.makeJsonArray(organization.get("children"));

			    // Saved before createAdapter runs, so the child list gets the extra row and
			    // one-line layout.
			    districtAdapter = getListAdapter();
			    setListAdapter(createAdapter(children));
				searchField.setVisibility(View.GONE);
			} else if (PLUtil.validateString(organization.get("virtualHost"))) {
				if (loadingMenuItem != null) {
					loadingMenuItem.setVisible(true);
				}

				PLUtil.execute(new Runnable(){
					@Override
					public void run() {
						goToNextActivity(organization.get("virtualHost"), organization.get("name"));
					}
				});
			} else {
				// Rows without a usable virtual host cannot be entered; inside a drill-down the
				// school wording is used.
				boolean school = (districtAdapter != null);
				PLUtil.getAlertDialogBuilder(this)
				.setMessage(school ? R.string.not_subscribed_error_school : R.string.not_subscribed_error_district)
				.setPositiveButton(android.R.string.ok, null)
				.create().show();
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (PLUtil.isNetworkOn()) {
			// Debounce delay in milliseconds; only the last keystroke in a burst starts a search.
			int waitTimer = 500;
			// Lower-cased, so shortcut keys and the "vh:" prefix match in any case.
			final String searchStr = searchField.getText().toString().toLowerCase();

			if (schoolSearchTask != null) {
				// Interrupting the running search keeps a stale query's results from landing after
				// the text changed.
				schoolSearchTask.cancel(true);
				schoolSearchTask = null;
			}

			if (fastTypingTimer != null) {
				fastTypingTimer.cancel();
			}

			if (searchStr.length() >= 2) {
				// Check for backdoor test district
				final String vh = backdoorVHs.get(searchStr);
				if (vh != null) {
					if (loadingMenuItem != null) {
						loadingMenuItem.setVisible(true);
					}
					PLUtil.execute(new Runnable(){
						@Override
						public void run() {
							goToNextActivity(vh, vh);
						}
					});
				} else {
					if (searchStr.startsWith("vh:")) {
						// A "vh:" row needs no server query, so it runs at once without the
						// loading pane.
						waitTimer = 0;
					} else {
						showLoading();
					}

					// The local copy lets the task cancel its own Timer even after the field
					// points to a newer one.
					final Timer timer = fastTypingTimer = new Timer();
					fastTypingTimer.schedule(new TimerTask(){
						@Override
						public void run() {
							// Its one task has run, so the timer's thread ends.
							timer.cancel();
							ChooseDistrictBase.this.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									// Field changes stay on the UI thread, the same thread
									// onTextChanged uses.
									fastTypingTimer = null;
									schoolSearchTask = new FindSchools();
									schoolSearchTask.execute(searchStr);
								}
							});
						}
					}, waitTimer);
				}
			} else {
				showStartingImage();
			}
		}
	}

	/**
	 * Back leaves the screen at the top level; during a drill-down it restores the saved district
	 * list and the search field instead.
	 */
	@Override
	public void onBackPressed() {
		if ((districtAdapter == null) || (districtAdapter.equals(getListAdapter()))) {
			super.onBackPressed();
		} else {
			setListAdapter(districtAdapter);
			districtAdapter = null;
			searchField.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	/**
	 * Updates are requested only in onOptionsItemSelected, which sets the timeout in the same
	 * UI-thread call, so it is set here. Later fixes are ignored while a search exists.
	 */
	@Override
	public void onLocationChanged(Location location) {
		stopLocationListener.cancel(false);

		if (locationSearchTask == null) {
			locationSearchTask = new LocationBasedSearch();
			locationSearchTask.execute(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	protected abstract void goToLogin();
	protected abstract void goToHomescreen();
	/**
	 * null means the settings couldn't be read and leads to an error dialog that closes the
	 * screen.
	 */
	protected abstract Boolean organizationRequiresLogin();

	/**
	 * Runs off the UI thread. It sets the virtual host, fetches anonymous org info and uses the
	 * server's orgName over the one passed in when that is non-empty. UI work is posted back to
	 * the main thread. A district other than the stored one first clears the stored one's data.
	 */
	protected void goToNextActivity(String vh, String districtName) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), 0);

		// Switching districts clears the old district's data before the new host is stored;
		// picking the same host keeps it.
		if (!vh.equals(PLUtil.getVirtualHost())) {
			PLUtil.clearDistrict();
		}
		PLUtil.setVirtualHost(vh);
		// SCHOOL_INFO is fresh afterwards only when this fetch retrieved the settings.
		PLUtil.clearUpdatedTime(PLUtil.Resource.SCHOOL_INFO);

		JSONObject orgAnonInfo = Api.OrganizationAnonymousInfoGet();
		Data.processOrgAnonInfo(orgAnonInfo);

		// prefer the organization name reported by the server
		String orgName = "";
		if (orgAnonInfo != null) {
			orgName = orgAnonInfo.optString("orgName");
		}

		if (orgName.length() != 0) {
			districtName = orgName;
		}

		// One all-caps name is stored in title case; any other name is stored as given.
		PLUtil.setOrgName("SAMPLE VALLEY SCHOOL DISTRICT".equals(districtName) ? "Sample Valley School District" : districtName);

		// Read here on the worker thread; the final copy is what the UI runnable sees.
		final Boolean loginRequired = organizationRequiresLogin();

		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (loginRequired == null) {
					PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this)
					.setTitle(R.string.error)
					.setMessage(getString(R.string.unable_to_retrieve, "organization settings"))
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					})
					.show();
				} else if (loginRequired) {
					goToLogin();
					// Registered after goToLogin so a successful login closes this screen.
					PLUtil.registerReceiver(loginReceiver, Constants.BROADCAST_LOG_IN);
				} else {
					goToHomescreen();
					finish();
				}

				// Hides the spinner whatever the outcome.
				if (loadingMenuItem != null) {
					loadingMenuItem.setVisible(false);
				}
			}
		});
	}


	/**
	 * Flipper children: 0 start, 1 results, 2 empty, 3 loading; the list's empty view shows only
	 * on the empty pane.
	 */
	protected void showLoading() {
		flipper.setDisplayedChild(3);
		getEmptyView().setVisibility(View.GONE);
	}

	protected void showResults() {
		flipper.setDisplayedChild(1);
		getEmptyView().setVisibility(View.GONE);
	}

	protected void showStartingImage() {
		flipper.setDisplayedChild(0);
		getEmptyView().setVisibility(View.GONE);
	}

	protected void showEmpty() {
		flipper.setDisplayedChild(2);
		getEmptyView().setVisibility(View.VISIBLE);
	}

	/**
	 * Null input gives a null adapter, which the search tasks treat as failure.
	 */
	protected ListAdapter createAdapter(JSONArray schools) {
		SimpleAdapter adapter = null;
		List<Map<String, String>> schoolRows = new ArrayList<Map<String, String>>();
		if (schools != null) {
			for (int i = 0; i < schools.length(); i++) {
				JSONObject school = schools.optJSONObject(i);

				Map<String, String> schoolRow = new HashMap<String, String>();

				// A "moreRow" entry becomes a placeholder row that clicks ignore.
				if (school.has("moreRow")) {
					schoolRow.put("name", getString(R.string.more_matches));
					schoolRow.put("moreRow", "true");
				} else {
					schoolRow.put("name", school.optString("name"));
					String cityState = "";

					String city = school.optString("city");
					String state = school.optString("state");

					// City and state join as "Provo, UT"; either alone appears without the comma.
					if ((city != null) && (city.length() != 0)) {
						cityState += city;
						if ((state != null) && (state.length() != 0)) {
							cityState += ", ";
						}
					}

					if ((state != null) && (state.length() != 0)) {
						cityState += state;
					}

					schoolRow.put("citystate", cityState);
					schoolRow.put("virtualHost", school.optString("virtualHost"));
					if (school.has("children")){
						// SimpleAdapter rows hold strings, so the child array is stored as JSON
						// text.
						schoolRow.put("children", school.optJSONArray("children").toString());
					}
				}

				schoolRows.add(schoolRow);
			}

			// Inside a drill-down a catch-all row with no virtual host is added and one-line rows
			// are used.
			if (districtAdapter != null) {
				Map<String, String> allOthers = Maps.newHashMap();
				allOthers.put("name", getString(R.string.all_other_schools_in_district));
				schoolRows.add(allOthers);
				adapter = new SimpleAdapter(this, schoolRows, R.layout.simple_list_row,
						new String[] {"name" },
						new int[] { R.id.row_text});
			}  else {
				adapter = new SimpleAdapter(this, schoolRows, R.layout.simple_list_row_two_line,
						new String[] {"name", "citystate" },
						new int[] { android.R.id.text1, android.R.id.text2 });
			}
		}
		return adapter;
	}
}
