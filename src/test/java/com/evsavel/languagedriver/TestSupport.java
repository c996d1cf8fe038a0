package com.evsavel.languagedriver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evsavel.languagedriver.activities.LandingActivity;

import java.io.File;
import java.util.concurrent.Callable;

import lessonserver.LessonServer;

import org.robolectric.Robolectric;

/** What the tests share: the app's first start, waiting for its tasks, the lesson server. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds, while AsyncTasks run on their threads. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("timed out waiting");
	}

	/** Starts the app from its launcher activity, as a user does, and waits for the category list. */
	public static LandingActivity launch() throws Exception {
		final LandingActivity activity = Robolectric.buildActivity(LandingActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getSupportFragmentManager().findFragmentById(R.id.landing_view_layout) != null;
			}
		});
		return activity;
	}

	/** A fresh lesson server stand-in on port 443, from its own data file. */
	public static LessonServer startServer() throws Exception {
		LessonServer server = new LessonServer(new File("stubs/lessonserver/users.txt"));
		server.start(443, new File(System.getProperty("lessonserver.keystore")));
		return server;
	}

	/** The activity the given one started last, built and set up. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
