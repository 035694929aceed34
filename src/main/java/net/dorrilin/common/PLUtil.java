package net.dorrilin.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.StreamItem;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers used across the app: the settings store, resource update times, the background
 * executor, the file cache and bitmap loading, local broadcasts, dialogs, API date formats,
 * analytics and intents to other apps. The app package extends this class with its own helpers.
 */
public class PLUtil {

	/** The API's date format, without a zone: the wall time of the device's zone. */
	public static final String API_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
	/** The API's date format with the zone offset, e.g. 2013-09-05T14:30:00-05:00. */
	public static final String TIMEZONE_API_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZZ";

	/**
	 * The cached kinds of server data. Each is fresh for its period after setUpdatedTime.
	 */
	public enum Resource {
		ACCOUNT(60),
		ACCOUNTS_SEARCH(24 * 60),
		ACCOUNT_ASSIGNMENTS(15),
		ACCOUNT_ATTENDANCE(60),
		ACCOUNT_CLASS(15),
		ACCOUNT_CLASSES(60),
		CALENDARS(24 * 60),
		CALENDAR_EVENTS(60),
		CALENDAR_ORGS(24 * 60),
		COMMUNITY_MEDIA(15),
		COMMUNITY_MEDIA_ORGS(24 * 60),
		COMMUNITY_MEDIA_SOURCES(24 * 60),
		DEPRECATED(24 * 60),
		DIRECTORY(24 * 60),
		FEEDS(24 * 60),
		FEEDS_ORGS(24 * 60),
		FEED_ENTRY_IDS(15),
		INBOX(5),
		SCHOOLS(24 * 60),
		SCHOOL_INFO(24 * 60);

		/** How long a fetched copy stays fresh, in milliseconds. */
		private final long period;

		Resource(int minutes) {
			this.period = minutes * 60L * 1000L;
		}
	}

	/**
	 * Receives a loaded bitmap on the UI thread. The bitmap is null when loading failed.
	 */
	public interface BitmapLoadedCallback {
		void bitmapLoaded(String url, Bitmap bitmap);
	}

	/**
	 * The load of one URL, shared by every request for it while it runs. It stays in
	 * loadBitmapTasks until its callbacks and the requesting activities' bitmapLoaded have run.
	 */
	public static class LoadBitmapTask {
		private final String path;
		private final int width;
		private final int height;
		private final List<BitmapLoadedCallback> callbacks = new ArrayList<BitmapLoadedCallback>();
		private final Set<PLActivity> activities = new LinkedHashSet<PLActivity>();

		private LoadBitmapTask(String path, int width, int height) {
			this.path = path;
			this.width = width;
			this.height = height;
		}

		private synchronized void add(BitmapLoadedCallback cb, PLActivity activity) {
			if (cb != null)
				callbacks.add(cb);
			if (activity != null)
				activities.add(activity);
		}

		/**
		 * The callback is not called when the load ends.
		 */
		public synchronized void cancelCallback(BitmapLoadedCallback cb) {
			callbacks.remove(cb);
		}

		/**
		 * No callback is called when the load ends; the activities still get bitmapLoaded.
		 */
		public synchronized void cancelAllCallbacks() {
			callbacks.clear();
		}

