/*
 * Lists the category names once the hosting activity exists and turns a tap into a
 * CategoryActivity start carrying that category's _id. The names go to a plain ArrayAdapter, while
 * the ids stay in a parallel list.
 */
package com.evsavel.languagedriver.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.evsavel.languagedriver.R;
import com.evsavel.languagedriver.activities.CategoryActivity;
import com.evsavel.languagedriver.database.DataAccessObject;

import java.util.ArrayList;

/**
 * The list of categories shown by the LandingActivity.  A tap opens the
 * CategoryActivity for that category.
 */
public class LandingListFragment extends SherlockListFragment {
	private final String CATEGORY_ID = "category_id";
	private ArrayList<String> mCategoryIDs = new ArrayList<String>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ArrayList<String> names = new ArrayList<String>();
		DataAccessObject database = new DataAccessObject(getActivity());
		Cursor c = database.getCategories();
		while(c.moveToNext()) {
			// Ids and names are added in the same cursor order (by _id), so position i in the
			// adapter maps to mCategoryIDs.get(i).
			mCategoryIDs.add(c.getString(0));
			names.add(c.getString(1));
		}
		c.close();
		database.closeDatabase();
		setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.landing_list_item,
				R.id.category_text, names));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent categoryIntent = new Intent(getActivity(), CategoryActivity.class);
		// The extra key must match the "category_id" that CategoryListFragment reads from its
		// activity's intent.
		categoryIntent.putExtra(CATEGORY_ID, mCategoryIDs.get(position));
		startActivity(categoryIntent);
	}
}
