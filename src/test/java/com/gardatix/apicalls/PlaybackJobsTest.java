/*
 * Robolectric tests for playing videos from Home's grid cells, from the Player screen, from the
 * full-screen VideoPlayer and from FriendsVideos, against the backend set up by BackendTest. clip
 * builds a minimal MP4 header with a chosen duration. upload sends it through the app's upload
 * call and returns the hash the server gives the new video. openHome reopens Home and waits for a
 * fresh load of the lists. cell finds a video's cell on screen, and touch and idle move the main
 * looper's clock by hand, so the app's delayed playback steps run only when a test advances time.
 * Before each test the upload caches are emptied so that no earlier upload turns into a cell.
 */
package com.gardatix.apicalls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class PlaybackJobsTest extends BackendTest {

	/** An MP4 file holding only a header (moov/mvhd) that says it lasts the given seconds. */
	static byte[] clip(int seconds) {
		// The 36 bytes are the moov box header (size and type), the mvhd header (size 28 and
		// type), version and flags, creation and change times, a timescale of 1000 and the
		// duration in those units; for example clip(30) gives a duration of 30000, that is 30 s.
		ByteBuffer b = ByteBuffer.allocate(36);
		b.putInt(36).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(28).put("mvhd".getBytes(StandardCharsets.US_ASCII));
		b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
		return b.array();
	}

	/** Uploads the file through the app's call, in one chunk; the server makes it a video. */
	static String upload(byte[] data) throws Exception {
		// uniqueName keeps file names from clashing between tests that share the backend.
		HTTPCalls.HTTPResponse r = HTTPCalls.file_upload(new ByteArrayEntity(data), uniqueName("v") + ".mp4", 0, data.length, data.length);
		assertEquals(200, r.responsecode);
		return new JSONObject(r.response).getString("hash");
	}

	@Before
	public void noUploads() {
		Globals.home_uploadCache = new HashMap<String, upload>();
		Globals.home_uploadCache_temp.clear();
	}

	/** Opens Home, which downloads the video lists again, and selects the tab once they are shown. */
	static Home openHome(int tab) throws Exception {
		// Both values are cleared so that the wait below needs them set again, which ties it to
		// this Home's own load.
		Globals.home_viwindows_gardatix.clear();
		Globals.alarmManager = null;
		final Home home = Robolectric.buildActivity(Home.class).setup().get();
		waitFor(() -> Globals.alarmManager != null && (Home.gridView.getVisibility() == View.VISIBLE || home.novideos_my.getVisibility() == View.VISIBLE));
		// Tab 0 is the user's own videos; the tests use tab 2 for public videos.
		if (tab > 0) home.getSupportActionBar().getTabAt(tab).select();
		return home;
	}

	/** Waits for the grid to show the video and returns its cell. */
	static View cell(final Home home, final String hash) throws Exception {
		final View[] cell = new View[1];
		// The index is made relative to the first visible row; while the hash is missing, indexOf
		// gives -1, getChildAt returns null and the wait goes on. The array lets the lambda hand
		// back the cell it found.
		waitFor(() -> (cell[0] = Home.gridView.getVisibility() != View.VISIBLE ? null
				: Home.gridView.getChildAt(home.videohashes.indexOf(hash) - Home.gridView.getFirstVisiblePosition())) != null);
		return cell[0];
	}

	static void idle(long ms) {
		// Moves the paused main looper's clock forward and runs every task that falls due, such as
		// the player's stop checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger down and, after the given time, up near the view's top left corner (its play button is in the middle). */
	static void touch(View v, long ms) {
		touch(v, ms, 10);
	}

	/** The same at x pixels from the view's left edge, near its top. */
	static void touch(View v, long ms, float x) {
		long t = SystemClock.uptimeMillis();
		// The down and up events share the down time t and the up event is stamped t + ms, so the
		// app sees a gesture lasting ms; 600 ms counts as a long press and 0 as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		if (ms > 0) idle(ms); // a tap's finger is up before the app's pending work runs
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, 10, 0));
	}

	@Test
	public void theCellPreviewsTheClipUntilItsStopTimeAndATapOnThePicturePlaysTheVibitUnderTheFinger() throws Exception {
		logIn(register("prv"));
		byte[] data = clip(30);
		String hash = upload(data);
		Home home = openHome(0);
		waitFor(() -> saved(hash)); // Home's save of the list sleeps on the clock the taps are timed by
		View cell = cell(home, hash), picture = cell.findViewById(R.id.grid_item_image);
		View play = cell.findViewById(R.id.home_videoplay), frame = cell.findViewById(R.id.grid_item_frame);
		VideoView video = (VideoView) cell.findViewById(R.id.grid_item_video);
		final ShadowVideoView player = shadowOf(video);
		synchronized (server) { // the clip's download waits at the server
			// The play button starts the download; the tap on the frame during it only raises the
			// waiting toast.
			play.performClick();
			touch(frame, 0); // a second request while the clip is still downloading
			idle(200);
		}
		assertEquals(home.getString(R.string.home_downloadvideo_waiting), ShadowToast.getTextOfLatestToast());
		waitFor(() -> player.getCurrentVideoState() == ShadowVideoView.START);
		File stored = Globals.Video_SlowCache.getFile(hash);
		assertArrayEquals(data, Files.readAllBytes(stored.toPath()));
		assertEquals(Uri.fromFile(stored).toString(), player.getVideoURIString());
		// The shadow player never prepares by itself, so the test calls the listener that starts
		// the preview and hides the picture.
		player.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, picture.getVisibility());
		idle(3000); // the preview stops at 3 s, the start of the first vibit, which the player has not reached
		assertTrue(video.isPlaying());
		video.seekTo(2500); // the device's player moves on
		idle(100);
		assertFalse(video.isPlaying());
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertEquals(View.GONE, video.getVisibility());
		assertEquals(View.VISIBLE, play.getVisibility());

		touch(frame, 0);
		idle(200);
		waitFor(() -> player.getCurrentVideoState() == ShadowVideoView.START);
		// The starts seen in these tests step by 5.4 s from 3 s: 3000, 8400, 13800 and, for vibit
		// 5, 3000 + 4 × 5400 = 24600.
		assertEquals(3000, video.getCurrentPosition()); // vibit 1, at the picture's left edge, runs from 3 s
		idle(5400); // its length, when the stop is checked
		video.seekTo(8000); // the player is near its stop time, 8.4 s
		idle(100);
		assertFalse(video.isPlaying());
		touch(frame, 0); // the same vibit again
		idle(200);
		waitFor(() -> player.getCurrentVideoState() == ShadowVideoView.START);
		idle(5400);
		// Whether the player stops just short of or past its stop time, playback ends either way.
		video.seekTo(8600); // this time the player is past its stop time
		idle(100);
		assertFalse(video.isPlaying());
		touch(frame, 0, frame.getWidth() - 10);
		idle(200);
		waitFor(() -> video.isPlaying());
		assertEquals(24600, video.getCurrentPosition()); // vibit 5, at the right edge, runs from 24.6 s to the end
	}

	@Test
	public void aLongPressOnACellPlaysTheOwnUploadsFileAndADoubleTapOnThePlayersPictureTheServersVideo() throws Exception {
		logIn(register("full"));
		byte[] data = clip(30);
		String hash = upload(data);
		File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "own.mp4");
		Files.write(local.toPath(), data);
		// The upload is keyed by the URL-encoded file path; with the server's hash set, Home
		// matches it to the video in the list.
		upload done = new upload(URLEncoder.encode(local.getPath()), "Uploaded", "", 0L, 0L);
		done.hash = hash; // as the upload of the file left it
		Globals.home_uploadCache.put(done.filepath, done);
		Home home = openHome(0); // the finished upload, then its video
		// A 600 ms press on the frame starts the full-screen player with the local file, not the
		// server's copy.
		touch(cell(home, hash).findViewById(R.id.grid_item_frame), 600);
		idle(200);
		Intent own = started(home, VideoPlayer.class);
		assertEquals(local.getPath(), own.getStringExtra("url"));
		assertEquals(3000, own.getIntExtra("seek", 0)); // the original start of the vibit under the finger

		viwindow welcome = null;
		for (String h : Globals.home_viwindows_gardatix) {
			if ("welcome.mp4".equals(Globals.home_viwindowCache.get(h).read_title())) welcome = Globals.home_viwindowCache.get(h);
		}
		Player player = Robolectric.buildActivity(Player.class, new Intent().putExtra("hash", welcome.read_hash())).setup().get();
		View picture = player.findViewById(R.id.player_frame);
		// Two taps with no time between them make a double tap on the player's picture.
		touch(picture, 0);
		touch(picture, 0);
		idle(200);
		Intent other = started(player, VideoPlayer.class);
		String url = other.getStringExtra("url");
		// For a video that is not the user's own upload, the full-screen player gets the server's
		// download URL carrying the hash and a token.
		assertTrue(url, url.startsWith("https://localhost:" + Globals.server_port + "/get_file.php?format=mp4&type=video&hash=" + welcome.read_hash() + "&token="));
		assertEquals(3000, other.getIntExtra("seek", 0));

		VideoPlayer full = Robolectric.buildActivity(VideoPlayer.class, own).setup().get();
		VideoView screen = (VideoView) full.findViewById(R.id.videoview);
		ShadowVideoView shown = shadowOf(screen);
		assertEquals(Uri.parse(local.getPath()).toString(), shown.getVideoURIString());
		assertEquals(3000, screen.getCurrentPosition());
		// The full-screen player has jumped to the seek extra before it is prepared; preparing
		// starts playback, and completion closes the screen.
		shown.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, shown.getCurrentVideoState());
		shown.getOnCompletionListener().onCompletion(null);
		assertTrue(full.isFinishing());
	}

	/** Logs the user in and returns the user's hash. */
	static String hashOf(String name) {
		logIn(name);
		return Globals.user_hash;
	}

	@Test
	public void thePlayerShowsTheVideoItsAuthorAndSenderAndItsVibitsAndAViewLinkShowsItWithoutASession() throws Exception {
		String author = register("au"), sender = register("se"), viewer = register("vw");
		String senderHash = hashOf(sender), viewerHash = hashOf(viewer);
		logIn(author);
		String hash = upload(clip(30));
		// Sharing with "0" puts the clip among the public videos; the sender gets it too, in order
		// to pass it on.
		assertEquals(200, HTTPCalls.share_video(hash, new ArrayList<String>(Arrays.asList("0", senderHash)), true).responsecode);
		logIn(sender); // who shares it on with the viewer
		assertEquals(200, HTTPCalls.share_video(hash, new ArrayList<String>(Arrays.asList(viewerHash)), false).responsecode);
		// The URL is asked for while the author is logged in; its token is what the view link
		// below carries.
		String url = HTTPCalls.get_video_url(hash, "video", "mp4", "").response;

		logIn(viewer);
		Home home = openHome(2); // public videos
		cell(home, hash).findViewById(R.id.grid_moreinfo_button).performClick();
		ActivityController<Player> shown = Robolectric.buildActivity(Player.class, started(home, Player.class)).setup();
		final Player player = shown.get();
		final ImageView picture = (ImageView) player.findViewById(R.id.player_image);
		waitFor(() -> ("Full " + author).contentEquals(player.player_authorname.getText())
				&& picture.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) picture.getDrawable()).getBitmap() != Globals.mPlaceHolderBitmap);
		assertEquals("via Full " + sender, player.player_rcvfromname.getText().toString());
		assertEquals("00:30", ((TextView) player.findViewById(R.id.player_videoduration)).getText().toString());
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_vibit5).getVisibility());
		// A 30 s clip has five vibits; a sixth would start at 3000 + 5 × 5400 = 30000 ms, the
		// clip's end.
		assertEquals(View.INVISIBLE, player.findViewById(R.id.player_vibit6).getVisibility());
		assertTrue(shows(player.getWindow().getDecorView(), R.id.player_menu_share)); // a public video
		assertFalse(shows(player.getWindow().getDecorView(), R.id.player_menu_delete));
		player.findViewById(R.id.player_vibit2).performClick();
		final VideoView video = (VideoView) player.findViewById(R.id.player_video);
		waitFor(() -> video.isPlaying());
		assertEquals(8400, video.getCurrentPosition()); // vibit 2 runs from 8.4 s
		player.findViewById(R.id.player_vibit3).performLongClick();
		Intent full = started(player, VideoPlayer.class);
		// A long press on vibit 3 opens the full-screen player at its start, 13800 ms.
		assertEquals(13800, full.getIntExtra("seek", 0));
		shown.pause().stop().destroy();
		// While the screen lives, the header swaps between author and sender on a timer; after
		// destroy its position must stay put.
		int side = player.x;
		idle(5000);
		assertEquals(side, player.x); // the author and the sender no longer take turns

		// Emptying the cookies and the stored credentials leaves no session, so the link alone
		// must carry access.
		Globals.httpclient.getCookieStore().clear();
		Globals.user_hash = Globals.user_username = Globals.user_password = ""; // someone without the app's account
		Uri link = Uri.parse(url);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/" + hash + "/" + link.getQueryParameter("token")));
		final Player linked = Robolectric.buildActivity(Player.class, view).setup().get();
		waitFor(() -> linked.player_authorname != null && ("Full " + author).contentEquals(linked.player_authorname.getText()));
		assertEquals("00:30", ((TextView) linked.findViewById(R.id.player_videoduration)).getText().toString());
		// Viewing by the link sets no session cookie.
		assertTrue(Globals.httpclient.getCookieStore().getCookies().isEmpty());
	}

	@Test
	public void theOwnerDeletesTheVideoFromThePlayerAndAFailureIsShown() throws Exception {
		String owner = register("del");
		logIn(owner);
		final String hash = upload(clip(30));
		Home home = openHome(0);
		cell(home, hash).findViewById(R.id.grid_moreinfo_button).performClick();
		Player player = Robolectric.buildActivity(Player.class, started(home, Player.class)).setup().get();
		// Waits until the picture is cached and the row saved, so the checks after the delete show
		// both removed.
		waitFor(() -> Globals.Image_SlowCache.containsKey(hash + "-original") && saved(hash));
		assertTrue(shows(player.getWindow().getDecorView(), R.id.player_menu_delete));
		String title = player.getString(R.string.delete_dialogtitle);

		// Another user is logged in while the owner's screen stays open, so the server refuses the
		// delete and the screen stays.
		logIn(register("oth")); // the server refuses the delete to another user
		shadowOf(player).clickMenuItem(R.id.player_menu_delete);
		accept(title);
		waitFor(() -> player.getString(R.string.delete_ko).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(player.isFinishing());

		ShadowToast.reset();
		// With the cookies gone and a wrong stored password, the delete fails again, since the app
		// cannot log in anew.
		Globals.user_password = "wrong"; // the session ends and the stored password no longer logs in
		Globals.httpclient.getCookieStore().clear();
		shadowOf(player).clickMenuItem(R.id.player_menu_delete);
		accept(title);
		waitFor(() -> player.getString(R.string.delete_ko).equals(ShadowToast.getTextOfLatestToast()));

		logIn(owner);
		// Cleared first so the check below proves the delete sets it, telling Home to rebuild its
		// grid.
		Globals.should_update_grid = false;
		shadowOf(player).clickMenuItem(R.id.player_menu_delete);
		accept(title);
		waitFor(() -> player.isFinishing());
		assertEquals(player.getString(R.string.delete_ok), ShadowToast.getTextOfLatestToast());
		assertFalse(Globals.home_viwindowCache.containsKey(hash));
		assertFalse(Globals.home_viwindows_my.contains(hash));
		assertFalse(Globals.Image_SlowCache.containsKey(hash + "-original"));
		assertFalse(saved(hash));
		assertTrue(Globals.should_update_grid);
		// The server no longer knows the video after the delete.
		assertEquals(404, HTTPCalls.get_video_url(hash, "video", "mp4", "").responsecode);
	}

	/** Whether the screen's action bar menu shows the item. */
	static boolean shows(View v, int item) {
		// Searches the view tree depth first and answers from the first ActionMenuView it finds.
		if (v instanceof ActionMenuView) return ((ActionMenuView) v).getMenu().findItem(item).isVisible();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), item)) return true;
		}
		return false;
	}

	static boolean saved(String hash) {
		// Scans every row saved in the database for the hash.
		for (viwindow v : Globals.db.getAllViwindows("")) if (v.read_hash().equals(hash)) return true;
		return false;
	}

	@Test
	public void theAuthorsPhotoOnACellOpensTheirVideosWhoseCellsPreviewAsAtHome() throws Exception {
		String author = register("fr");
		String authorHash = hashOf(author);
		byte[] data = clip(30);
		String first = upload(data), second = upload(data);
		for (String h : new String[] {first, second}) {
			// Both clips are shared with "0" only, so the second user finds them in the public
			// tab.
			assertEquals(200, HTTPCalls.share_video(h, new ArrayList<String>(Arrays.asList("0")), false).responsecode);
		}
		logIn(register("fv"));
		Home home = openHome(2);
		cell(home, second).findViewById(R.id.author_image).performClick();
		Intent toVideos = started(home, FriendsVideos.class);
		// The author's photo opens FriendsVideos for that author's hash.
		assertEquals(authorHash, toVideos.getStringExtra("hash"));
		final FriendsVideos videos = Robolectric.buildActivity(FriendsVideos.class, toVideos).setup().get();
		waitFor(() -> FriendsVideos.gridView.getVisibility() == View.VISIBLE && FriendsVideos.gridView.getChildCount() == 2);
		assertEquals(videos.getString(R.string.friendsvideos_screentitle) + " (2)", videos.actionbartitle.getText().toString());
		View cell = FriendsVideos.gridView.getChildAt(0);
		// Playing the first cell downloads the clip into the same video cache Home uses and plays
		// it from the stored file.
		cell.findViewById(R.id.home_videoplay).performClick();
		idle(200);
		final VideoView video = (VideoView) cell.findViewById(R.id.grid_item_video);
		waitFor(() -> video.isPlaying());
		File stored = Globals.Video_SlowCache.getFile(videos.videohashes.get(0));
		assertArrayEquals(data, Files.readAllBytes(stored.toPath()));
		assertEquals(Uri.fromFile(stored).toString(), shadowOf(video).getVideoURIString());
	}
}
