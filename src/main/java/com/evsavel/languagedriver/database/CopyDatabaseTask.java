/*
 * Runs the asset database copy on a worker thread, then, back on the main thread, asks the passed
 * LandingActivity to load its first fragment; the activity travels as both the task's parameter
 * and its result.
 */
package com.evsavel.languagedriver.database;

import android.os.AsyncTask;
import android.util.Log;

import com.evsavel.languagedriver.activities.LandingActivity;

import java.io.IOException;

/**
 * Puts the lesson database shipped in the assets in place, then has the
 * LandingActivity show the list of categories.
 */
public class CopyDatabaseTask extends AsyncTask<LandingActivity, Integer, LandingActivity> {
	private static final String TAG = "CopyDatabaseTask";

	@Override
	protected LandingActivity doInBackground(LandingActivity... activities) {
		try {
			new DatabaseHelper(activities[0]).copyDatabase();
		} catch (IOException e) {
			Log.e(TAG, "Copying the database failed");
			e.printStackTrace();
		}
		return activities[0];
	}

	@Override
	protected void onPostExecute(LandingActivity activity) {
		activity.loadInitialFragment();
	}
}
