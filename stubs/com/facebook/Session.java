/*
 * Stand-in for Facebook SDK 3's Session (a sign-in service, not rebuilt here): just the
 * members the app calls.  Opening signs in the profile read from the JSON file (id, name,
 * username) that the system property facebook.me names; without it the log-in fails.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	private SessionState state = SessionState.CREATED;
	JSONObject me;

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		activeSession = session;
		Exception exception = null;
		try {
			session.me = new JSONObject(read(new File(System.getProperty("facebook.me", ""))));
			session.state = SessionState.OPENED;
		} catch (Exception e) {
			exception = e;
			session.state = SessionState.CLOSED_LOGIN_FAILED;
		}
		callback.call(session, session.state, exception);
		return session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	/**
	 * Always false here, whereas the SDK's Session handles the log-in activity's result in this
	 * method and reports whether it did.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private static String read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] bytes = new byte[(int) file.length()];
			int n = 0;
			while (n < bytes.length) {
				n += in.read(bytes, n, bytes.length - n);
			}
			return new String(bytes, "UTF-8");
		} finally {
			in.close();
		}
	}
}
