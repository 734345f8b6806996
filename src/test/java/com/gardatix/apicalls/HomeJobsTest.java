/*
 * Robolectric tests that drive the Home screen against the backend set up by BackendTest. The
 * helpers register users, log them in, make friendships, and upload and share clips through
 * HTTPCalls; each call acts for whoever logged in last, so the order of logIn calls decides who
 * uploads, shares or views. Each test then opens Home and waits until the lists are shown before
 * it checks tabs, cells, banners and settings. Most state lives in Globals' statics, so each test
 * resets the alarm manager before it runs and the settings after it. restart imitates a new
 * process so that only what was saved comes back.
 */
package com.gardatix.apicalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeJobsTest extends BackendTest {

	/** Globals' statics outlive a test: the app starts with no refresh alarm scheduled. */
	@Before
	public void freshStart() {
		Globals.alarmManager = null;
	}

	/** The settings and the build flag go back to their defaults for the tests that follow. */
	@After
	public void defaultSettings() {
		Globals.isTV = false;
		Globals.column_width = 0;
		Globals.upload_with = Globals.BOTH;
		Globals.show_gardatix = true;
	}

	/**
	 * Leaves the named user logged in, so a caller must log in again as whoever acts next.
	 */
	static String hash(String name) {
		logIn(name);
		return Globals.user_hash;
	}

	/** a asks b for friendship and b accepts; b stays logged in. Returns a's hash. */
	static String friends(String a, String b) {
		// Both hashes are read by logging in, which leaves b logged in; that is why a logs in
		// again before sending the request.
		String ha = hash(a), hb = hash(b);
		logIn(a);
		assertEquals(200, HTTPCalls.send_friendrequest(hb, b).responsecode);
		logIn(b);
		assertEquals(200, HTTPCalls.answer_friendrequest("accept", ha, a).responsecode);
		return ha;
	}

	/** Uploads a small clip as the logged-in user through the app's upload call; returns its hash. */
	static String upload(String name) throws Exception {
		// 4096 zero bytes are sent with offset 0 and both lengths equal to the size, so the whole
		// file goes up in one call.
		byte[] data = new byte[4096];
		HTTPCalls.HTTPResponse r = HTTPCalls.file_upload(new ByteArrayEntity(data), name, 0, data.length, data.length);
		assertEquals(200, r.responsecode);
		return new JSONObject(r.response).getString("hash");
	}

	static void share(String video, String... with) {
		// The recipients are user hashes; the tests add "0" among them to also put a video in the
		// public Gardatix list, as friendsAndGardatixListsShowTheNewestFirst checks.
		assertEquals(200, HTTPCalls.share_video(video, new ArrayList<String>(Arrays.asList(with)), false).responsecode);
	}

	/** Starts Home and waits for its first list to show. */
	static ActivityController<Home> open() throws Exception {
		// setup takes the activity through create, start and resume, so Home begins loading its
		// lists at once.
		ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
		shown(c.get());
		return c;
	}

	static void shown(Home home) throws Exception {
		// lastUpdated is never reset by these tests, so after the first load it is the loading
		// grid going away that holds this wait.
		waitFor(() -> Globals.lastUpdated != 0 && home.loading_grid.getVisibility() == View.GONE);
	}

	/** Taps the action bar tab whose title starts with the text. */
	static void tab(Home home, String title) throws Exception {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches views whose text contains the string, ignoring case, so
		// "Friends" also matches "Friends (1)".
		home.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			// Only a match whose parent is a TabView counts; the click goes to that parent because
			// it is what selects the tab, and other matching views are skipped.
			if (v.getParent().getClass().getName().endsWith("TabView")) {
				((View) v.getParent()).performClick();
				// Selecting a tab rebuilds the grid, so the test waits again before reading cells.
				shown(home);
				return;
			}
		}
		fail("no tab " + title);
	}

	static void click(android.app.Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Only the first match is clicked; performClick returns false when no click listener is
		// set, which fails with the text as the message.
		assertTrue(text, found.get(0).performClick());
	}

	/** The cell the grid shows at the position, made by its adapter. */
	static View cell(int position) {
		// Passing no view to reuse makes the adapter build a fresh cell from its current data,
		// whatever the screen shows at the moment.
		return Home.gridView.getAdapter().getView(position, null, Home.gridView);
	}

	static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	/** The process ends and the app starts again: only what was saved remains. */
	static void restart() {
		// Dropping these in-memory values means they are back after onCreate only if the app reads
		// them from what it saved.
		Globals.user_hasseen = null;
		Globals.home_viwindowCache.clear();
		((Globals) RuntimeEnvironment.getApplication()).onCreate();
	}

	/** Picks the choice in the latest settings dialog and saves it. */
	static void choose(int item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Picking an item only marks the choice; it is applied when the positive button is
		// pressed.
		shadowOf(d).clickOnItem(item);
		press(d);
	}

	static void press(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the tasks the click posted to the main thread, so the new setting is in place
		// before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeShowsOwnFriendsAndPublicVideosInTheirTabs() throws Exception {
		// b uploads and shares the first clip because friends leaves b logged in; a then logs in
		// to upload a clip of its own.
		String a = register("ha"), b = register("hb");
		String ha = friends(a, b);
		String shared = upload("shared.mp4");
		share(shared, ha);
		logIn(a);
		String own = upload("own.mp4");

		Home home = open().get();
		assertEquals("My videos (1)", Home.MyTab.getText());
		assertEquals("Friends (1)", Home.FriendsTab.getText());
		// Public videos from other tests are in this list too, so the expected count is taken from
		// the list itself.
		assertEquals("Gardatix (" + Globals.home_viwindows_gardatix.size() + ")", Home.GardatixTab.getText());
		assertEquals(Arrays.asList(own), Globals.home_viwindows_my);
		assertEquals(Arrays.asList(shared), Globals.home_viwindows_friends);
		assertFalse(Globals.home_viwindows_gardatix.isEmpty());
		// Neither clip was shared with "0", so neither may appear among the public videos.
		assertFalse(Globals.home_viwindows_gardatix.contains(own) || Globals.home_viwindows_gardatix.contains(shared));

		View mine = cell(0);
		assertEquals("You", text(mine, R.id.grid_item_author));
		assertEquals("just now", text(mine, R.id.grid_item_date));
		assertEquals("1s", text(mine, R.id.grid_item_duration));
		ImageView thumbnail = (ImageView) mine.findViewById(R.id.grid_item_image);
		// The thumbnail loads in the background; the placeholder bitmap shows until it arrives,
		// and the loaded image is then cached under the hash plus "-original".
		waitFor(() -> {
			Drawable d = thumbnail.getDrawable();
			Bitmap bm = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
			return bm != null && bm != Globals.mPlaceHolderBitmap;
		});
		assertTrue(Globals.Image_SlowCache.containsKey(own + "-original"));

		tab(home, "Friends");
		// The friend's cell names the sender by the full name the backend stores, "Full " followed
		// by the user name.
		waitFor(() -> ("Full " + b).equals(text(cell(0), R.id.grid_item_author)));
		assertEquals(1, Home.gridView.getAdapter().getCount());

		// An item the server sends without its sender and its processing time still shows.
		viwindow item = Globals.home_viwindowCache.get(shared);
		// With no sender the author label is empty instead of failing; the cached images are
		// dropped so the cell is built without them too.
		item.rcvfrom = null;
		item.processed = null;
		Globals.Image_SlowCache.removeCache(shared);
		Globals.Image_SlowCache.removeCache(shared + "-original");
		assertEquals("", text(cell(0), R.id.grid_item_author));
	}

	@Test
	public void friendsAndGardatixListsShowTheNewestFirst() throws Exception {
		String a = register("ho"), b = register("hp");
		String ha = friends(a, b);
		// Both clips are uploaded by b, who is still logged in after friends.
		String older = upload("older.mp4"), newer = upload("newer.mp4");
		share(older, "0", ha);
		// Waits more than a second between shares so the two share times differ even when counted
		// in whole seconds.
		Thread.sleep(1100);
		share(newer, "0", ha);
		logIn(a);

		open();
		assertEquals(Arrays.asList(newer, older), Globals.home_viwindows_friends);
		List<String> gardatix = Globals.home_viwindows_gardatix;
		// Other public videos may lie between or around them, so only the relative order of the
		// two is checked.
		assertTrue(gardatix.indexOf(newer) >= 0 && gardatix.indexOf(newer) < gardatix.indexOf(older));
	}

	@Test
	public void refreshOffersTheChangedListsAndRebuildsTheGrid() throws Exception {
		String a = register("hu"), b = register("hv");
		String ha = friends(a, b);
		logIn(a);
		upload("own.mp4");
		Home home = open().get();
		tab(home, "Friends");
		// The friends tab starts empty and shows its no-videos view; a's own upload keeps the My
		// tab from being empty.
		assertEquals(View.VISIBLE, home.novideos_friends.getVisibility());
		assertEquals("Updated just now", Home.lastupdated.getText().toString());

		logIn(b);
		String shared = upload("shared.mp4");
		share(shared, ha);
		logIn(a);
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Home scheduled the periodic refresh; the test reads the pending intent of that alarm and
		// runs the service at once instead of waiting for the alarm.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		Intent update = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		Robolectric.buildIntentService(UpdateService.class, update).create().handleIntent();
		// The label switches to "Updating…" as soon as the service starts; the new lists are only
		// offered through the update button, and the grid changes only when it is clicked.
		assertEquals("Updating…", Home.lastupdated.getText().toString());
		waitFor(() -> home.update_videos_button.getVisibility() == View.VISIBLE);
		assertEquals("Updated just now", Home.lastupdated.getText().toString());

		home.update_videos_button.performClick();
		shown(home);
		assertEquals(View.GONE, home.update_videos_button.getVisibility());
		// After the rebuild the friends tab holds b's clip, so its no-videos view is hidden and
		// the tab count reads 1.
		assertEquals(View.GONE, home.novideos_friends.getVisibility());
		assertEquals("Friends (1)", Home.FriendsTab.getText());
		assertEquals(1, Home.gridView.getAdapter().getCount());
	}

	@Test
	public void videosSeenBeforeShowAtTheNextStart() throws Exception {
		logIn(register("hr"));
		ActivityController<Home> first = open();
		String welcome = null;
		// A new account sees the public welcome clip; its hash is found by title because hashes
		// differ per backend.
		for (String hash : Globals.home_viwindows_gardatix) {
			if (Globals.home_viwindowCache.get(hash).read_title().equals("welcome.mp4")) welcome = hash;
		}
		viwindow seen = Globals.home_viwindowCache.get(welcome);
		final String hash = welcome;
		// Home saves the lists to the database in the background; the activity is stopped only
		// once the row is there, or restart would have nothing to read back.
		waitFor(() -> Globals.db.getAllViwindows("").stream().anyMatch(v -> v.read_hash().equals(hash)));
		first.pause().stop();

		restart();
		viwindow read = Globals.home_viwindowCache.get(welcome);
		// Comparing the Gson text of both objects checks that every field survived the save and
		// reload, not just the hash.
		assertEquals(new Gson().toJson(seen), new Gson().toJson(read));
		assertTrue(read.imagewidth > read.imageheight && read.is_public());

		// Built directly instead of with open, because the restarted app may already hold lists.
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		tab(home, "Gardatix");
		// The cell is asked for at the welcome clip's place in the public list, after the Gardatix
		// tab is selected.
		View c = cell(Globals.home_viwindows_gardatix.indexOf(welcome));
		assertEquals("30s", text(c, R.id.grid_item_duration));
	}

	@Test
	public void newFriendBannerOpensTheInvitesAndStaysHiddenOnceSeen() throws Exception {
		String a = register("hn"), c = register("hc");
		String hc = hash(c), ha = hash(a);
		logIn(c);
		// c sends the request to a, so a's Home shows a banner for one unseen request.
		assertEquals(200, HTTPCalls.send_friendrequest(ha, a).responsecode);
		logIn(a);
		upload("own.mp4");

		ActivityController<Home> first = open();
		Home home = first.get();
		assertEquals(View.VISIBLE, home.notification.getVisibility());
		assertEquals("1 new friend request", home.notification.getText().toString());
		home.notification.performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ViewFriends.class.getName(), next.getComponent().getClassName());
		assertEquals("notification", next.getStringExtra("from"));
		// Creating ViewFriends from the banner's intent is what marks c as seen; the wait lasts
		// until c's hash is in user_hasseen.
		Robolectric.buildActivity(ViewFriends.class, next).setup();
		waitFor(() -> Globals.user_hasseen.contains(hc));
		first.pause().stop();

		restart();
		Home again = open().get();
		// After the restart the seen list is read back, so the same request no longer raises the
		// banner.
		assertEquals(View.GONE, again.notification.getVisibility());
	}

	@Test
	public void settingsChangeTheGridTheUploadNetworkAndTheGardatixTab() throws Exception {
		logIn(register("hs"));
		upload("own.mp4");
		ActivityController<Home> homeController = open();
		Home home = homeController.get();
		shadowOf(home).clickMenuItem(R.id.home_menu_tools);
		Tools tools = Robolectric.buildActivity(Tools.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// Home is stopped while other screens are on top, as on a device; its restart below
		// reapplies the settings.
		homeController.pause().stop();
		click(tools, "Settings");
		ManageSettings settings = Robolectric.buildActivity(ManageSettings.class, shadowOf(tools).getNextStartedActivity()).setup().get();
		click(settings, settings.getString(R.string.configuration_columnsize_dialogtitle));
		// Item 0 of the column size dialog is the small column, checked below through the grid's
		// requested width.
		choose(0);
		click(settings, settings.getString(R.string.menu_vilynxvideos));
		// Item 1 of this dialog hides the Gardatix tab, leaving two tabs.
		choose(1);
		click(settings, settings.getString(R.string.configuration_uploadwith_dialogtitle));
		// With item 0 no upload starts while only mobile data is up; item 1 lets it start, as
		// checked below.
		choose(0);

		homeController.restart();
		shown(home);
		assertEquals((int) home.getResources().getDimension(R.dimen.SmallColumn), Home.gridView.getRequestedColumnWidth());
		assertEquals(2, home.getSupportActionBar().getTabCount());

		// The device is on mobile data only; a video waits to be uploaded.
		Globals.wifi = false;
		Globals.mobile = true;
		Globals.home_uploadCache.put("clip", new upload("clip", home.getString(R.string.upload_ready), "", 0L, 0L));
		// Clears earlier service starts so that the next check sees only what start_upload did.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Globals.start_upload(home);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		click(settings, settings.getString(R.string.configuration_uploadwith_dialogtitle));
		choose(1);
		Globals.start_upload(home);
		assertEquals(UploadService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// The test upload is removed from both caches so it is not carried into later tests.
		Globals.home_uploadCache.clear();
		Globals.UploadQueue.clear();

		homeController.pause().stop();
		restart();
		// The restarted app reads all three choices back from what was saved.
		assertEquals(Globals.SMALL_COLUMN, Globals.column_width);
		assertEquals(Globals.MOBILENETWORK, Globals.upload_with);
		assertFalse(Globals.show_gardatix);
		Home again = Robolectric.buildActivity(Home.class).setup().get();
		assertEquals(2, again.getSupportActionBar().getTabCount());
	}

	@Test
	public void tvBuildUsesItsLayoutAndMenuAndNeedsGoogleTv() throws Exception {
		logIn(register("ht"));
		Globals.isTV = true;
		// Without the Google TV feature a TV build shows a warning; confirming it finishes the
		// activity.
		Home warned = Robolectric.buildActivity(Home.class).create().start().get();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(warned.getString(R.string.not_googletv_title), shadowOf(warning).getTitle());
		press(warning);
		assertTrue(warned.isFinishing());

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.google.android.tv", true);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ArrayList<View> tvButtons = new ArrayList<View>();
		// The TV layout has a button for friends' videos in place of a tab; exactly one view with
		// that text is found.
		home.getWindow().getDecorView().findViewsWithText(tvButtons, home.getString(R.string.menu_friendsvideos), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, tvButtons.size());
		home.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(menu.isShowing());
		// The menu key opens a dialog of five items instead of the action bar menu; item 1 starts
		// Tools.
		assertEquals(5, shadowOf(menu).getItems().length);
		shadowOf(menu).clickOnItem(1);
		assertEquals(Tools.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
