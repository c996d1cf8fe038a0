package com.evsavel.languagedriver;

import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.evsavel.languagedriver.activities.LandingActivity;

import lessonserver.LessonServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command (mvn test -Dtest=StartApp).  Starts the lesson
 * server stand-in and the app from the manifest's launcher activity, as its users do, and
 * prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		LessonServer server = TestSupport.startServer();
		try {
			LandingActivity landing = TestSupport.launch();
			StringBuilder screen = new StringBuilder("\n== " + landing.getTitle() + " ==\n");
			MenuBuilder menu = TestSupport.menu(landing);
			for (int i = 0; i < menu.size(); i++) {
				screen.append("[menu: ").append(menu.getItem(i).getTitle()).append("]\n");
			}
			// The list comes from the ListFragment in landing_view_layout, which launch has
			// already waited for, so the lookup finds it here.
			ListAdapter categories = ((ListFragment) landing.getSupportFragmentManager()
					.findFragmentById(R.id.landing_view_layout)).getListAdapter();
			for (int i = 0; i < categories.getCount(); i++) {
				screen.append("  ").append(categories.getItem(i)).append('\n');
			}
			System.out.println(screen);
		} finally {
			// Stopping the server frees port 443 for the next test started in the same run.
			server.stop();
		}
	}
}
