/*
 * Logs a user in from a form of username, password and email, then loads the user's profile and
 * completed lessons before moving on to LandingActivity. A click on the login button starts
 * GetLoginInfoTask, which posts the form and stores the returned user ID, auth token and premium
 * status in the "my_preferences" SharedPreferences. On success, its onPostExecute starts
 * GetProfileInfoTask with the same UserAuthPair. That task saves the name and points, writes
 * completed lessons to the local database, and finishes the activity. The two tasks share the
 * isSubscriberInAppAndNotOnServer field, which the login task sets and the profile task reads.
 */
package com.evsavel.languagedriver.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.Session;
import com.evsavel.languagedriver.R;
import com.evsavel.languagedriver.activities.LandingActivity;
import com.evsavel.languagedriver.database.DataAccessObject;
import com.evsavel.languagedriver.util.UpdateToPremiumTask;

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

public class LogInFragment extends SherlockFragment {
	
	/**
	 * Carries the login result between the two tasks; errorFlag starts true, so a pair counts as
	 * failed unless a login response explicitly clears it.
	 */
	class UserAuthPair {
		private String mobileAuthToken;
		private int userID;
		private boolean errorFlag = true;
		
		public String getMobileAuthToken() {
			return mobileAuthToken;
		}
		public void setMobileAuthToken(String mobileAuthToken) {
			this.mobileAuthToken = mobileAuthToken;
		}
		public int getUserID() {
			return userID;
		}
		public void setUserID(int userID) {
			this.userID = userID;
		}
		public boolean hasErrorFlag() {
			return errorFlag;
		}
		public void setErrorFlag(boolean errorFlag) {
			this.errorFlag = errorFlag;
		}
	}
	private final String TAG = "LogInFragment";
	private String mMobileAuthToken;
	private EditText mUsernameText;
	private EditText mPasswordText;
	private EditText mEmailText;
	private Button mLoginButton;
	private SharedPreferences mPreferences;
	private ProgressBar mProgressBar;
	private boolean isSubscriberInAppAndNotOnServer = false;
	private boolean isSubscriberInApp = false;
	private DataAccessObject database;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(R.layout.log_in_fragment, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the host activity, so the inflated layout must already be
        // attached, which is why this runs here and not in onCreateView.
        mUsernameText = ((EditText) getActivity().findViewById(R.id.username_text));
        mPasswordText = ((EditText) getActivity().findViewById(R.id.password_text));
        mEmailText 	  = ((EditText) getActivity().findViewById(R.id.email_text));
        mLoginButton = ((Button) getActivity().findViewById(R.id.payment_button));
        mProgressBar = ((ProgressBar) getActivity().findViewById(R.id.progress_bar_login));
        
        database = new DataAccessObject(getActivity());
        
        mProgressBar.setVisibility(View.INVISIBLE);
		
		// Both background tasks read and write this preferences object, so it must be set before
		// the button can start them.
		mPreferences = getActivity().getSharedPreferences("my_preferences", Activity.MODE_PRIVATE);

		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				mProgressBar.setVisibility(View.VISIBLE);
				// The progress bar stays visible until a failure branch in
				// GetLoginInfoTask.onPostExecute hides it or the activity is finished.
				new GetLoginInfoTask().execute("test");
			}
		});
		
    }
	
	@Override 
    public void onDestroyView() {
    	super.onDestroyView();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forwards activity results to the active Facebook Session so it can finish any sign-in
		// flow it started.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}
	
	/**
	 * Turns the integer IDs under "lesson_records" into strings, so [3, 7] becomes {"3", "7"}; a
	 * missing key or unparsable text throws JSONException and leaves the result null.
	 */
	private String[] getCompletedLessonsFromJSON(String JSONString) {
		String[] completedLessons = null;
		
		try {
		JSONObject json = new JSONObject(JSONString);
		JSONArray completedLessonJSONArray = (JSONArray) json.get("lesson_records");
		if(completedLessonJSONArray != null) {
			int tempInt;
			int len = completedLessonJSONArray.length();
			completedLessons = new String[len];
		
			for(int i = 0; i < len; i++) {
				tempInt = (Integer) completedLessonJSONArray.get(i);
				completedLessons[i] = Integer.toString(tempInt);
			}
		}
		} catch(JSONException e) {
			Log.e(TAG, "JSONException parsing the completed lessons.");
			e.printStackTrace();
		}
		
		return completedLessons;
	}
	
	/**
	 * Runs only after a successful login, using the token and user ID from GetLoginInfoTask to
	 * fetch profile data.
	 */
	class GetProfileInfoTask extends AsyncTask<UserAuthPair, Integer, String[]> {
		
		@Override
		protected String[] doInBackground(UserAuthPair... authPair) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://www.lessons.example/services/userdata");
			SharedPreferences.Editor editor;
			JSONObject returnJson;
			
			String content;
			String username;
			String[] completedLessons = null;
			int numLessonsCompleted;
		
			httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
			httppost.setHeader("clientKey", "CLIENT_KEY_PLACEHOLDER");
			httppost.setHeader("learnLang", "4");
			httppost.setHeader("speakLang", "1");
			
			// The server identifies the user by these two headers rather than by form fields.
			httppost.setHeader("MOBILEAUTHTOKEN", authPair[0].getMobileAuthToken());
			httppost.setHeader("USERID", Integer.toString(authPair[0].getUserID()));
			
			editor = mPreferences.edit();
		
			try {
				HttpResponse response = httpclient.execute(httppost);
				content = EntityUtils.toString(response.getEntity());
				returnJson = new JSONObject(content);
				
				// The same response body is parsed a second time here to pull out lesson_records;
				// a failure there yields null without stopping the name and points from being
				// read.
				completedLessons = getCompletedLessonsFromJSON(content);
				
				username = returnJson.getString("name");
				
				// The server's "points" value is stored as the number of completed lessons.
				numLessonsCompleted = (Integer)returnJson.get("points");
				editor.putString("username", username);
				editor.putInt("number_lessons_completed", numLessonsCompleted);
				editor.commit();
				Log.i("Profile Content: ", content);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("GetLoginInfoTask", "http request failure");
			} catch (JSONException e) {
				Log.e(TAG, "JSON error parsing profile informatiom.");
				e.printStackTrace();
			}
			

			// This is null if the request or either JSON parse failed, and it is still handed to
			// onPostExecute.
			return completedLessons;
		}
		
		@Override
		protected void onPostExecute(String[] completedLessons) {
			// The flag was set by GetLoginInfoTask when local preferences say premium but the
			// server reported subscriber 0. In that case the stored credentials are sent to
			// UpdateToPremiumTask.
			if(isSubscriberInAppAndNotOnServer) {
				//flip the value to premium
				com.evsavel.languagedriver.util.UserAuthPair pair = new com.evsavel.languagedriver.util.UserAuthPair();
				pair.setUserID(mPreferences.getInt("userid", -1));
				pair.setMobileAuthToken(mPreferences.getString("mobileauthtoken", null));
				
				// -1 and null are the defaults used when the login task never stored credentials,
				// so either one skips the upgrade.
				if(pair.getMobileAuthToken() != null && pair.getUserID() != -1) {
					new UpdateToPremiumTask().execute(pair);
				}
			}
			database.updateLessonCompletion(completedLessons);
			//Forward the user onto the next activity now that the user info is in place
			if(getActivity() != null) {
				Intent intent = new Intent(getActivity(), LandingActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
		}
	}
	
	/**
	 * Posts the login form, records the outcome in pair and requestFailed, and persists
	 * credentials on success; onPostExecute then chooses among proceeding, a network failure, or
	 * bad credentials.
	 */
	class GetLoginInfoTask extends AsyncTask<String, Integer, UserAuthPair> {
		UserAuthPair pair = new UserAuthPair();
		boolean requestFailed = false;
		
		@Override
		protected void onPreExecute() {
		
		}
		
		@Override
		protected UserAuthPair doInBackground(String... address) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://www.lessons.example/mobile_login");
			HttpEntity httpEntity;
			
			JSONObject returnJson= null;
			SharedPreferences.Editor editor;
			
			String content;
			int mobileUserID;
			boolean subs;
			
			httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
			httppost.setHeader("clientKey", "CLIENT_KEY_PLACEHOLDER");
			httppost.setHeader("learnLang", "4");
			httppost.setHeader("speakLang", "1");
			
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("name", mUsernameText.getText().toString()));
			list.add(new BasicNameValuePair("password", mPasswordText.getText().toString()));
			list.add(new BasicNameValuePair("email", mEmailText.getText().toString()));
			// An empty transaction_id is always sent with the login form.
			list.add(new BasicNameValuePair("transaction_id", ""));
			
			try {
				httpEntity = new UrlEncodedFormEntity(list);
				httppost.setEntity(httpEntity);
			} catch(IOException ioe) {
				Log.e(TAG, "IO exception in GetLoginInfoTask");
				ioe.printStackTrace();
			}

			try {
				HttpResponse response = httpclient.execute(httppost);
				content = EntityUtils.toString(response.getEntity());
				
				returnJson = new JSONObject(content);
				//check for and error key and if there is one, set the error flag
				if(returnJson.has("error")) {
					pair.setErrorFlag(true);
				} else {
					mMobileAuthToken = returnJson.get("mobileauthtoken").toString();
					int subscriber = (Integer)returnJson.get("subscriber");
					mobileUserID = (Integer)returnJson.get("userid");
					
					pair.setUserID(mobileUserID);
					pair.setMobileAuthToken(mMobileAuthToken);
					// The flag is cleared only after the token, subscriber and userid values have
					// been read without throwing. If reading any of them throws, the pair stays
					// marked as failed and requestFailed is set.
					pair.setErrorFlag(false);

					/**
					 * If the user is subscribed on the client side but not on the server
					 */
					subs = mPreferences.getBoolean("premium_membership", false);
					if(subs && subscriber==0) {
						Log.e(TAG, "USER IS SUBSCRIBER IN APP AND NOT ON SERVER");
						isSubscriberInAppAndNotOnServer = true;
					}
					
					editor = mPreferences.edit();
					if(subscriber == 1)
						editor.putBoolean("premium_membership", true);
					
					editor.putInt("userid", pair.getUserID());
					editor.putString("mobileauthtoken", pair.getMobileAuthToken());
					// GetProfileInfoTask.onPostExecute later reads back the userid and
					// mobileauthtoken values stored here.
					editor.commit();
				}
			
			} catch (IOException e) {
				requestFailed = true;
				e.printStackTrace();
				Log.e(TAG, "GetLoginInfoTask http request failure");
			} catch (JSONException e) {
				requestFailed = true;
				e.printStackTrace();
			}
		
			return pair;
		}
			
		@Override
		protected void onPostExecute(UserAuthPair result) {
			SharedPreferences.Editor editor;
			// This reads the task's own pair field, which is the same object doInBackground
			// returned as result.
			if(!pair.hasErrorFlag()) {
				editor = mPreferences.edit();
				editor.putBoolean("logged_in", true);
				editor.commit();
				
				if(getActivity() != null) {
					Toast.makeText(getActivity(), "You have been successfully logged in.", Toast.LENGTH_LONG).show();
				}
				
				//get the user profile information and setup the user preference's;
				//the task forwards the user onto the next activity when it is completed
				new GetProfileInfoTask().execute(pair);

			} else if(getActivity() == null) {
				// With no activity attached there is nothing to show a toast in, so both failure
				// branches are skipped.
				return;
			} else if(requestFailed) {
				Toast.makeText(getActivity(), "Logging in failed, please try again.", Toast.LENGTH_LONG).show();
				mProgressBar.setVisibility(View.INVISIBLE);
			} else {
				Toast.makeText(getActivity(), "Username or password is incorrect, please try again.", Toast.LENGTH_LONG).show();
				// Only the bad-credentials branch clears the form; a network or parse failure
				// keeps the entered values for a retry.
				mEmailText.setText("");
				mPasswordText.setText("");
				mUsernameText.setText("");
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		}
	}
}
