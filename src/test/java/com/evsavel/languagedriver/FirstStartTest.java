/*
 * Checks a first launch and a later one. The first launch must copy the database, list both
 * categories in order, write its start-up preferences and send the initialize analytics event. A
 * later launch must already have the category fragment in place right after setup.
 */
package com.evsavel.languagedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;

import com.evsavel.languagedriver.activities.LandingActivity;
import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Test
	public void firstRunCopiesTheDatabaseAndListsTheCategories() throws Exception {
		LandingActivity activity = TestSupport.launch();

		ListAdapter categories = ((ListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.landing_view_layout)).getListAdapter();
		assertEquals(2, categories.getCount());
		assertEquals("Beginner", categories.getItem(0));
		assertEquals("Travel", categories.getItem(1));

		SharedPreferences prefs = activity.getSharedPreferences("my_preferences", 0);
		// Each read uses the opposite default, so each assert proves the key was actually written.
		assertTrue(prefs.getBoolean("has_opened", false));
		assertFalse(prefs.getBoolean("logged_in", true));
		assertFalse(prefs.getBoolean("premium_membership", true));
		assertTrue(EasyTracker.getTracker().getHits().toString()
				.contains("analytics_action_initializeapplication"));
	}

	@Test
	public void laterRunsShowTheCategoriesAtOnce() throws Exception {
		TestSupport.launch();
		// The database from the first launch is already in place when this second activity is set
		// up.
		LandingActivity again = Robolectric.buildActivity(LandingActivity.class).setup().get();
		assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.landing_view_layout) != null);
	}
}
