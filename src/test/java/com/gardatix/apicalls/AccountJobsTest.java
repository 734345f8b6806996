package com.gardatix.apicalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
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
		if (caller != null) shadowOf(c.get()).setCallingActivity(new ComponentName(caller, caller.getClass()));
		return c.setup().get();
	}

	static <T extends Activity> T open(Class<T> screen) {
		return open(screen, null, null);
	}

	/** The first button below the view showing the text (any text: the first check box). */
	static View button(View v, String text) {
		if (v instanceof Button && (text == null || text.contentEquals(((Button) v).getText()))) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = button(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	static void click(Activity a, String text) {
		View b = button(a.getWindow().getDecorView(), text);
		assertNotNull(text, b);
		b.performClick();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static Intent started(Activity a, Class<?> screen) throws Exception {
		final ShadowActivity s = shadowOf(a);
		waitFor(() -> s.peekNextStartedActivity() != null);
		Intent i = s.getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	static AlertDialog dialog() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void onboardingGoesToLoginThenImportsVideosAndFindsFriends() throws Exception {
		OnBoarding1 first = open(OnBoarding1.class);
		click(first, "Next");
		started(first, DoLogin.class);
		assertTrue(first.isFinishing());

		logIn(register("onb"));
		Globals.home_uploadCache = new HashMap<String, upload>();
		Globals.UploadQueue.clear();
		Robolectric.setupContentProvider(VideoStore.class, "media");
		OnBoarding2 second = open(OnBoarding2.class);
		click(second, second.getString(R.string.menu_import));
		ShadowActivity.IntentForResult toGallery = shadowOf(second).getNextStartedActivityForResult();
		final Gallery gallery = open(Gallery.class, toGallery.intent, second);
		final GridView grid = (GridView) gallery.findViewById(R.id.PhoneImageGrid);
		waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
		button(grid, null).performClick();
		shadowOf(gallery).clickMenuItem(R.id.home_menu_import);
		shadowOf(second).receiveResult(toGallery.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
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
}
