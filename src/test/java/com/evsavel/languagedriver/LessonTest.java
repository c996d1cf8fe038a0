/*
 * Drives LessonActivity through the shared BrowseTest and TestSupport helpers: the description
 * page, a lesson whose blocking lookups are interrupted, and a full quiz against a LessonServer.
 * The quiz test records every MediaPlayer created, so the latest one can be checked after each
 * question. It finds choices by key through tap, because the answer order is random.
 */
package com.evsavel.languagedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.evsavel.languagedriver.activities.CategoryActivity;
import com.evsavel.languagedriver.activities.LandingActivity;
import com.evsavel.languagedriver.activities.LessonActivity;
import com.evsavel.languagedriver.quiz.AnswerPair;
import com.evsavel.languagedriver.util.Utilities;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import lessonserver.LessonServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LessonTest {

	@Test
	public void onlyALessonWithADescriptionOffersItsPage() throws Exception {
		CategoryActivity category = BrowseTest.openCategory(1);
		ListView lessons = BrowseTest.lessonList(category);
		shadowOf(lessons).performItemClick(1);
		LessonActivity withoutDescription = TestSupport.next(category, LessonActivity.class);
		// The second lesson of the first category has no description, so its menu has no page
		// item; the first lesson has one.
		assertNull(TestSupport.menu(withoutDescription).findItem(R.id.description_menu));

		shadowOf(lessons).performItemClick(0);
		LessonActivity lesson = TestSupport.next(category, LessonActivity.class);
		MenuBuilder menu = TestSupport.menu(lesson);
		assertNotNull(menu.findItem(R.id.log_in));
		lesson.onOptionsItemSelected(menu.findItem(R.id.description_menu));
		// Idling the main looper lets the dialog fragment's transaction run before the fragment is
		// looked up by its "dialog" tag.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		DialogFragment dialog = (DialogFragment) lesson.getSupportFragmentManager().findFragmentByTag("dialog");
		WebView page = (WebView) dialog.getView().findViewById(R.id.description_dialog_webview);
		assertEquals("file:///android_asset/html/greetings_en.html", shadowOf(page).getLastLoadedUrl());
		// Opening the asset throws IOException if the page is missing, so the loaded URL must
		// point at a real file.
		lesson.getAssets().open("html/greetings_en.html").close();
	}

	@Test
	public void aLessonWhoseLookupsAreInterruptedStillOpens() throws Exception {
		CategoryActivity category = BrowseTest.openCategory(1);
		shadowOf(BrowseTest.lessonList(category)).performItemClick(0);
		// each lookup ends a little late, and the wait for it is interrupted
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(final Runnable task) {
				new Thread() {
					public void run() {
						SystemClock.sleep(200);
						task.run();
					}
				}.start();
			}
		});
		Thread.currentThread().interrupt();
		ActivityController<LessonActivity> lesson = TestSupport.started(category, LessonActivity.class).create();
		// A thrown InterruptedException clears the flag, so the flag is set again before the
		// remaining lifecycle steps.
		Thread.currentThread().interrupt();
		lesson.start().resume().visible();
		// The activity still opens; with its description lookup interrupted, it offers no page.
		assertNull(TestSupport.menu(lesson.get()).findItem(R.id.description_menu));
	}

	@Test
	public void aQuizRunsToTheEndAndIsRecorded() throws Exception {
		// The server is started here rather than in a setUp, and the finally block stops it even
		// if an assert fails.
		final LessonServer server = TestSupport.startServer();
		try {
			LandingActivity landing = TestSupport.launch();
			TestSupport.logIn(landing, "marco", "bella123");
			CategoryActivity category = BrowseTest.openCategory(1);
			final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
			// Each created player's shadow is kept in order, so the last entry is the most
			// recently created player.
			ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
				public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
					players.add(shadow);
				}
			});
			shadowOf(BrowseTest.lessonList(category)).performItemClick(1);
			LessonActivity lesson = TestSupport.next(category, LessonActivity.class);

			TextView key = (TextView) lesson.findViewById(R.id.quiz_key);
			TextView response = (TextView) lesson.findViewById(R.id.answer_response);
			ProgressBar progress = (ProgressBar) lesson.findViewById(R.id.quiz_progress_bar);
			ListView choices = (ListView) lesson.findViewById(R.id.quiz_answer_list);
			// There are four choices, and their keys are all distinct.
			assertEquals(4, choices.getCount());
			HashSet<String> keys = new HashSet<String>();
			for (int i = 0; i < 4; i++) {
				keys.add(((AnswerPair) choices.getItemAtPosition(i)).getKey());
			}
			assertEquals(4, keys.size());
			assertKeyAudioPlays(choices, key.getText().toString(), players);

			// a miss: graded incorrect, the bar stays, and the item is asked again later
			String missed = key.getText().toString();
			tap(choices, missed, false);
			assertEquals(lesson.getString(R.string.incorrect), response.getText().toString());
			assertEquals(lesson.getResources().getColor(R.color.red), response.getCurrentTextColor());
			assertEquals(0, progress.getProgress());
			// A tap after the grade moves on to the next question and clears the response.
			tap(choices, missed, false);
			assertEquals("", response.getText().toString());

			// four words, each asked twice; the missed one comes back later
			boolean missedAgain = false;
			for (int question = 0; question < 8; question++) {
				String asked = key.getText().toString();
				assertKeyAudioPlays(choices, asked, players);
				// The loop's first question comes right after the miss, so only a later repeat
				// counts as the missed item coming back.
				missedAgain |= question > 0 && asked.equals(missed);
				tap(choices, asked, true);
				assertEquals(lesson.getString(R.string.correct), response.getText().toString());
				// Each correct answer adds 12: question 0 gives 12, question 6 gives 84, and the
				// last correct answer leaves the bar at 0.
				assertEquals(question < 7 ? 12 * (question + 1) : 0, progress.getProgress());
				tap(choices, asked, true);
			}
			assertTrue(missedAgain);
			assertTrue(ShadowToast.showedToast("Congratulations on completing this lesson!"));
			assertTrue(EasyTracker.getTracker().getHits().toString().contains("analytics_action_lesson_complete"));
			// Lesson 2 is the second row of category 1, so index 1 of its flags becomes "1".
			assertEquals("1", BrowseTest.completedFlags(category, "1").get(1));
			TestSupport.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return server.lessonRecords(1).contains(2);
				}
			});
			// Besides lesson 2, the server's records for user 1 hold lessons 1 and 3, compared as
			// a set.
			assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3)), server.lessonRecords(1));
		} finally {
			server.stop();
		}
	}

	/** The player started last plays the raw resource of the asked key's own audio. */
	private static void assertKeyAudioPlays(ListView choices, String asked, List<ShadowMediaPlayer> players) {
		for (int i = 0; i < choices.getCount(); i++) {
			AnswerPair pair = (AnswerPair) choices.getItemAtPosition(i);
			if (pair.getKey().equals(asked)) {
				// The latest player must be started on the resource id that the asked pair's audio
				// name maps to through formatResourceFile and getIdentifier.
				ShadowMediaPlayer player = players.get(players.size() - 1);
				assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
				assertEquals(choices.getResources().getIdentifier(Utilities.formatResourceFile(pair.getAudio()), "raw",
						choices.getContext().getPackageName()), player.getSourceResId());
				return;
			}
		}
		fail("the asked key is not among the choices");
	}

	/** Taps the choice whose key is (or is not) the asked key. */
	private static void tap(ListView choices, String asked, boolean correct) {
		for (int i = 0; i < choices.getCount(); i++) {
			// With correct true it taps the first choice with the asked key, and with false the
			// first choice with any other key; if nothing matches, it taps nothing.
			if (((AnswerPair) choices.getItemAtPosition(i)).getKey().equals(asked) == correct) {
				shadowOf(choices).performItemClick(i);
				return;
			}
		}
	}
}
