package com.evsavel.languagedriver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.evsavel.languagedriver.activities.LandingActivity;
import com.evsavel.languagedriver.activities.PangaeaLoginActivity;

import java.io.File;
import java.util.concurrent.Callable;

import lessonserver.LessonServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** What the tests share: the app's first start, waiting for its tasks, the lesson server. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds, while AsyncTasks run on their threads. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// Runs at most 400 rounds with 25 ms sleeps, about ten seconds, before the test fails. The
		// main looper is idled before each check so that results posted back from AsyncTask
		// threads are delivered.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("timed out waiting");
	}

	/**
	 * Starts the app from its launcher activity, as a user does, and waits for the category list.
	 * The host's media player is told that every data source is a short clip.
	 */
	public static LandingActivity launch() throws Exception {
		// MediaInfo(500, 0) gives every data source a 500 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public MediaInfo get(DataSource source) {
				return new MediaInfo(500, 0);
			}
		});
		Context app = RuntimeEnvironment.getApplication();
		// The activity class comes from the manifest's launcher intent, not from a fixed name, so
		// the cast to LandingActivity fails if the manifest names another launcher.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final LandingActivity activity = (LandingActivity) Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
		// The landing fragment may not be attached yet when setup returns, so this waits for it.
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getSupportFragmentManager().findFragmentById(R.id.landing_view_layout) != null;
			}
		});
		return activity;
	}

	/** A fresh lesson server stand-in on port 443, from its own data file. */
	public static LessonServer startServer() throws Exception {
		// The relative path is resolved against the working directory, which must be the project
		// root.
		return startServer(new File("stubs/lessonserver/users.txt"));
	}

	/** A fresh lesson server stand-in on port 443, from the given users file. */
	public static LessonServer startServer(File users) throws Exception {
		LessonServer server = new LessonServer(users);
		// The lessonserver.keystore property must be set, because new File(null) throws
		// NullPointerException.
		server.start(443, new File(System.getProperty("lessonserver.keystore")));
		return server;
	}

	/** The activity the given one started last, not yet created. */
	public static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
		// next start and never returns the same one twice.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(type, intent);
	}

	/** The activity the given one started last, built and set up. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		return started(from, type).setup().get();
	}

	/** The activity's options menu, as the action bar builds it. */
	public static MenuBuilder menu(SherlockFragmentActivity activity) {
		// Each call builds a new menu, so items and their state don't carry over between calls.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Taps Log in in the activity's menu, then types the name and password and taps the button. */
	public static ActivityController<PangaeaLoginActivity> tapLogIn(SherlockFragmentActivity from, String name,
			String password) {
		MenuBuilder menu = menu(from);
		// Selecting log_in must start PangaeaLoginActivity, or started fails the test.
		from.onOptionsItemSelected(menu.findItem(R.id.log_in));
		ActivityController<PangaeaLoginActivity> controller = started(from, PangaeaLoginActivity.class).setup();
		PangaeaLoginActivity login = controller.get();
		((EditText) login.findViewById(R.id.username_text)).setText(name);
		((EditText) login.findViewById(R.id.password_text)).setText(password);
		// Nothing is awaited after the click; logIn waits for the outcome.
		login.findViewById(R.id.payment_button).performClick();
		return controller;
	}

	/** Logs in with the name and password, and waits until the log-in screen has its answer. */
	public static PangaeaLoginActivity logIn(SherlockFragmentActivity from, String name, String password)
			throws Exception {
		final PangaeaLoginActivity login = tapLogIn(from, name, password).get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Either outcome ends the wait: the screen finishing, or its progress bar hidden
				// again.
				return login.isFinishing() || login.findViewById(R.id.progress_bar_login).getVisibility() != View.VISIBLE;
			}
		});
		return login;
	}
}
