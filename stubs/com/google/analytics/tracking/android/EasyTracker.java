/*
 * Stand-in for Google Analytics v2's EasyTracker (an analytics service that can't be had
 * here): just the members the app calls.  Each hit goes to the Tracker, which records
 * and logs it.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	public void activityStart(Activity activity) {
		TRACKER.record("activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		TRACKER.record("activityStop " + activity.getClass().getSimpleName());
	}
}
