/*
 * Stand-in (stubs/): the tracker of the EasyTracker stand-in; it records what is sent (see EasyTracker).
 */
package com.google.analytics.tracking.android;

public class Tracker {
	private final EasyTracker owner;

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
	}
}
