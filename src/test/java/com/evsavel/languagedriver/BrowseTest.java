/*
 * Covers browsing from the category list to a lesson, and the premium rules, against the database
 * copied at launch. openCategory, lessonList and completedFlags are shared helpers that
 * AccountTest and LessonTest call too. completedFlags reads the completed column straight from the
 * database rather than through the screens.
 */
package com.evsavel.languagedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evsavel.languagedriver.activities.CategoryActivity;
import com.evsavel.languagedriver.activities.LandingActivity;
import com.evsavel.languagedriver.activities.LessonActivity;
import com.evsavel.languagedriver.database.DataAccessObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Test
	public void earlyVersionCompletedLessonsMakeTheUserPremium() {
		Context app = RuntimeEnvironment.getApplication();
		// Sets a completion flag in the "CompleteLessons" preference file; launching is expected
		// to turn it into premium membership in "my_preferences".
		app.getSharedPreferences("CompleteLessons", 0).edit().putBoolean("CompleteLesson_1", true).commit();
		Robolectric.buildActivity(LandingActivity.class).setup();
		assertTrue(app.getSharedPreferences("my_preferences", 0).getBoolean("premium_membership", false));
	}

	@Test
	public void aCategoryListsItsLessonsAndATapOpensTheLesson() throws Exception {
		CategoryActivity category = openCategory(1);
		ListView lessons = lessonList(category);
		// The first category holds two lessons; row 1 is the second lesson, numbered "2" and not
		// completed, so its mark is hidden.
		assertEquals(2, lessons.getCount());
		View row = lessons.getAdapter().getView(1, null, lessons);
		assertEquals("2", ((TextView) row.findViewById(R.id.category_lesson_item_number)).getText().toString());
		assertEquals("Common verbs", ((TextView) row.findViewById(R.id.category_lesson_name)).getText().toString());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.category_list_completed_icon).getVisibility());

		shadowOf(lessons).performItemClick(1);
		Intent lesson = shadowOf(category).getNextStartedActivity();
		assertEquals(LessonActivity.class.getName(), lesson.getComponent().getClassName());
		// Position 1 is the lesson with _id 2, which matches its number.
		assertEquals("2", lesson.getStringExtra("lesson_id"));
		assertEquals("2", lesson.getStringExtra("quiz_lesson"));
	}

	@Test
	public void aCompletedLessonOpensOnlyForPremiumUsers() throws Exception {
		// Launching first puts the database in place; lesson 3 is then marked completed directly
		// through DataAccessObject.
		TestSupport.launch();
		new DataAccessObject(RuntimeEnvironment.getApplication()).updateLessonCompletion(new String[] { "3" });

		CategoryActivity category = openCategory(2);
		ListView lessons = lessonList(category);
		View row = lessons.getAdapter().getView(0, null, lessons);
		// Lesson 3 is the first row of the second category, so row 0 shows the completed mark.
		assertEquals(View.VISIBLE, row.findViewById(R.id.category_list_completed_icon).getVisibility());
		shadowOf(lessons).performItemClick(0);
		// Without premium, the tap starts nothing.
		assertNull(shadowOf(category).getNextStartedActivity());

		// Setting premium needs no reload, because the fragment reads the preference on each tap.
		category.getSharedPreferences("my_preferences", 0).edit().putBoolean("premium_membership", true).commit();
		shadowOf(lessons).performItemClick(0);
		assertEquals("3", shadowOf(category).getNextStartedActivity().getStringExtra("lesson_id"));
	}

	/** Launches the app and taps the category at the given position (1 = first). */
	static CategoryActivity openCategory(int position) throws Exception {
		LandingActivity landing = TestSupport.launch();
		ListView categories = ((ListFragment) landing.getSupportFragmentManager()
				.findFragmentById(R.id.landing_view_layout)).getListView();
		// performItemClick takes a 0-based position, hence position - 1.
		shadowOf(categories).performItemClick(position - 1);
		return TestSupport.next(landing, CategoryActivity.class);
	}

	static ListView lessonList(CategoryActivity category) {
		// android.R.id.list is the id of the ListView that a ListFragment provides.
		return (ListView) category.findViewById(android.R.id.list);
	}

	/** The completed flags of a category's lessons, in order. */
	static List<String> completedFlags(Context context, String categoryID) {
		DataAccessObject database = new DataAccessObject(context);
		Cursor c = database.getLessons(categoryID);
		List<String> flags = new ArrayList<String>();
		while (c.moveToNext()) {
			// Column 3 is completed, read as a string such as "1" or "0".
			flags.add(c.getString(3));
		}
		c.close();
		database.closeDatabase();
		return flags;
	}
}