		/** Runs on the background executor. */
		private void load() {
			File f = getCachedFile(path);
			if (!f.exists())
				f = Api.getAndSaveStaticResource(path);

			final Bitmap result = decodeFile(f, width, height);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish(result);
				}
			});
		}

		/** Runs on the UI thread, the same thread as PLActivity.onDestroy. */
		private void finish(Bitmap bitmap) {
			List<BitmapLoadedCallback> toCall;
			List<PLActivity> toNotify;
			synchronized (this) {
				toCall = new ArrayList<BitmapLoadedCallback>(callbacks);
				toNotify = new ArrayList<PLActivity>(activities);
				callbacks.clear();
				activities.clear();
			}
			synchronized (loadBitmapTasks) {
				if (loadBitmapTasks.get(path) == this)
					loadBitmapTasks.remove(path);
			}
			try {
				for (BitmapLoadedCallback cb : toCall)
					cb.bitmapLoaded(path, bitmap);
			} finally {
				for (PLActivity activity : toNotify)
					activity.bitmapLoaded(path);
			}
		}
	}

	/** The bitmap loads in progress, by URL. */
	public static final Map<String, LoadBitmapTask> loadBitmapTasks = new HashMap<String, LoadBitmapTask>();

	private static final String SETTINGS_FILE = "settings";
	private static final String UPDATED_TIMES_FILE = "resource_updated_times";

	private static final String KEY_VIRTUAL_HOST = "virtualHost";
	private static final String KEY_ORG_NAME = "orgName";
	private static final String KEY_AUTH_TOKEN = "authToken";
	private static final String KEY_LOGIN_ID = "loginID";
	private static final String KEY_MY_ACCOUNT_ID = "myAccountID";

	/** Settings of the device rather than of a district, which clearDistrict keeps. */
	private static final List<String> DEVICE_SETTINGS = Arrays.asList("api_server", "developer_mode");

	/** How many ids updateRecent keeps. */
	private static final int MAX_RECENT = 10;

	/** The analytics custom dimension that carries the virtual host. */
	private static final int DIMENSION_VIRTUAL_HOST = 1;

	private static final ExecutorService executor = Executors.newFixedThreadPool(4);

	private static final Map<String, Long> timings = new ConcurrentHashMap<String, Long>();

	/** The audio started by downloadAndPlayAudio, kept until it completes or the next one starts. */
	private static MediaPlayer audioPlayer;

	protected PLUtil() {
	}

	// ---------------------------------------------------------------------------------------
	// Strings

	/**
	 * True for a usable string: not null, not blank and not the text "null" that JSON nulls give.
	 */
	public static boolean validateString(String s) {
		return s != null && s.trim().length() > 0 && !"null".equals(s);
	}

	/**
	 * "NOTIFICATIONS" gives "Notifications"; each word is capitalised.
	 */
	public static String toTitleCase(String s) {
		StringBuilder result = new StringBuilder(s.length());
		boolean startOfWord = true;
		for (char c : s.toLowerCase(Locale.US).toCharArray()) {
			if (Character.isWhitespace(c)) {
				startOfWord = true;
				result.append(c);
			} else if (startOfWord) {
				result.append(Character.toUpperCase(c));
				startOfWord = false;
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * The text of an HTML fragment, without tags, entities or image placeholders. Never null.
	 */
	public static String stripHTMLFromString(String html) {
		if (html == null)
			return "";
		return Html.fromHtml(html).toString().replace("\uFFFC", "").trim();
	}

	/**
	 * The name of a feed mash: 1 news, 2 sports. Used in setting keys and update-time keys.
	 */
	public static String MashName(int mashID) {
		switch (mashID) {
			case 1:
				return "news";
			case 2:
				return "sports";
			default:
				return "mash" + mashID;
		}
	}

	/**
	 * "line1\nline2" with line1 large and black and line2 smaller and gray.
	 */
	public static CharSequence apply2LineStyle(String line1, String line2) {
		return apply2LineStyle(line1, line2, Color.BLACK, Color.GRAY, 18, 14);
	}

	/**
	 * "line1\nline2", each line in its own color and size (sizes in sp).
	 */
	public static CharSequence apply2LineStyle(String line1, String line2, int color1, int color2, int size1,
			int size2) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		appendStyled(text, line1, color1, size1);
		text.append("\n");
		appendStyled(text, line2, color2, size2);
		return text;
	}

	private static void appendStyled(SpannableStringBuilder text, String s, int color, int sizeSp) {
		int start = text.length();
		text.append(s == null ? "" : s);
		int end = text.length();
		int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
				PLApplication.getContext().getResources().getDisplayMetrics());
		text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new AbsoluteSizeSpan(sizePx), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	// ---------------------------------------------------------------------------------------
	// Settings

	private static SharedPreferences getSettings() {
		return PLApplication.getContext().getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Stores a Boolean, Integer, String or a collection of Integers (which comes back as a List).
	 * A null value removes the setting.
	 */
	public static void addSetting(String key, Object value) {
		SharedPreferences.Editor editor = getSettings().edit();
		if (value == null)
			editor.remove(key);
		else
			editor.putString(key, encodeSetting(value));
		editor.commit();
	}

	/**
	 * The stored value, or defaultValue when there is none.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getSetting(String key, T defaultValue) {
		String stored = getSettings().getString(key, null);
		if (stored == null)
			return defaultValue;
		return (T) decodeSetting(stored);
	}

	/**
	 * The stored value, or null when there is none.
	 */
	public static <T> T getSetting(String key) {
		return PLUtil.<T>getSetting(key, null);
	}

	/**
	 * Values are kept as a type tag and the value's text: "B:true", "I:3", "S:text", "L:[1,2]".
	 */
	private static String encodeSetting(Object value) {
		if (value instanceof Boolean)
			return "B:" + value;
		if (value instanceof Integer)
			return "I:" + value;
		if (value instanceof String)
			return "S:" + value;
		if (value instanceof Collection)
			return "L:" + new JSONArray((Collection<?>) value).toString();
		throw new IllegalArgumentException("Unsupported setting type " + value.getClass().getName());
	}

	private static Object decodeSetting(String stored) {
		char type = stored.charAt(0);
		String text = stored.substring(2);
		switch (type) {
			case 'B':
				return Boolean.valueOf(text);
			case 'I':
				return Integer.valueOf(text);
			case 'L':
				List<Integer> list = new ArrayList<Integer>();
				try {
					JSONArray array = new JSONArray(text);
					for (int i = 0; i < array.length(); i++)
						list.add(array.getInt(i));
				} catch (JSONException e) {
					PLLog.error("Unreadable list setting " + stored, e);
				}
				return list;
			default:
				return text;
		}
	}

	/** A modifiable copy of a stored id list; empty when there is none. */
	private static List<Integer> getIntegerList(String key) {
		List<Integer> stored = PLUtil.<List<Integer>>getSetting(key, null);
		return stored == null ? new ArrayList<Integer>() : new ArrayList<Integer>(stored);
	}

	/**
	 * Moves id to the front of the id list under key, keeping the most recent MAX_RECENT.
	 */
	public static void updateRecent(String key, int id) {
		List<Integer> recent = getIntegerList(key);
		recent.remove(Integer.valueOf(id));
		recent.add(0, id);
		while (recent.size() > MAX_RECENT)
			recent.remove(recent.size() - 1);
		addSetting(key, recent);
	}

	public static String getVirtualHost() {
		return getSetting(KEY_VIRTUAL_HOST, "");
	}

	public static void setVirtualHost(String host) {
		addSetting(KEY_VIRTUAL_HOST, host);
	}

	/**
	 * Forgets the stored district: empties its tables and StreamItem's cache, and drops its
	 * settings (all but DEVICE_SETTINGS) and every update time.
	 */
	public static void clearDistrict() {
		Data db = OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
		db.clearDB();
		OpenHelperManager.releaseHelper();
		StreamItem.clearCache();
		SharedPreferences.Editor settings = getSettings().edit();
		for (String key : getSettings().getAll().keySet())
			if (!DEVICE_SETTINGS.contains(key))
				settings.remove(key);
		settings.commit();
		getUpdatedTimes().edit().clear().commit();
	}

	public static String getOrgName() {
		return getSetting(KEY_ORG_NAME, "");
	}

	public static void setOrgName(String name) {
		addSetting(KEY_ORG_NAME, name);
	}

	public static String getAuthToken() {
		return getSetting(KEY_AUTH_TOKEN, "");
	}

	public static void setAuthToken(String token) {
		addSetting(KEY_AUTH_TOKEN, token);
	}

	public static String getLoginID() {
		return getSetting(KEY_LOGIN_ID, "");
	}

	public static void setLoginID(String loginID) {
		addSetting(KEY_LOGIN_ID, loginID);
	}

	public static int getMyAccountID() {
		return getSetting(KEY_MY_ACCOUNT_ID, 0);
	}

	public static void setMyAccountID(int accountID) {
		addSetting(KEY_MY_ACCOUNT_ID, accountID);
	}

	/**
	 * A successful login stores the user's account id, so a stored id means logged in.
	 */
	public static boolean isLoggedIn() {
		return getMyAccountID() != 0;
	}

	/**
	 * Stores each entry of the user's "permissions" object as a setting of the same name, and
	 * marks the permissions as added.
	 */
	public static void addPermissionsFromJson(JSONObject user) {
		JSONObject permissions = user.optJSONObject("permissions");
		if (permissions != null) {
			@SuppressWarnings("unchecked")
			Iterator<String> keys = permissions.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = permissions.opt(key);
				if (value instanceof Boolean || value instanceof Integer || value instanceof String)
					addSetting(key, value);
			}
		}
		addSetting("permissions_added", true);
	}

	/**
	 * The organization's market: K12, GOVERNMENT, ASSOCIATION or BELRIRIX.
	 */
	public static String getMarket() {
		return getSetting("market", "K12");
	}

	/**
	 * K12 is the default market, so an empty market counts as K12.
	 */
	public static boolean isK12Market() {
		String market = getMarket();
		return !validateString(market) || "K12".equals(market);
	}

	/**
	 * The organization's word for its member organizations, e.g. "School" or "Schools".
	 */
	public static String getOrgLabel(boolean plural) {
		String label = getSetting(plural ? "orgLabelPlural" : "orgLabel", "");
		if (!validateString(label))
			label = plural ? "Schools" : "School";
		return label;
	}

	// ---------------------------------------------------------------------------------------
	// Source selections

	public static List<Integer> getSelectedFeedIDs(int mashID) {
		return getIntegerList(MashName(mashID) + "_selected");
	}

	public static List<Integer> getSelectedCalendarIDs(boolean cafeteria) {
		return getIntegerList("calendars_selected_native" + (cafeteria ? "_CAFETERIA" : ""));
	}

	public static List<Integer> getInboxOrganizationIDs() {
		return getIntegerList("inbox_following");
	}

	public static List<Integer> getSelectedMediaSources() {
		return getIntegerList("media_sources_selected");
	}

	/**
	 * New sources of the user's own organizations and of followed organizations start selected.
	 */
	public static boolean newFeedShouldBeSelected(int orgID) {
		return getIntegerList("my_orgs").contains(orgID) || getInboxOrganizationIDs().contains(orgID);
	}

	public static void selectCalendar(Cal cal) {
		String key = "calendars_selected_native" + cal.getSettingSuffix();
		List<Integer> selected = getIntegerList(key);
		if (!selected.contains(cal.getId())) {
			selected.add(cal.getId());
			addSetting(key, selected);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Resource update times

	private static SharedPreferences getUpdatedTimes() {
		return PLApplication.getContext().getSharedPreferences(UPDATED_TIMES_FILE, Context.MODE_PRIVATE);
	}

	/** The resource name and the parts, e.g. "ACCOUNT_ASSIGNMENTS/12/upcoming". */
	private static String updatedTimeKey(Resource resource, Object... keyParts) {
		StringBuilder key = new StringBuilder(resource.name());
		if (keyParts != null) {
			for (Object part : keyParts)
				key.append('/').append(String.valueOf(part));
		}
		return key.toString();
	}

	/**
	 * True when no update time is recorded for the resource and key parts, or it is older than
	 * the resource's period.
	 */
	public static boolean isResourceStale(Resource resource, Object... keyParts) {
		long updated = getUpdatedTimes().getLong(updatedTimeKey(resource, keyParts), 0);
		return updated == 0 || System.currentTimeMillis() - updated > resource.period;
	}

	/**
	 * True when lastUpdated is older than the resource's period.
	 */
	public static boolean isResourceStale(Resource resource, DateTime lastUpdated) {
		return lastUpdated == null || lastUpdated.plus(resource.period).isBeforeNow();
	}

	public static void setUpdatedTime(Resource resource, Object... keyParts) {
		getUpdatedTimes().edit().putLong(updatedTimeKey(resource, keyParts), System.currentTimeMillis()).commit();
	}

	public static void clearUpdatedTime(Resource resource, Object... keyParts) {
		getUpdatedTimes().edit().remove(updatedTimeKey(resource, keyParts)).commit();
	}

	// ---------------------------------------------------------------------------------------
	// Background work

	public static void execute(Runnable runnable) {
		executor.execute(runnable);
	}

	/**
	 * Runs the runnable in the background; nobody waits for it.
	 */
	public static void Load(Runnable runnable) {
		execute(runnable);
	}

	public static <V> Future<V> submitCallable(Callable<V> callable) {
		return executor.submit(callable);
	}

	/**
	 * Runs the task in parallel with other tasks where the platform allows it.
	 */
	public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			task.execute(params);
	}

	private static void runOnUiThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void startTiming(String name) {
		timings.put(name, System.nanoTime());
	}

	public static void stopTiming(String name) {
		Long start = timings.remove(name);
		if (start != null)
			PLLog.debug("PLUtil", name + " took " + (System.nanoTime() - start) / 1000000L + " ms");
	}

	// ---------------------------------------------------------------------------------------
	// Files and bitmaps

	/**
	 * The cache file for a URL, named from a hash of the URL. It may not exist yet.
	 */
	public static File getCachedFile(String url) {
		String name = Hashing.sha256().hashString(String.valueOf(url), Charsets.UTF_8).toString();
		return new File(PLApplication.getContext().getCacheDir(), name);
	}

	/**
	 * Loads the bitmap at path in the background, from the cache or the server, scaled down to
	 * about w by h. The callback gets it on the UI thread, and activity.bitmapLoaded(path) is then
	 * called, whether the load worked or not.
	 */
	public static LoadBitmapTask loadBitmap(String path, int w, int h, BitmapLoadedCallback cb,
			PLActivity activity) {
		final LoadBitmapTask task;
		boolean start = false;
		synchronized (loadBitmapTasks) {
			LoadBitmapTask running = loadBitmapTasks.get(path);
			if (running == null) {
				running = new LoadBitmapTask(path, w, h);
				loadBitmapTasks.put(path, running);
				start = true;
			}
			running.add(cb, activity);
			task = running;
		}
		if (start) {
			execute(new Runnable() {
				@Override
				public void run() {
					task.load();
				}
			});
		}
		return task;
	}

	/**
	 * The largest power of two that keeps the decoded image at least w by h (a size of 0 or less
	 * does not limit).
	 */
	private static int sampleSize(int width, int height, int w, int h) {
		int sample = 1;
		while ((w <= 0 || width / (sample * 2) >= w) && (h <= 0 || height / (sample * 2) >= h)
				&& (w > 0 || h > 0))
			sample *= 2;
		return sample;
	}

	/**
	 * The image in f, scaled down to about w by h; null when f is missing or not an image.
	 */
	public static Bitmap decodeFile(File f, int w, int h) {
		if (f == null || !f.exists())
			return null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, w, h);
		return BitmapFactory.decodeFile(f.getPath(), options);
	}

	public static Bitmap decodeFile(File f, int size) {
		return decodeFile(f, size, size);
	}

	/**
	 * Decodes an image scaled down to about targetHeight. The same image is given twice: the
	 * first stream is read for its size, the second is decoded. Both are closed.
	 */
	public static Bitmap decodeStream(InputStream boundsStream, InputStream dataStream, int targetHeight) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(boundsStream, null, bounds);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, 0, targetHeight);
			return BitmapFactory.decodeStream(dataStream, null, options);
		} finally {
			closeQuietly(boundsStream);
			closeQuietly(dataStream);
		}
	}

	private static void closeQuietly(InputStream stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
			PLLog.printStackTrace(e);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Broadcasts within the app

	public static void registerReceiver(BroadcastReceiver receiver, String action) {
		LocalBroadcastManager.getInstance(PLApplication.getContext()).registerReceiver(receiver,
				new IntentFilter(action));
	}

	public static void unregisterReceiver(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(PLApplication.getContext()).unregisterReceiver(receiver);
	}

	public static void sendBroadcast(String action) {
		sendBroadcast(new Intent(action));
	}

	public static void sendBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(PLApplication.getContext()).sendBroadcast(intent);
	}

	// ---------------------------------------------------------------------------------------
	// Views and dialogs

	/**
	 * Inflates the layout with parent's layout parameters, without attaching it.
	 */
	public static View inflate(int layoutId, ViewGroup parent) {
		return inflate(parent != null ? parent.getContext() : PLApplication.getContext(), layoutId, parent);
	}

	public static View inflate(Context context, int layoutId, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(layoutId, parent, false);
	}

	public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}

	/**
	 * An indeterminate progress dialog, not yet shown.
	 */
	public static ProgressDialog getProgressDialog(Context context, String message, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/**
	 * Lets a long action bar title take two lines before it is cut with an ellipsis.
	 */
	public static void setupActionBarTitle(Activity activity) {
		int[] titleIDs = {
				activity.getResources().getIdentifier("action_bar_title", "id", "android"),
				activity.getResources().getIdentifier("abs__action_bar_title", "id", activity.getPackageName()) };
		for (int id : titleIDs) {
			if (id == 0)
				continue;
			View view = activity.findViewById(id);
			if (view instanceof TextView) {
				TextView title = (TextView) view;
				title.setSingleLine(false);
				title.setMaxLines(2);
				title.setEllipsize(TextUtils.TruncateAt.END);
			}
		}
	}

	public static int toDP(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				PLApplication.getContext().getResources().getDisplayMetrics());
	}

	/**
	 * The display's width (x) and height (y) in pixels.
	 */
	public static Point getScreenSize() {
		DisplayMetrics metrics = PLApplication.getContext().getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Stops a fling of the list.
	 */
	public static void stopScrolling(ListView listView) {
		listView.smoothScrollBy(0, 0);
	}

	/**
	 * Shows the keyboard for a focused view and hides it for any other.
	 */
	public static void updateKeyboardVisibility(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (view.hasFocus())
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		else
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void toggleSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
	}

	/**
	 * Moves the map's camera to the center of the markers, zoomed so that all of them show.
	 */
	public static void zoomMapToFitMarkers(SupportMapFragment mapFragment, List<Marker> markers) {
		GoogleMap map = mapFragment.getMap();
		if (map == null || markers.isEmpty())
			return;

		double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Marker marker : markers) {
			LatLng position = marker.getPosition();
			double y = mercatorY(position.latitude);
			minLng = Math.min(minLng, position.longitude);
			maxLng = Math.max(maxLng, position.longitude);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		LatLng center = new LatLng(Math.toDegrees(2 * Math.atan(Math.exp((minY + maxY) / 2)) - Math.PI / 2),
				(minLng + maxLng) / 2);

		// At zoom 0 the world is 256dp wide; the view keeps a margin of 32dp on each side.
		float zoom = 15;
		View view = mapFragment.getView();
		float density = PLApplication.getContext().getResources().getDisplayMetrics().density;
		double widthDp = view == null ? 0 : view.getWidth() / density - 64;
		double heightDp = view == null ? 0 : view.getHeight() / density - 64;
		if (maxLng > minLng && widthDp > 0)
			zoom = (float) Math.min(zoom, log2(widthDp * 360 / (256 * (maxLng - minLng))));
		if (maxY > minY && heightDp > 0)
			zoom = (float) Math.min(zoom, log2(heightDp * 2 * Math.PI / (256 * (maxY - minY))));
		zoom = Math.max(zoom, 2);

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));
	}

	private static double mercatorY(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}

	// ---------------------------------------------------------------------------------------
	// Other apps

	public static void callPhone(String number, Context context) {
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	public static void sendEmail(String address, Context context) {
		context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null)));
	}

	public static void visitWebsite(String url, Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens the address in a maps app, with label as the pin's name when given.
	 */
	public static void viewAddress(String address, String label, Context context) {
		String query = label == null ? address : address + " (" + label + ")";
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query))));
	}

	public static void viewImage(Context context, File image) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(image), "image/*");
		context.startActivity(intent);
	}

	/**
	 * Opens the downloaded PDF in a PDF app. Without one, the document at url opens in the app's
	 * own browser, titled title.
	 */
	public static void openPDF(Activity activity, File pdf, String title, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(pdf), "application/pdf");
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent link = new Intent(activity, CustomLink.class);
			link.putExtra("url", url);
			link.putExtra("title", title);
			activity.startActivity(link);
		}
	}

	/**
	 * Fetches the audio of the message and plays it. The callback gets, on the UI thread, whether
	 * playback started.
	 */
	public static void downloadAndPlayAudio(Context context, final int messageID,
			final PLCallback<Boolean, Void> callback) {
		execute(new Runnable() {
			@Override
			public void run() {
				final File audio = Api.MessageAudioGet(messageID);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onPostExecute(audio != null && playAudio(audio));
					}
				});
			}
		});
	}

	/** Plays the file, stopping any audio started before. Runs on the UI thread. */
	private static boolean playAudio(File audio) {
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(audio.getPath());
			player.prepare();
		} catch (Exception e) {
			PLLog.error("Could not play " + audio, e);
			player.release();
			return false;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				if (audioPlayer == mp)
					audioPlayer = null;
			}
		});
		audioPlayer = player;
		player.start();
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// Dates

	/** The API's format, read and printed in the device's zone. */
	public static DateTimeFormatter getApiDateFormat() {
		return DateTimeFormat.forPattern(API_DATE_PATTERN);
	}

	/** The API's format, read and printed in UTC. */
	public static DateTimeFormatter getApiDateFormatUtc() {
		return DateTimeFormat.forPattern(API_DATE_PATTERN).withZoneUTC();
	}

	/** The API's format with a zone offset. */
	public static DateTimeFormatter getTimezoneApiDateFormat() {
		return DateTimeFormat.forPattern(TIMEZONE_API_DATE_PATTERN);
	}

	/**
	 * Reads an API date, with or without a zone offset, in the device's zone; null when the text
	 * is not a date.
	 */
	public static DateTime parseDateTime(String s) {
		return parseDateTime(s, false);
	}

	/**
	 * As parseDateTime(s), but with keepWallTime the date's own wall time is kept and its zone set
	 * to UTC: "2013-03-03T08:00:00-05:00" gives 08:00 UTC.
	 */
	public static DateTime parseDateTime(String s, boolean keepWallTime) {
		if (!validateString(s))
			return null;
		DateTime dateTime;
		try {
			dateTime = getTimezoneApiDateFormat().withOffsetParsed().parseDateTime(s);
		} catch (IllegalArgumentException e) {
			try {
				dateTime = (keepWallTime ? getApiDateFormatUtc() : getApiDateFormat()).parseDateTime(s);
			} catch (IllegalArgumentException e2) {
				PLLog.error("Not an API date: " + s);
				return null;
			}
		}
		return keepWallTime ? dateTime.withZoneRetainFields(DateTimeZone.UTC) : dateTime.withZone(DateTimeZone
				.getDefault());
	}

	// ---------------------------------------------------------------------------------------
	// App, device and network

	private static PackageInfo getPackageInfo() {
		Context context = PLApplication.getContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getVersionName() {
		return getPackageInfo().versionName;
	}

	/** The build number, the package's version code, e.g. 1904000. */
	@SuppressWarnings("deprecation")
	public static int getBuildNumber() {
		return getPackageInfo().versionCode;
	}

	public static String getBuildString() {
		return String.valueOf(getBuildNumber());
	}

	public static boolean isAdminMcs() {
		return PLApplication.getContext().getResources().getBoolean(R.bool.is_mcs);
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkOn() {
		ConnectivityManager cm = (ConnectivityManager) PLApplication.getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Whether the network is on and the host's name resolves. Blocks; call it off the UI thread.
	 */
	public static boolean isHostReachable(String host) {
		if (!isNetworkOn() || !validateString(host))
			return false;
		try {
			InetAddress.getByName(Uri.parse("http://" + host).getHost());
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Analytics

	/** The analytics name of the screen: its view title, or its window title. */
	private static String getAnalyticsCategory(Context context) {
		if (context instanceof PLActivity)
			return ((PLActivity) context).getAnalyticsViewTitle();
		if (context instanceof Activity)
			return String.valueOf(((Activity) context).getTitle());
		return context.getClass().getSimpleName();
	}

	public static void analyticsSendView(String screenName) {
		EasyTracker.getTracker().sendView(screenName);
	}

	public static void analyticsTrackEvent(Context context, String action) {
		analyticsTrackEvent(getAnalyticsCategory(context), action, null);
	}

	public static void analyticsTrackEvent(Context context, String action, String label) {
		analyticsTrackEvent(getAnalyticsCategory(context), action, label);
	}

	public static void analyticsTrackEvent(String category, String action) {
		analyticsTrackEvent(category, action, null);
	}

	private static void analyticsTrackEvent(String category, String action, String label) {
		EasyTracker.getTracker().sendEvent(category, action, label, null);
	}

	/** Reports the virtual host with later hits. */
	public static void analyticsSetVirtualHost() {
		EasyTracker.getTracker().setCustomDimension(DIMENSION_VIRTUAL_HOST, getVirtualHost());
	}
}
