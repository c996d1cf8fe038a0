/*
 * Shows the category screen with an options menu that depends on the "logged_in" flag in the
 * "my_preferences" file. The login and profile items open their own activities, and onResume
 * forces the menu to be rebuilt.
 */
package com.evsavel.languagedriver.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evsavel.languagedriver.R;

public class CategoryActivity extends SherlockFragmentActivity {
	private final String TAG = "CategoryActivity";
	private SharedPreferences mPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_layout);
		mPreferences = this.getSharedPreferences("my_preferences", MODE_PRIVATE);
	}
	
	  @Override
	    public void onResume() {
	        super.onResume();
	        // The menu is built once and cached. Invalidating it makes onCreateOptionsMenu run
	        // again with the current flag, so a login finished in PangaeaLoginActivity shows up
	        // when the user returns.
	        invalidateOptionsMenu();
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
	        	// Returning false hands any item this screen does not own back to the framework
	        	// and the base class.
	        	result = false;
	        }
	        
	        return result;
	    }
}
