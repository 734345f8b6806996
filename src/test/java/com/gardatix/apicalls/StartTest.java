/*
 * Checks where the launcher's splash leads: to onboarding when nothing is saved, and to Home when
 * a user is saved in the app's preferences.
 */
package com.gardatix.apicalls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private String nextAfterSplash() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Advancing the main looper three seconds lets the splash's delayed start run before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(main).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void launcherGoesToOnboardingWithNothingSaved() {
		assertEquals(OnBoarding1.class.getName(), nextAfterSplash());
	}

	@Test
	public void launcherGoesHomeForTheSavedUser() {
		Globals app = (Globals) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("GardatixAppData", Context.MODE_PRIVATE).edit()
				.putString("user_hash", "abc123").putString("user_username", "saved")
				.putString("user_password", "secret").commit();
		// The preferences are written after the application was created, so onCreate runs again to
		// load the saved user into Globals.
		app.onCreate();
		assertEquals(Home.class.getName(), nextAfterSplash());
	}
}
