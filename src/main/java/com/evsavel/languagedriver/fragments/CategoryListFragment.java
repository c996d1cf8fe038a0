/*
 * Lists the lessons of the category whose id arrives as the "category_id" extra of the hosting
 * activity's intent, reading them into string rows on each resume. Each row is _id, number, name,
 * completed, in that order, and both the adapter and the click handler index it that way. A tap
 * opens LessonActivity with the lesson's _id, unless the lesson is completed and the shared
 * preferences lack premium membership; in that case only a toast appears.
 */
package com.evsavel.languagedriver.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.evsavel.languagedriver.R;
import com.evsavel.languagedriver.activities.LessonActivity;
import com.evsavel.languagedriver.database.DataAccessObject;

import java.util.ArrayList;

/**
 * The lessons of the category that the CategoryActivity was opened for.  A tap opens the
 * LessonActivity; browsing completed lessons is a premium feature.
 */
public class CategoryListFragment extends SherlockListFragment {
	private final String CATEGORY_ID = "category_id";
	private final String LESSON_ID = "lesson_id";
	private final String QUIZ_LESSON = "quiz_lesson";

	@Override
	public void onResume() {
		super.onResume();
		// reloaded on every resume, so a lesson just finished shows as completed
		ArrayList<String[]> lessons = new ArrayList<String[]>();
		DataAccessObject database = new DataAccessObject(getActivity());
		// The cursor is drained and closed, and the database is closed, before the adapter is set,
		// so the adapter holds only copied strings.
		Cursor c = database.getLessons(getActivity().getIntent().getStringExtra(CATEGORY_ID));
		while(c.moveToNext()) {
			lessons.add(new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) });
		}
		c.close();
		database.closeDatabase();
		setListAdapter(new LessonAdapter(lessons));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter's items are the String[] rows, so the clicked item is the lesson row itself.
		String[] lesson = (String[]) l.getItemAtPosition(position);
		// Premium is read at click time, so a change to the preference applies on the next tap
		// without reloading the list.
		boolean isPremium = getActivity().getSharedPreferences("my_preferences", Activity.MODE_PRIVATE)
				.getBoolean("premium_membership", false);
		if(isCompleted(lesson) && !isPremium) {
			Toast.makeText(getActivity(), "Reviewing completed lessons is a premium feature.",
					Toast.LENGTH_LONG).show();
			return;
		}
		Intent lessonIntent = new Intent(getActivity(), LessonActivity.class);
		lessonIntent.putExtra(LESSON_ID, lesson[0]);
		// Both extras carry the lesson's _id; for the second lesson of the first category, both
		// are "2".
		lessonIntent.putExtra(QUIZ_LESSON, lesson[0]);
		startActivity(lessonIntent);
	}

	private boolean isCompleted(String[] lesson) {
		// The completed column arrives as a string; "1" counts as completed, and anything else,
		// null included, does not.
		return "1".equals(lesson[3]);
	}

	/**
	 * Shows a lesson's number, name and, once completed, the completed mark.
	 */
	class LessonAdapter extends ArrayAdapter<String[]> {

		LessonAdapter(ArrayList<String[]> inList) {
			super(CategoryListFragment.this.getActivity(), R.layout.category_list_item, inList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Recycled rows are reused as they are; every field is set below, so nothing from a
			// previous lesson carries over.
			if (row == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				row = inflater.inflate(R.layout.category_list_item, parent, false);
			}
			String[] lesson = getItem(position);
			((TextView) row.findViewById(R.id.category_lesson_item_number)).setText(lesson[1]);
			((TextView) row.findViewById(R.id.category_lesson_name)).setText(lesson[2]);
			row.findViewById(R.id.category_list_completed_icon).setVisibility(
					isCompleted(lesson) ? View.VISIBLE : View.INVISIBLE);
			return row;
		}
	}
}
