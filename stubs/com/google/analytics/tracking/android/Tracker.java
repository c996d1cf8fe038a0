/*
 * Stand-in for Google Analytics v2's Tracker (an analytics service that can't be had
 * here): records and logs each hit instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
	private final List<String> hits = new ArrayList<String>();

	public void trackEvent(String category, String action, String label, Long value) {
		record("event " + category + " " + action + " " + label + " " + value);
	}

	public void trackException(String description, boolean fatal) {
		record("exception " + description + " fatal=" + fatal);
	}

	synchronized void record(String hit) {
		hits.add(hit);
		Log.i("Tracker", hit);
	}

	/** The hits recorded so far, oldest first. */
	public synchronized List<String> getHits() {
		// The SDK's Tracker has no getHits; this stub returns a copy of the hits.
		return new ArrayList<String>(hits);
	}
}
