/*
 * Posts a subscription request for the user in the first UserAuthPair, on the AsyncTask background
 * thread. The request carries fixed key and language headers, plus the user's auth token and ID as
 * headers. Its form body holds transaction_id and receipt fields. The response body is logged and
 * then parsed only to check that it is JSON; network and parse failures are logged and swallowed.
 */
package com.evsavel.languagedriver.util;

import android.os.AsyncTask;
import android.util.Log;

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
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateToPremiumTask extends AsyncTask <UserAuthPair,Integer,String>{

    private static String TAG = "UpdateToPremiumTask";
    
    /**
     * Written on the background thread; doInBackground always returns null, so the response body
     * is reachable only through this field.
     */
    String responseString = null;

    @Override
    protected String doInBackground( UserAuthPair... params ) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://www.lessonserver.example/mobile_login/subscribeFromInAppPurchase"); 
        
        httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
        httppost.setHeader("isadoreKey", "YOUR_API_KEY_VALUE");
        httppost.setHeader("learnLang", "4");
        httppost.setHeader("speakLang", "1");
        httppost.setHeader("MOBILEAUTHTOKEN", params[0].getMobileAuthToken());
        // The user ID is sent as its decimal string, so 42 becomes "42".
        httppost.setHeader("USERID", Integer.toString(params[0].getUserID()));
        
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add( new BasicNameValuePair( "transaction_id", "historical" ) );
        nvps.add( new BasicNameValuePair( "receipt", "" ) );
        
        try {
            HttpEntity entity = new UrlEncodedFormEntity(nvps);
            httppost.setEntity( entity );
    
            HttpResponse response = httpclient.execute(httppost);
            responseString = EntityUtils.toString(response.getEntity());
            
            Log.i(TAG, responseString);
            
            // parsed only to check that the response is valid JSON
            new JSONObject(responseString);             

            
        } catch (IOException e) {
        	Log.e(TAG, "IOException in UpdateToPremiumTask");
            e.printStackTrace();
        } catch (JSONException e) {
        	Log.e(TAG, "JSONException in UpdateToPremiumTask");
            e.printStackTrace();
        }

        return null;
    }    
}
