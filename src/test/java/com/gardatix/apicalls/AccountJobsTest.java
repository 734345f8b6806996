/*
 * End-to-end tests of onboarding, registration, login failures, password reset, intro counting,
 * Tools, logout and the API upgrade path. Each test drives real screens under Robolectric against
 * a running server, using helpers inherited from BackendTest: register, logIn, waitFor, started
 * and accept. Screens are opened with open, and buttons are found by their visible text. Several
 * tests reset static Globals fields first, because that state outlives each screen.
 */
package com.gardatix.apicalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.cookie.Cookie;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends BackendTest {

	/** The device's video store, holding one short clip. */
	public static class VideoStore extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"_data", "_id", "_size"});
			c.addRow(new Object[] {"/sdcard/DCIM/clip.mp4", 7, "1000"});
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent, Activity caller) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent);
		// Setting the caller lets the screen return a result, which the test then passes back to
		// the caller by hand.
		if (caller != null) shadowOf(c.get()).setCallingActivity(new ComponentName(caller, caller.getClass()));
		final T a = c.setup().get();
		// A device hands a screen's receivers the screen itself as context, Robolectric the sender's.
		for (ShadowApplication.Wrapper w : shadowOf(a.getApplication()).getRegisteredReceivers()) {
			final BroadcastReceiver r = w.broadcastReceiver;
			// Only receivers that this screen registered are wrapped. The wrapper passes the
			// activity itself as context, so receivers that rely on it get it as they would on a
			// device.
			if (w.context == a.getBaseContext()) w.broadcastReceiver = new BroadcastReceiver() {
				@Override public void onReceive(Context c, Intent i) { r.onReceive(a, i); }
			};
		}
		return a;
	}

	static <T extends Activity> T open(Class<T> screen) {
		return open(screen, null, null);
	}

	/** The first button below the view showing the text (any text: the first check box). */
	static View button(View v, String text) {
		if (v instanceof Button && (text == null || text.contentEquals(((Button) v).getText()))) return v;
		// The loop condition stops at once on a leaf. Children are searched in order and the first
		// match wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = button(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	static void click(Activity a, String text) {
		View b = button(a.getWindow().getDecorView(), text);
		// The text serves as the failure message, so a missing button is named in the report.
		assertNotNull(text, b);
		b.performClick();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void onboardingGoesToLoginThenImportsVideosAndFindsFriends() throws Exception {
		OnBoarding1 first = open(OnBoarding1.class);
		click(first, "Next");
		started(first, DoLogin.class);
		assertTrue(first.isFinishing());

		logIn(register("onb"));
		// A fresh cache and an empty queue mean the imported clip is the only upload, and the next
		// started service is its upload.
		Globals.home_uploadCache = new HashMap<String, upload>();
		Globals.UploadQueue.clear();
		Robolectric.setupContentProvider(VideoStore.class, "media");
		OnBoarding2 second = open(OnBoarding2.class);
		click(second, second.getString(R.string.menu_import));
		ShadowActivity.IntentForResult toGallery = shadowOf(second).getNextStartedActivityForResult();
		final Gallery gallery = open(Gallery.class, toGallery.intent, second);
		final GridView grid = (GridView) gallery.findViewById(R.id.PhoneImageGrid);
		// The grid fills asynchronously, so the test waits until it shows the single clip's cell.
		waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
		// With null text, button matches the cell's first check box, which selects the clip.
		button(grid, null).performClick();
		shadowOf(gallery).clickMenuItem(R.id.home_menu_import);
		// The gallery's result is handed back to OnBoarding2 by hand, as a device would.
		shadowOf(second).receiveResult(toGallery.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
		// The path is passed URL-encoded: each "/" becomes %2F.
		assertEquals("%2Fsdcard%2FDCIM%2Fclip.mp4", upload.getStringExtra("file_path"));
		started(second, OnBoarding3.class);

		OnBoarding3 third = open(OnBoarding3.class);
		click(third, "Find friends");
		ShadowActivity.IntentForResult toSearch = shadowOf(third).getNextStartedActivityForResult();
		SearchFriends search = open(SearchFriends.class, toSearch.intent, third);
		shadowOf(search).clickMenuItem(R.id.searchfriends_menu_done);
		shadowOf(third).receiveResult(toSearch.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		started(third, Intro.class);
	}

	static void fill(DoRegister r, String name, String pass, String pass2, String email) {
		type(r, R.id.doregister_username, name);
		type(r, R.id.doregister_fullname, "Full " + name);
		type(r, R.id.doregister_password, pass);
		type(r, R.id.doregister_password2, pass2);
		type(r, R.id.doregister_email, email);
		click(r, "Register");
	}

	static SharedPreferences prefs() {
		return MainActivity.getmSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void registeringLogsTheNewUserInAndGoesOnToImportVideos() throws Exception {
		DoLogin login = open(DoLogin.class);
		click(login, "Register");
		DoRegister reg = open(DoRegister.class, started(login, DoRegister.class), null);
		String name = uniqueName("reg");
		// Matching passwords of 7 characters and a unique name should pass every local check, so
		// the server registers the user.
		fill(reg, name, "secret1", "secret1", name + "@mail.example");
		DoLogin auto = open(DoLogin.class, started(reg, DoLogin.class), null);
		started(auto, OnBoarding2.class);
		assertEquals("Full " + name, Globals.user_fullname);
		assertEquals(name, prefs().getString("user_username", ""));
		assertEquals(Globals.user_hash, prefs().getString("user_hash", ""));
		assertEquals(200, HTTPCalls.get_userinfo().responsecode);
	}

	@Test
	public void registerShowsItsOwnChecksAndTheServersText() throws Exception {
		String taken = register("tkn");
		DoRegister reg = open(DoRegister.class);
		// Each row breaks one check: a 3-letter name, passwords that differ, a 5-character
		// password and an empty email. The last column is the toast expected.
		String[][] wrong = {
				{"abc", "secret1", "secret1", "a@mail.example", reg.getString(R.string.register_error1)},
				{"abcd", "secret1", "secret2", "a@mail.example", reg.getString(R.string.register_error2)},
				{"abcd", "short", "short", "a@mail.example", reg.getString(R.string.register_error3)},
				{"abcd", "secret1", "secret1", "", reg.getString(R.string.register_error4)}};
		for (String[] w : wrong) {
			fill(reg, w[0], w[1], w[2], w[3]);
			assertEquals(w[4], ShadowToast.getTextOfLatestToast());
		}
		// A fresh email ensures that only the taken name can make the server refuse.
		fill(reg, taken, "secret1", "secret1", "other" + taken + "@mail.example");
		waitFor(() -> "Username already taken".equals(ShadowToast.getTextOfLatestToast()));
		// No screen started, so a refused registration stays on this screen.
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void loginReadsTheProfileSavesItAndShowsTheIntro() throws Exception {
		String name = register("log");
		logIn(name); // an upload the user left on this device, kept under the user's hash
		Globals.home_uploadCache.put("clip", new upload("clip", "Ready", "", 0L, 0L));
		MainActivity.save_upload_prefs(RuntimeEnvironment.getApplication());
		// The cache is emptied so the check below proves that login restores the upload saved for
		// this user.
		Globals.home_uploadCache = new HashMap<String, upload>();
		// A count of 0 makes login go on to the intro.
		Globals.intro_seen = 0;
		DoLogin login = open(DoLogin.class);
		type(login, R.id.dologin_username, name);
		type(login, R.id.dologin_password, "wrong1");
		click(login, "Log in");
		waitFor(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.dologin_password, "secret1");
		click(login, "Log in");
		// "DoLogin" as the origin makes Intro's done button go on to Home.
		assertEquals("DoLogin", started(login, Intro.class).getStringExtra("from"));
		assertEquals("Full " + name, Globals.user_fullname);
		assertEquals(name + "@mail.example", Globals.user_email);
		assertEquals(Globals.user_vilynxstatus.id, Globals.user_defaultcloudaccount);
		assertEquals("disabled", Globals.user_pogoplugstatus.state);
		assertTrue(Globals.home_uploadCache.containsKey("clip"));
		assertEquals(Globals.user_hash, prefs().getString("user_hash", ""));
		assertEquals("secret1", prefs().getString("user_password", ""));
	}

	@Test
	public void loginWhoseProfileCannotBeReadEndsTheWaitWithTheServersText() throws Exception {
		String name = register("inf");
		DoLogin login = open(DoLogin.class);
		type(login, R.id.dologin_username, name);
		type(login, R.id.dologin_password, "secret1");
		click(login, "Log in");
		// Polls up to 1000 × 20 ms for the login cookie, then drops it so the profile request
		// fails with an expired session.
		for (int i = 0; i < 1000 && Globals.httpclient.getCookieStore().getCookies().isEmpty(); i++) Thread.sleep(20);
		Globals.httpclient.getCookieStore().clear(); // the session is gone before the profile is read
		waitFor(() -> "Session expired".equals(ShadowToast.getTextOfLatestToast()));
		// The wait dialog must be closed when the error shows.
		assertFalse(login.Dialog.isShowing());
	}

	static String read(String url) throws Exception {
		// readAllBytes needs Java 9 or later.
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void forgotPasswordOpensTheResetPageWhoseNewPasswordLogsIn() throws Exception {
		String name = register("fgt");
		DoLogin login = open(DoLogin.class);
		click(login, "Forgot password?");
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String page = browser.getDataString();
		assertEquals("https://localhost:" + Globals.server_port + "/reset.php", page);
		assertTrue(read(page).contains("name=\"email\""));
		assertTrue(read(page + "?email=no" + name + "%40mail.example").contains("No account"));
		PrintStream out = System.out;
		ByteArrayOutputStream mail = new ByteArrayOutputStream();
		// The server writes the reset mail to standard output in this JVM. The test captures that
		// output, and finally restores it even if the request fails.
		System.setOut(new PrintStream(mail, true));
		try {
			assertTrue(read(page + "?email=" + name + "%40mail.example").contains("A new password was sent"));
		} finally {
			System.setOut(out);
		}
		// The new password is taken from the captured mail and used on the login screen.
		Matcher sent = Pattern.compile("new password of " + name + " is (\\w+)").matcher(mail.toString());
		assertTrue(mail.toString(), sent.find());
		type(login, R.id.dologin_username, name);
		type(login, R.id.dologin_password, sent.group(1));
		click(login, "Log in");
		started(login, Intro.class);
	}

	/** Logs the user in on the login screen and returns the screen it goes on to. */
	static Intent logInOnScreen(String name) throws Exception {
		DoLogin login = open(DoLogin.class);
		type(login, R.id.dologin_username, name);
		type(login, R.id.dologin_password, "secret1");
		click(login, "Log in");
		final ShadowActivity s = shadowOf(login);
		// peek waits without consuming, so the started Intent is still there to return.
		waitFor(() -> s.peekNextStartedActivity() != null);
		return s.getNextStartedActivity();
	}

	@Test
	public void introIsCountedUntilTheFourthLoginAndReturnsToTools() throws Exception {
		String name = register("int");
		logIn(name);
		// A count of 3 is below four, so this login still shows the intro, and showing it raises
		// the count to 4.
		Globals.user_seenintro.put(Globals.user_hash, 3); // the user's count on this device
		Intent toIntro = logInOnScreen(name);
		ActivityController<Intro> shown = Robolectric.buildActivity(Intro.class, toIntro).setup();
		click(shown.get(), shown.get().getString(R.string.intro_done));
		started(shown.get(), Home.class);
		// Pausing and stopping saves the prefs; resetting the count and rerunning onCreate then
		// proves 4 was saved and read back.
		shown.pause().stop(); // the user leaves the app, which saves the prefs

		Globals.intro_seen = 0;
		((Globals) RuntimeEnvironment.getApplication()).onCreate();
		assertEquals(4, Globals.intro_seen);
		assertEquals(Home.class.getName(), logInOnScreen(name).getComponent().getClassName());

		Tools tools = open(Tools.class);
		click(tools, "Help");
		Intro help = open(Intro.class, started(tools, Intro.class), null);
		click(help, help.getString(R.string.intro_done));
		// Opened from Tools, done starts nothing and only finishes, while the count still rises to
		// 5.
		assertNull(shadowOf(help).getNextStartedActivity());
		assertTrue(help.isFinishing());
		assertEquals(5, Globals.intro_seen);
	}

	@Test
	public void toolsOpensEachPlaceSendsFeedbackAndAboutShowsTheVersion() throws Exception {
		logIn(register("tls"));
		Home home = open(Home.class);
		shadowOf(home).clickMenuItem(R.id.home_menu_tools);
		Tools tools = open(Tools.class, started(home, Tools.class), null);
		// Pairs each button label with the screen it must start, checked in turn on the same Tools
		// screen.
		Object[][] places = {{"Clouds", ViewClouds.class}, {"Social networks", ViewSocial.class},
				{tools.getString(R.string.home_friendstab), ManageFriends.class}, {"Settings", ManageSettings.class},
				{"Help", Intro.class}, {tools.getString(R.string.settings_aboutvilynx), AboutGardatix.class}};
		for (Object[] place : places) {
			click(tools, (String) place[0]);
			started(tools, (Class<?>) place[1]);
		}
		click(tools, tools.getString(R.string.tools_feedback_dialogtitle));
		// Feedback starts a chooser, and the mail Intent is wrapped in its EXTRA_INTENT.
		Intent mail = shadowOf(tools).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Tools tv = open(Tools.class);
		// A static flag changes the feedback path to a dialog that ends the screen. finally resets
		// the flag so later tests are unaffected.
		Globals.isTV = true;
		try {
			click(tv, tv.getString(R.string.tools_feedback_dialogtitle));
			accept(tv.getString(R.string.tools_feedback_dialogtitle));
			assertTrue(tv.isFinishing());
		} finally {
			Globals.isTV = false;
		}

		AboutGardatix about = open(AboutGardatix.class);
		String text = ((TextView) about.findViewById(R.id.about_vilynxtext)).getText().toString();
		assertTrue(text, text.contains("1.0:1"));
	}

	@Test
	public void logoutEndsTheSessionClosesEveryScreenAndTheNextLaunchOnboardsAndTheNextUserHasOwnGroupsAndIntro() throws Exception {
		Globals app = (Globals) RuntimeEnvironment.getApplication();
		String name = register("out");
		logIn(name);
		// A group is created on the server, and the next login reads it into user_groups.
		assertEquals(200, HTTPCalls.edit_group("Mine", "", "", false).responsecode);
		logIn(name); // reads the group
		assertEquals(1, Globals.user_groups.size());
		Globals.intro_seen = 4;
		Globals.user_hasseen = new ArrayList<String>(Arrays.asList("someone"));
		// Saved so the relaunch below would restore this user if logout did not clear the prefs.
		MainActivity.save_login_prefs(app);
		Globals.alarmManager = null;
		Home home = open(Home.class);
		// Waiting for the alarm shows that Home has set the update alarm that logout must cancel.
		waitFor(() -> Globals.alarmManager != null); // Home has loaded the videos and set the update alarm
		Globals.UploadQueue.add("clip");
		// The session cookies are copied before logout so they can be replayed later.
		List<Cookie> session = new ArrayList<Cookie>(Globals.httpclient.getCookieStore().getCookies());
		// A login screen is kept open to show that logout finishes Home but leaves a login screen
		// open.
		DoLogin shownLogin = open(DoLogin.class);
		Tools tools = open(Tools.class);
		shadowOf(tools).clickMenuItem(R.id.tools_menu_logout);
		accept(tools.getString(R.string.logout_dialogtitle));
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		DoLogout out = open(DoLogout.class, started(tools, DoLogout.class), null);
		started(out, DoLogin.class);
		assertTrue(home.isFinishing());
		assertFalse(shownLogin.isFinishing());
		assertTrue(Globals.UploadQueue.isEmpty());
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		assertEquals("", Globals.user_username);
		assertTrue(Globals.httpclient.getCookieStore().getCookies().isEmpty());
		for (Cookie c : session) Globals.httpclient.getCookieStore().addCookie(c);
		// Replaying the old cookies gets 449, which proves the server ended the session rather
		// than the client only forgetting it.
		assertEquals(449, HTTPCalls.get_userinfo().responsecode);

		app.onCreate();
		MainActivity main = open(MainActivity.class);
		// Idling 3 s lets MainActivity's delayed start run, and with no saved user it goes to
		// onboarding.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		started(main, OnBoarding1.class);

		// The next user sees the intro, with no groups and an empty seen list, so per-user state
		// does not carry over.
		assertEquals(Intro.class.getName(), logInOnScreen(register("nxt")).getComponent().getClassName());
		assertTrue(Globals.user_groups.isEmpty());
		assertTrue(Globals.user_hasseen.isEmpty());
	}

	@Test
	public void aNewApiVersionSendsOtherScreensToLoginWhichOffersTheUpgrade() throws Exception {
		String name = register("upg");
		logIn(name);
		Tools tools = open(Tools.class);
		// The server now reports a newer major version than the app supports.
		server.apiMajor = Globals.MajorAPIVersion + 1;
		// A screen's own log-in again after its session ran out (code 449) meets the new version.
		assertEquals(Globals.HTTPResponseUpdateAPI, HTTPCalls.request_login(name, "secret1", null).responsecode);
		Intent toLogin = started(tools, DoLogin.class);
		assertTrue(tools.isFinishing());
		// The login that met the new version cleared the saved password and sent the open screen
		// to DoLogin.
		assertEquals("", Globals.user_password);

		DoLogin login = open(DoLogin.class, toLogin, null);
		type(login, R.id.dologin_username, name);
		type(login, R.id.dologin_password, "secret1");
		click(login, "Log in");
		// Accepting the update dialog opens the app's market page.
		accept(login.getString(R.string.update_dialogtitle));
		assertEquals("market://details?id=com.gardatix.apicalls", shadowOf(login).getNextStartedActivity().getDataString());
	}
}
