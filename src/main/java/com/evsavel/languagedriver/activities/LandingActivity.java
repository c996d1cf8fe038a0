/*
 * Runs first-run setup and shows the landing screen. On the very first launch (no "has_opened" key
 * in "my_preferences") it logs an analytics event, creates the database, starts CopyDatabaseTask
 * with this activity and writes default flags. On later launches it adds the LandingListFragment
 * directly. Every launch then carries premium status over from the older "CompleteLessons"
 * preferences file and inflates the layout. The menu code reads the shared "logged_in" flag the
 * same way the other screens do.
 */
package com.evsavel.languagedriver.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.evsavel.languagedriver.R;
import com.evsavel.languagedriver.database.CopyDatabaseTask;
import com.evsavel.languagedriver.database.DatabaseHelper;
import com.evsavel.languagedriver.fragments.LandingListFragment;

import java.io.IOException;
import java.util.Map;

/**
 * This class represents the first screen a user will see upon opening the application
 * for the first time.  It also hosts the list of Categories as a Fragment.
 */
public class LandingActivity extends SherlockFragmentActivity {
	private final String TAG = "LandingActivity";
	private SharedPreferences mPreferences;
	private boolean previousPremium;
	
	private static final String COMPLETE_LESSONS = "CompleteLessons";
		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		// This must run before the migration check below, because it is what assigns mPreferences.
		// On a first run it also writes premium_membership=false, which the migration can then
		// overwrite with true.
		initializeApplication();
		
		// Check to see if the person has upgraded from an early version of the application
		// that looked @ the existence of CompleteLesson_# SharedPreferences to
		// determine Premium status
		SharedPreferences previousPreferences = getSharedPreferences(COMPLETE_LESSONS, MODE_PRIVATE);
		Map<String, ?> previousPreferencesMap = previousPreferences.getAll();
		
		// A user of an early version of the application has completed at least one
		// lesson if their map is not empty.  If this is the case, these users are 
		// considered Premium, but we should set this value in the new SharedPreferences
		// file called my_preferences so that browsing completed lessons will still be
		// a premium feature
		if(!previousPreferencesMap.isEmpty()) {
			Log.i(TAG, "User has completed some lessons in an early version.");
			// If the old file holds one or more entries, the map is not empty and
			// premium_membership becomes true. An empty or absent file gives an empty map and
			// leaves the flag alone. The check runs on every launch, so the flag is rewritten to
			// true each time the old file still has entries.
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("premium_membership", true);
			editor.commit();
		}
		
		setContentView(R.layout.landing_view_layout);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// This is paired with activityStop in onStop, so analytics records the span during which
		// this activity is visible.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This rebuilds the menu so that a change to "logged_in" made while another screen was in
		// front is reflected here.
		invalidateOptionsMenu();
	}
	
	/**
	 * Method used to set the fragment @ runtime.
	 */
	public void loadInitialFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.landing_view_layout);
		// A fragment already in the container, for example one restored by the fragment manager
		// after recreation, is kept rather than doubled.
		if (fragment == null) {			
			LandingListFragment list = new LandingListFragment();
			fm.beginTransaction().add(R.id.landing_view_layout, list).commit();
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        boolean isLoggedIn = mPreferences.getBoolean("logged_in", false);
        
        if(isLoggedIn) {
        	inflater.inflate(R.menu.user_menu_logged_in, menu);
        } else {
        	inflater.inflate(R.menu.user_menu_not_logged_in, menu);
        }
        	        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
        if (item.getItemId() == R.id.log_in) {
    		Intent loginIntent = new Intent(this, PangaeaLoginActivity.class);
    		startActivity(loginIntent);
        } else if (item.getItemId() == R.id.profile) {
        	Intent profileIntent = new Intent(this, ProfileActivity.class);
    		startActivity(profileIntent);
      }  else {
        	result = false;
        }
        
        return result;
    }
	
	/**
	 * This method is used for initializing the application upon opening for the first time.
	 * 
	 * Creates a DatabaseHelper, creates the database, initializes the SharedPreferences,
	 * and passes this Activity to the CopyDatabaseTask AsyncTask.  On later runs it only
	 * loads the initial fragment.
	 */
	private void initializeApplication() {
		
        // The helper is built on every launch but used only on the first-run branch.
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
		
		mPreferences = this.getSharedPreferences("my_preferences", MODE_PRIVATE);
		
		// if the application hasn't been opened prior to this run
        if(!mPreferences.contains("has_opened")) {
            // Analytics failures are caught on their own, so a tracker in an unexpected state
            // cannot stop the database setup that follows.
            try {
            	EasyTracker.getInstance().activityStart(this);
            	
    			EasyTracker.getTracker().trackEvent("analytics_category_landingactivity", "analytics_action_initializeapplication", "Application is initialized for the first time", null);
            } catch (IllegalStateException e) {
            	Log.e(TAG, "Illegal State Exception with the tracker");
            	e.printStackTrace();
            }
                      
            try {
				databaseHelper.createDatabase();
			} catch (IOException e) {
				// A failed createDatabase is reported and logged, but the copy task and the
				// default flags below still run.
				Tracker myTracker = EasyTracker.getTracker();
	            myTracker.trackException(e.getMessage(), false);
				Log.e(TAG, "databaseHelper.createDatabase() failed");
				e.printStackTrace();
			} 
			
			// The copy runs as an AsyncTask that receives this activity; on this branch the list
			// fragment is not added here.
			CopyDatabaseTask task = new CopyDatabaseTask();
			task.execute(this);
            
            SharedPreferences.Editor editor = mPreferences.edit();            
            // Writing "has_opened" is what sends every later launch to the else branch. logged_in
            // and premium_membership start as false.
            editor.putBoolean("has_opened", true);
            editor.putBoolean("logged_in", false);
            editor.putBoolean("premium_membership", false);
            editor.commit();
        } else {
        	// This is the later-launch path: only the list fragment is attached.
        	loadInitialFragment();
        }	        
	}
}
