/*
 * Stand-in (stubs/): a plain replacement for Google Analytics' EasyTracker, which no registry serves. It sends
 * nothing anywhere: it keeps the screens started and the views and events reported, in order, so that they can be
 * read back, and logs them.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static EasyTracker instance;
	/** What was reported, one line each: "start:<class>", "stop:<class>", "view:<title>", "event:<category>/<action>/<label>". */
	public final List<String> hits = new ArrayList<String>();
	private final Tracker tracker = new Tracker(this);

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null)
			instance = new EasyTracker();
		return instance;
	}

	public static Tracker getTracker() {
		return getInstance(null).tracker;
	}

	public void activityStart(Activity activity) {
		hit("start:" + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		hit("stop:" + activity.getClass().getSimpleName());
	}

	synchronized void hit(String line) {
		hits.add(line);
		Log.d("EasyTracker", line);
	}
}
