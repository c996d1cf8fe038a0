/*
 * Shows one lesson, identified by the "lesson_id" string extra, and offers an optional description
 * dialog. On creation it looks up the lesson's description page name through DataAccessObject; a
 * non-empty name sets hasDescription and is kept in inURL. The menu is picked from four layouts by
 * login state and hasDescription. The description item turns inURL into an asset URL and shows it
 * in a retained DialogFragment holding a WebView. onPause dismisses that dialog and closes the
 * database.
 */
package com.evsavel.languagedriver.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evsavel.languagedriver.R;
import com.evsavel.languagedriver.database.DataAccessObject;

import java.util.concurrent.ExecutionException;

public class LessonActivity extends SherlockFragmentActivity {
	private final String TAG = "LessonActivity";
	private final String LESSON_ID = "lesson_id";
	private SharedPreferences mPreferences;
	private boolean hasDescription = false;
	private String inURL = null;
	private String lessonID;
	private DataAccessObject database;
	private DescriptionDialogFragment descriptionDialogFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lesson_layout);
		// While this screen is shown, the volume keys adjust the media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mPreferences = this.getSharedPreferences("my_preferences", MODE_PRIVATE);
		database = new DataAccessObject(this);
		
		
		// The starting Intent must carry extras; without them getExtras() returns null and this
		// line throws.
		lessonID = getIntent().getExtras().getString(LESSON_ID);
		
		// the lesson's description string is used as a sentinel
		// to determine whether or not the lesson has a description
		// so we can hide/show the menu item appropriately
		String descString = getDescriptionString();
		// Both null (the lookup failed) and "" count as no description, and the menu then omits
		// the description item.
		if(descString != null && !descString.equals("")) {
			inURL = descString;
			hasDescription = true;
		}
	}
	
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater = getSupportMenuInflater();
	        boolean isLoggedIn = mPreferences.getBoolean("logged_in", false);

       
	        
	        // Each of the four combinations of login state and description picks its own menu
	        // resource.
	        if(isLoggedIn) {
	        	if(hasDescription) {
	        		inflater.inflate(R.menu.lesson_menu_desc_logged_in, menu);
	        	} else {
	        		inflater.inflate(R.menu.lesson_menu_wo_desc_logged_in, menu);
	        	}
	        } else {
	        	if(hasDescription) {
	        		inflater.inflate(R.menu.lesson_menu_with_desc, menu);
	        	} else {
	        		inflater.inflate(R.menu.lesson_menu_without_desc, menu);
	        	}	
	        }

	        
	        return super.onCreateOptionsMenu(menu);
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean result = true;
	        int id = item.getItemId();
	        
	        if (id == R.id.description_menu) {
	            // inURL is set here only when hasDescription was true, which is the only case in
	            // which the inflated menu contains this item.
	            showDialog(buildURL(inURL));
	        } else if (id == R.id.log_in) {
	    		Intent loginIntent = new Intent(this, PangaeaLoginActivity.class);
	    		startActivity(loginIntent);
	        } else if (id == R.id.profile) {
	        	Intent profileIntent = new Intent(this, ProfileActivity.class);
        		startActivity(profileIntent);
	      }  else {
	        	result = false;
	        }
	        
	        return result;
	    }

		private void showDialog(String url) {
		    // DialogFragment.show() will take care of adding the fragment
		    // in this transaction.
		    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		    // Create and show the dialog.
		    descriptionDialogFragment = new DescriptionDialogFragment();
		    descriptionDialogFragment.setUrl(url);
		    // Retaining the instance keeps the fragment across configuration changes;
		    // onDestroyView below works together with this.
		    descriptionDialogFragment.setRetainInstance(true);
		    descriptionDialogFragment.show(ft, "dialog");
		    
		}
		
		/**
		 * This class is used to create a Dialog that contains a WebView
		 * that is pointed to the description page of a lesson.
		 *
		 */
		static class DescriptionDialogFragment extends DialogFragment {
		    /**
		     * Because the field is static it is shared by every instance. The last setUrl call
		     * decides what any dialog loads, and the value survives fragment recreation, which
		     * does not go through setUrl.
		     */
		    private static String url;
		    
		    public DescriptionDialogFragment() {
		    	// Empty constructor required for DialogFragment
		    }
		    
		    void setUrl(String inUrl) {
		        url = inUrl;
		    }
		    
		    @Override
		    public View onCreateView(LayoutInflater inflater, ViewGroup container,
		            Bundle savedInstanceState) {
		        View v = inflater.inflate(R.layout.description_dialog_layout, container, false);
		        WebView webView = (WebView) v.findViewById(R.id.description_dialog_webview);
		        webView.loadUrl(url);
		        return v;
		    }
		    
		    @Override
		    public void onDestroyView() {
		       if (getDialog() != null && getRetainInstance()) {
		         // Clearing the dismiss message stops the dialog from reporting a dismissal when
		         // its view is torn down during a configuration change. The retained dialog
		         // therefore comes back instead of closing.
		         getDialog().setDismissMessage(null);
		       }
		       super.onDestroyView();
		    }
		}

		private String buildURL(String lesson) {
			String end = "_en";
			String url = "file:///android_asset/html/" + lesson + end + ".html";
			return url;
		}

		/**
		 * This method returns the String value at index 1 in the cursor, which names
		 * the HTML page describing the current lesson.
		 * 
		 * @return the description page name of the lesson or null if the lookup fails
		 */
		private String getDescriptionString() {
			String id = null;
			try {
				// getDescription declares ExecutionException and InterruptedException. On either
				// one this method logs and returns null, so no description item is shown.
				Cursor c = database.getDescription(lessonID);
				c.moveToFirst();
				// Column index 1 of the first row holds the page name.
				id = c.getString(1);
				c.close();
				// The connection is closed straight after the lookup; onPause closes it again.
				database.closeDatabase();
			} catch (ExecutionException e) {
				Log.e(TAG, "ExecutionException in getDescriptionString()");
				e.printStackTrace();
			} catch (InterruptedException e) {
				Log.e(TAG, "InterruptedException in getDescriptionString()");
				e.printStackTrace();
			}
			return id;
		}
		
		@Override
		protected void onPause() {
		    super.onPause();
		    
		    if(descriptionDialogFragment != null) {
		    	try {
		    		// A NullPointerException from dismiss() is caught and logged so that pausing
		    		// does not end the activity.
		    		descriptionDialogFragment.dismiss();
		    	} catch (NullPointerException e) {
		    		Log.i(TAG, "This NPE is thrown to avoid a force close.");
		    		e.printStackTrace();
		    	}
		    }
		 
			if (database != null) {
				database.closeDatabase();
			}
		}
}
