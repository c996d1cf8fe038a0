/*
 * Stand-in for Facebook SDK 3's Request (a sign-in service, not rebuilt here): the /me
 * request answers, on the main thread, with the profile the Session signed in.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		// The SDK sends a Graph API request and returns a task; this stub posts the stored profile
		// instead.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = session.isOpened() ? new User(session.me) : null;
				callback.onCompleted(user, new Response(user));
			}
		});
	}

	private static class User implements GraphUser {
		private final JSONObject json;

		User(JSONObject json) {
			this.json = json;
		}

		@Override
		public String getName() {
			return json.optString("name", null);
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return json;
		}
	}
}
