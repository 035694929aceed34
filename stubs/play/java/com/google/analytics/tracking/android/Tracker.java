/*
 * Stand-in (stubs/): the tracker of the EasyTracker stand-in; it records what is sent (see EasyTracker).
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final EasyTracker owner;
	private final Map<Integer, String> customDimensions = new HashMap<Integer, String>();

	Tracker(EasyTracker owner) {
		this.owner = owner;
	}

	public void sendView(String appScreen) {
		owner.hit("view:" + appScreen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		owner.hit("event:" + category + "/" + action + "/" + label);
	}

	public void setCustomDimension(int index, String value) {
		customDimensions.put(index, value);
	}

	public String getCustomDimension(int index) {
		return customDimensions.get(index);
	}
}
