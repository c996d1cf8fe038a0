/*
 * Logs the user in through the Facebook SDK and links that account to the app's server. A button
 * click opens the active session; once it is open, a /me request supplies the user, whose name and
 * Graph fields are saved to "my_preferences". A FacebookLoginTask then posts the stored id and
 * name from a background thread. The reply's auth token, user id, subscriber flag and completed
 * lessons go to preferences and the local database. onActivityResult must pass results to the
 * session so the SDK's login UI can finish opening it.
 */
package com.evsavel.languagedriver.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.evsavel.languagedriver.R;
import com.evsavel.languagedriver.database.DataAccessObject;
import com.evsavel.languagedriver.util.UpdateToPremiumTask;
import com.evsavel.languagedriver.util.UserAuthPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used for logging into the application via Facebook.
 */
public class PangaeaLoginActivity extends SherlockFragmentActivity {
	private final String TAG = "PangaeaLoginActivity";
	private Button mFacebookButton;
	private SharedPreferences mPreferences;

	/**
	 * Sets up the Facebook login button.  Once the Facebook session is open,
	 * the user's Facebook name and id are stored in the SharedPreferences and
	 * sent to the server by a FacebookLoginTask.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The theme is set before setContentView so the layout is inflated with the dialog style.
		setTheme(android.R.style.Theme_Holo_Dialog_MinWidth);
		setContentView(R.layout.log_in_layout);
		
	  	mFacebookButton = (Button) findViewById(R.id.facebook_login_button);
	  	
	  	mPreferences = this.getSharedPreferences("my_preferences", MODE_PRIVATE);
	  	
		
        mFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing true lets the SDK show its login UI. The callback fires on every session
                // state change, so only the opened state goes on to the /me request.
                Session.openActiveSession(PangaeaLoginActivity.this, true, new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        // make request to the /me API
                        if (session.isOpened()) {
                            Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                                @Override
                                public void onCompleted(GraphUser user, Response response) {
                                    // A null user means the /me request gave no user; nothing is
                                    // stored and no toast is shown.
                                    if (user != null) {
                                        SharedPreferences.Editor editor = mPreferences.edit();
                                        // The key "username" gets the display name from getName(),
                                        // while "name" below gets the Graph "username" field. The
                                        // server request reads "name" and "fb_id".
                                        editor.putString("username", user.getName());
                                        // logged_in is committed before the Graph fields are
                                        // parsed, so the menus switch to the logged-in layout even
                                        // if the parsing below fails.
                                        editor.putBoolean("logged_in", true);
                                        editor.commit();
                                        
                                        
                                        // If the response is successful
                                        try {
                                        	// JSONObject.get throws JSONException for a missing
                                        	// key, which skips the saves and the server task that
                                        	// follow.
                                        	JSONObject jsonObject = new JSONObject(response.getGraphObject().getInnerJSONObject().toString());
                                        	
                                            String username = (String) jsonObject.get("username");
                                            String id = (String) jsonObject.get("id");
                                            
                                            editor.putString("name", username);
                                            editor.putString("fb_id", id);
                                            editor.commit();
                                            if(username != null && id != null) {
                                            	FacebookLoginTask task = new FacebookLoginTask();
                                            	// doInBackground reads fb_id and name from the
                                            	// preferences, so the commit above must come first.
                                            	task.execute("test");
                                            }

                                        } catch (JSONException e) {
                                            Log.e(TAG, "JSONException parsing Facebook information.");
                                            e.printStackTrace();
                                        }
                                            // The toast is shown whenever a user was returned,
                                            // including when the JSON parsing failed.
                                            throwFacebookToast();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });

        
	}
	
	private void throwFacebookToast() {
		 Context context = getApplicationContext();
		    CharSequence facebookLoginMsg = "You have been logged in via Facebook";
		    int duration = Toast.LENGTH_LONG;

		    Toast toast = Toast.makeText(context, facebookLoginMsg, duration);
		    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		    toast.show();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK finishes a login started by openActiveSession only when it receives this result;
        // that in turn fires the status callback registered in onCreate.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
    
    /**
     * This helper method is used when parsing the User JSON Data returned by the
     * mobile login web-service.
     * @param JSONString - the information provided by the mobilelogin web-service
     * @return the ids of the completed lessons, or null if they could not be parsed
     */
    private String[] getCompletedLessonsFromJSON(String JSONString) {
        String[] completedLessons = null;
        
        try {
			JSONObject json = new JSONObject(JSONString);
			// For example, {"lesson_records":[3,12]} yields {"3","12"}. A missing key throws
			// JSONException, and the method then returns null.
			JSONArray completedLessonJSONArray = (JSONArray) json.get("lesson_records");
			
			if(completedLessonJSONArray != null) {				
				int len = completedLessonJSONArray.length();
				completedLessons = new String[len];
				int tempInt;
				for (int i = 0; i < len; i++) { 
				     // Each array element must arrive as a JSON integer to pass this cast.
				     tempInt = ((Integer) completedLessonJSONArray.get(i)).intValue();		
				     completedLessons[i] = Integer.toString(tempInt); 
				} 
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSONException parsing the completed lessons.");
			e.printStackTrace();
		}
        
        return completedLessons;
    }
    
    class FacebookLoginTask extends AsyncTask<String, Integer, String> {
    	/**
    	 * The DAO is created when the task is constructed on the UI thread and is used later from
    	 * doInBackground.
    	 */
    	DataAccessObject d = new DataAccessObject(PangaeaLoginActivity.this);
    	String responseString = null;
    	/**
    	 * The flag stays 0 unless the server reply is parsed as far as "subscriber", so a failed
    	 * request counts as non-subscriber in onPostExecute.
    	 */
    	int subscriberFlag = 0;
       
		@Override
		protected String doInBackground(String... arg0) {
			HttpClient httpclient = new DefaultHttpClient();
            // specify the URL you want to post to
            HttpPost httppost = new HttpPost("https://www.mobile-lessons.example/mobile_login/facebook");
            // This content type matches the UrlEncodedFormEntity built below.
            httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
            httppost.setHeader("isadoreKey", "API_KEY_PLACEHOLDER");
            httppost.setHeader("learnLang", "4");
            httppost.setHeader("speakLang", "1");
            
            // create a list to store HTTP variables and their values
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // add your data
            nameValuePairs.add(new BasicNameValuePair("fb_id", mPreferences.getString("fb_id", null)));
            nameValuePairs.add(new BasicNameValuePair("name", mPreferences.getString("name", null)));
                       
            try {
            	
                // An UnsupportedEncodingException from the entity is an IOException, so the first
                // catch handles it.
                HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs);
				httppost.setEntity(httpEntity);
	            
	            HttpResponse response = httpclient.execute(httppost); 
	            
	            responseString = EntityUtils.toString(response.getEntity());
	            
	            JSONObject jo = new JSONObject(responseString);
	            String mobileAuthToken = jo.get("mobileauthtoken").toString();
	            // userid and subscriber must arrive as JSON integers to pass these casts.
	            int userID = ((Integer) jo.get("userid")).intValue();
	            int subscriber = ((Integer) jo.get("subscriber")).intValue();
	            
	            subscriberFlag = subscriber;
	            
	            SharedPreferences.Editor editor = mPreferences.edit();
	            editor.putInt("userid", userID);
	            editor.putString("mobileauthtoken", mobileAuthToken);
	            
	            // Only 1 grants premium. Any other value leaves the stored flag as it is, so this
	            // code never clears premium_membership.
	            if(subscriber == 1) {
	            	Log.i(TAG, "The user has a premium account");
	            	editor.putBoolean("premium_membership", true);
	            }
	            
	            editor.commit();
	       
				// The same response body is parsed a second time, this time for lesson_records.
				String[] completed_lessons = getCompletedLessonsFromJSON(responseString);
				d.updateLessonCompletion(completed_lessons);
				
			} catch (IOException e) {
				Log.e(TAG, "IOException in UpdateToPremiumTask");
				e.printStackTrace();
			} catch (JSONException e) {
				Log.e(TAG, "JSONException in UpdateToPremiumTask");
				e.printStackTrace();
			}
            
		// The task always returns null; onPostExecute relies on the fields and preferences, not on
		// its argument.
		return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Premium on the device (e.g. upgraded from an early version), but not yet synced with the server
	        boolean premium = mPreferences.getBoolean("premium_membership", false);
	        // This covers a device that is already premium, for example through the early-version
	        // migration in LandingActivity, while the server reports subscriber 0. If the request
	        // failed, the pair carries the defaults -1 and null, or values left by an earlier
	        // login.
	        if(premium && (subscriberFlag == 0)) {
	        	Log.e(TAG, "THE USER HAS PURCHASED A SUBSCRIPTION, BUT NOT SYNC'D WITH THE SERVER");
	        	UserAuthPair pair = new UserAuthPair();
	        	pair.setUserID(mPreferences.getInt("userid", -1));
	        	pair.setMobileAuthToken(mPreferences.getString("mobileauthtoken", null));
	        	
	        	UpdateToPremiumTask premiumTask = new UpdateToPremiumTask();
	        	premiumTask.execute(pair);
	        }
		}
    }
}
