/*
 * Exercises the account flows against a LessonServer started fresh for each test and a launched
 * LandingActivity. Results are checked through the shared "my_preferences" file, menus, toasts and
 * the lessons' completed flags. Where a login goes on in the background, tests wait with
 * TestSupport.idleUntil for a preference or a flag instead of asserting at once. Several reads
 * pass a default opposite to the expected value, so the assert proves the key was actually
 * written.
 */
package com.evsavel.languagedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.evsavel.languagedriver.activities.LandingActivity;
import com.evsavel.languagedriver.activities.PangaeaLoginActivity;
import com.evsavel.languagedriver.activities.ProfileActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import lessonserver.LessonServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private LessonServer server;
	private LandingActivity landing;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		landing = TestSupport.launch();
		// Mode 0 is MODE_PRIVATE, the same file the app's screens read and write.
		prefs = landing.getSharedPreferences("my_preferences", 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theMenuOffersLogInOrProfile() {
		// While logged out, the menu has a log-in item and no profile item.
		MenuBuilder menu = TestSupport.menu(landing);
		assertNotNull(menu.findItem(R.id.log_in));
		assertNull(menu.findItem(R.id.profile));

		prefs.edit().putBoolean("logged_in", true).putString("username", "marco").commit();
		// Rebuilding the menu picks up the changed preferences; the profile screen then shows the
		// stored name.
		menu = TestSupport.menu(landing);
		assertNull(menu.findItem(R.id.log_in));
		landing.onOptionsItemSelected(menu.findItem(R.id.profile));
		ProfileActivity profile = TestSupport.next(landing, ProfileActivity.class);
		assertEquals("marco", ((TextView) profile.findViewById(R.id.profile_user_name)).getText().toString());
	}

	@Test
	public void aKnownNameAndPasswordLogIn() throws Exception {
		final PangaeaLoginActivity login = TestSupport.tapLogIn(landing, "marco", "bella123").get();
		// This first waits until the login is stored; the login screen must still be open at that
		// point and is expected to finish only afterwards.
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return prefs.getBoolean("logged_in", false);
			}
		});
		// the screen is not held up while the profile loads
		assertFalse(login.isFinishing());
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});

		assertTrue(prefs.getBoolean("logged_in", false));
		assertEquals(1, prefs.getInt("userid", -1));
		assertNotNull(prefs.getString("mobileauthtoken", null));
		// The default is true, so a false result means the login wrote premium as false.
		assertFalse(prefs.getBoolean("premium_membership", true));
		assertEquals("marco", prefs.getString("username", null));
		assertEquals(2, prefs.getInt("number_lessons_completed", -1));
		// After the login, the first lesson of each category is completed and the second is not.
		assertEquals(Arrays.asList("1", "0"), BrowseTest.completedFlags(landing, "1"));
		assertEquals(Arrays.asList("1", "0"), BrowseTest.completedFlags(landing, "2"));
		TestSupport.next(login, LandingActivity.class);
		// A user who isn't premium on the device sends no premium request.
		assertTrue(server.premiumRequests().isEmpty());
	}

	@Test
	public void aServerSubscriberBecomesPremium() throws Exception {
		// the shipped data holds no subscriber: this test's own users file makes sofia one
		File users = File.createTempFile("users", ".txt");
		users.deleteOnExit();
		// Writes a one-line users file and restarts the server on it, so only this test sees that
		// user.
		Files.write(users.toPath(), "2\tsofia\tciao2024\tsofia@example.com\t-\t1\t-\n".getBytes("UTF-8"));
		server.stop();
		server = TestSupport.startServer(users);
		TestSupport.logIn(landing, "sofia", "ciao2024");
		assertTrue(prefs.getBoolean("premium_membership", false));
		assertTrue(server.premiumRequests().isEmpty());
	}

	@Test
	public void aWrongPasswordIsRefusedAndClearsTheFields() throws Exception {
		PangaeaLoginActivity login = TestSupport.logIn(landing, "marco", "wrong");

		// A refused login clears the password field, keeps the screen open and stores nothing.
		assertEquals("Username or password is incorrect, please try again.", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) login.findViewById(R.id.password_text)).getText().toString());
		assertFalse(login.isFinishing());
		assertFalse(prefs.getBoolean("logged_in", false));
	}

	@Test
	public void aLogInEndsEvenWhenItsScreenIsClosedFirst() throws Exception {
		// The login screen is paused, stopped and destroyed at once; waiting on the first lesson's
		// completed flag shows that the login's work still finishes afterwards.
		TestSupport.tapLogIn(landing, "marco", "bella123").pause().stop().destroy();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return BrowseTest.completedFlags(landing, "1").get(0).equals("1");
			}
		});
		assertTrue(prefs.getBoolean("logged_in", false));
	}

	@Test
	public void aLogInThatCantReachTheServerKeepsTheFields() throws Exception {
		// With the server stopped, the login fails, the typed password stays in place and the user
		// stays logged out.
		server.stop();
		PangaeaLoginActivity login = TestSupport.logIn(landing, "marco", "bella123");

		assertEquals("Logging in failed, please try again.", ShadowToast.getTextOfLatestToast());
		assertEquals("bella123", ((EditText) login.findViewById(R.id.password_text)).getText().toString());
		assertFalse(prefs.getBoolean("logged_in", false));
	}

	@Test
	public void aDevicePremiumUserIsSyncedToTheServer() throws Exception {
		// Premium set on the device before login is expected to reach the server as exactly one
		// request with the body shown below.
		prefs.edit().putBoolean("premium_membership", true).commit();
		TestSupport.logIn(landing, "marco", "bella123");
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !server.premiumRequests().isEmpty();
			}
		});
		assertEquals(Arrays.asList("1 historical "), server.premiumRequests());
	}

	@Test
	public void facebookLogsInThroughTheServer() throws Exception {
		// The login screen is built directly rather than reached through the menu; the wait ends
		// only when both the user id and the completed flag of category 1's second lesson are
		// stored.
		final PangaeaLoginActivity login = Robolectric.buildActivity(PangaeaLoginActivity.class).setup().get();
		login.findViewById(R.id.facebook_login_button).performClick();
		TestSupport.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return prefs.getInt("userid", -1) != -1 && BrowseTest.completedFlags(landing, "1").get(1).equals("1");
			}
		});
		assertEquals("Giulia Rossi", prefs.getString("username", null));
		assertEquals("100004242", prefs.getString("fb_id", null));
		assertEquals(3, prefs.getInt("userid", -1));
		assertNotNull(prefs.getString("mobileauthtoken", null));
		assertTrue(prefs.getBoolean("logged_in", false));
		assertEquals("You have been logged in via Facebook", ShadowToast.getTextOfLatestToast());
	}
}
