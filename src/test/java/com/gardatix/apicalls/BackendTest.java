/*
 * Shared setup for Robolectric tests that drive app screens against a real server started inside
 * the test process. pointAppAtServer runs before every test: it starts the server only the first
 * time, then points Globals at it again. forgetTheUser resets the static Globals state afterwards,
 * because that state lasts from one test to the next. register and logIn go through the app's own
 * HTTPCalls and ReadResponse. waitFor pumps the main looper, so work that background tasks post
 * back to the UI thread can finish before started and accept look at the result.
 */
package com.gardatix.apicalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.gardatix.server.GardatixServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the tests that run the app against the server replacement (stubs/server), started once
 * in this process on a free port of 127.0.0.1 and pointed at by Globals.domain and server_port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
	static GardatixServer server;
	/**
	 * Counter behind uniqueName; it only ever grows, so no two calls in a process share a number.
	 */
	private static int users;

	@Before
	public void pointAppAtServer() throws Exception {
		// The server starts only once, so later tests do not bind a new port or make a new temp
		// directory; they only refresh the version and address below.
		if (server == null) {
			server = new GardatixServer(Files.createTempDirectory("server-files").toFile());
			server.pollingSeconds = 1;
			// Port 0 lets the system choose a free port, which getPort then reports; the keystore
			// path is relative to the working directory.
			server.start("127.0.0.1", 0, new File("target/server.jks"), "changeit".toCharArray());
		}
		// Set on every test, so the server answers with the app's own API version whatever an
		// earlier test set.
		server.apiMajor = Globals.MajorAPIVersion;
		server.apiMinor = Globals.MinorAPIVersion;
		Globals.domain = "localhost";
		Globals.server_port = String.valueOf(server.getPort());
		// Clearing cookies drops any session left in the shared client by a previous test, so each
		// test's logIn starts a new session.
		Globals.httpclient.getCookieStore().clear();
	}

	/** Globals outlive the test's application: forget the user and the uploads for the next test. */
	@After
	public void forgetTheUser() {
		Globals.user_logged_in = false;
		Globals.user_hash = Globals.user_username = Globals.user_password = "";
		Globals.CloudFull = false;
		Globals.UploadQueue.clear();
		Globals.home_uploadCache.clear();
		Globals.home_uploadCache_temp.clear();
		Globals.home_alluploadcache.clear();
		Globals.home_viwindowCache.clear();
		Globals.home_userCache.clear();
		Globals.user_groups.clear();
	}

	/** A fresh user name for each call, so that tests never meet each other's users. */
	static String uniqueName(String prefix) {
		// The counter alone keeps names distinct within this process, and the base-36 time suffix
		// adds more variation. Example: the third call with prefix "fl" gives "fl3" followed by a
		// few base-36 digits.
		return prefix + (++users) + Long.toString(System.nanoTime() % 100000, 36);
	}

	/** Registers a user on the server through the app's own call and returns the name. */
	static String register(String prefix) {
		String name = uniqueName(prefix);
		// Password and confirmation are the same string; any status but 200 fails the test right
		// here.
		assertEquals(200, HTTPCalls.request_register(name, "Full " + name, "secret1", "secret1", name + "@mail.example").responsecode);
		return name;
	}

	/** Logs the user in as DoLogin does, with the profile read into Globals. */
	static void logIn(String name) {
		HTTPCalls.HTTPResponse login = HTTPCalls.request_login(name, "secret1", null);
		assertEquals(200, login.responsecode);
		// The body of the login response is kept as the user hash that later calls read from
		// Globals.
		Globals.user_hash = login.response;
		Globals.user_username = name;
		Globals.user_password = "secret1";
		Globals.user_logged_in = true;
		// The profile request relies on the session and Globals set just above, so it must come
		// after them.
		HTTPCalls.HTTPResponse info = HTTPCalls.get_userinfo();
		assertEquals(200, info.responsecode);
		assertTrue(ReadResponse.read_userinfo(info.response));
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// 20 second deadline; fail is reached only if the condition never returned true in that
		// time.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Idling runs the tasks posted to the main thread, such as background results
			// delivered to the UI; sleeping alone would never run them.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** The screen started last (Robolectric keeps one list for the app), which must be the given one. */
	static Intent started(Activity a, Class<?> screen) throws Exception {
		final ShadowActivity s = shadowOf(a);
		// The start may come from a callback that has not run yet, so the helper waits instead of
		// reading the queue at once.
		waitFor(() -> s.peekNextStartedActivity() != null);
		Intent i = s.getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Waits for the dialog with the title to show, then presses its positive button. */
	static void accept(final String title) throws Exception {
		final AlertDialog[] shown = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Only a dialog that is still showing counts; if several match, the last one in
				// the shown list wins.
				if (d.isShowing() && d instanceof AlertDialog && title.equals(shadowOf((AlertDialog) d).getTitle())) shown[0] = (AlertDialog) d;
			}
			return shown[0] != null;
		});
		shown[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the click handlers run before the caller checks what they did.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
