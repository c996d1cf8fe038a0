/*
 * Shows the stored user name: on creation it inflates the profile layout and copies the "username"
 * entry of the private "my_preferences" file into its name view.
 */
package com.evsavel.languagedriver.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evsavel.languagedriver.R;

/**
 * Shows the name of the user who is logged in.
 */
public class ProfileActivity extends SherlockFragmentActivity {
	private SharedPreferences mPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_layout);
		mPreferences = this.getSharedPreferences("my_preferences", MODE_PRIVATE);
		TextView userName = (TextView) findViewById(R.id.profile_user_name);
		// A missing name shows as an empty label, and the text is set only here at creation.
		userName.setText(mPreferences.getString("username", ""));
	}
}
