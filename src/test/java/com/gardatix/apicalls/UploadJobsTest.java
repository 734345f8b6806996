/*
 * Runs the upload path end to end against the test server. Videos are written as temp files and
 * listed by a fake media provider, then chosen through Home and the Gallery, a share intent or the
 * camera. They are sent by UploadService, whose starts the tests run by hand. Upload state is read
 * through entry, which searches both upload caches by URL-encoded path. holdServerWhen takes the
 * server's lock so the app's requests block, which lets a test act at an exact moment such as
 * mid-chunk. Tests that change shared globals or server settings restore them in finally blocks.
 */
package com.gardatix.apicalls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class UploadJobsTest extends BackendTest {
	/** The device's videos, newest first: path and size. */
	static final List<Object[]> rows = new ArrayList<Object[]>();

	/** The device's video store. */
	public static class VideoStore extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"_data", "_id", "_size"});
			// The id is the row count before adding, so ids run 1, 2, 3 in list order and the
			// newest video always gets 1. Selection and projection are ignored, and every row is
			// returned.
			for (Object[] row : rows) c.addRow(new Object[] {row[0], c.getCount() + 1, row[1]});
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Each test starts with no device videos, a freshly registered store under the media
	 * authority, and empty upload caches and queue.
	 */
	@Before
	public void freshDevice() {
		rows.clear();
		Robolectric.setupContentProvider(VideoStore.class, "media");
		Globals.home_uploadCache = new HashMap<String, upload>();
		Globals.UploadQueue.clear();
		Globals.home_uploadCache_temp.clear();
		Globals.CloudFull = false;
		Globals.chunk_index = 3; // the first chunk's size on a new install, whatever the last test's speed left
	}

	/** A new video of the size on the device, the newest one. */
	static File video(int size) throws Exception {
		// Each clip gets its own temp directory and unique name. Random bytes make the later
		// byte-for-byte check meaningful. Inserting at index 0 makes the clip the newest row, with
		// id 1.
		File f = new File(Files.createTempDirectory("dcim").toFile(), uniqueName("clip") + ".mp4");
		byte[] data = new byte[size];
		new Random().nextBytes(data);
		Files.write(f.toPath(), data);
		rows.add(0, new Object[] {f.getPath(), String.valueOf(size)});
		return f;
	}

	static upload entry(File f) {
		// The main cache is checked first, then the temp cache. The result is null when neither
		// holds the key.
		String key = URLEncoder.encode(f.getPath());
		return Globals.home_uploadCache.containsKey(key) ? Globals.home_uploadCache.get(key) : Globals.home_uploadCache_temp.get(key);
	}

	/** Runs the UploadService starts the app asked for, as the device would, in their order. */
	static void startUploads() {
		ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());
		// Only UploadService starts are taken, in order. The loop stops at any other service, so a
		// queued NextUpload stays for the test to run. Each service is created and started with
		// flags 0 and start id 1.
		for (Intent i; (i = device.peekNextStartedService()) != null && i.getComponent().getClassName().equals(UploadService.class.getName()); )
			Robolectric.buildService(UploadService.class, device.getNextStartedService()).create().startCommand(0, 1);
	}

	static void runUploads(Callable<Boolean> until) throws Exception {
		// Each poll first starts any UploadService requested since the last poll, so uploads that
		// trigger further uploads keep moving while the test waits.
		waitFor(() -> {
			startUploads();
			return until.call();
		});
	}

	/** Whether a request waits at the server, which the test holds (its handlers run inside its lock). */
	static boolean requestWaits() {
		// A thread blocked on a monitor whose identity hash equals the server's is a request held
		// up by the test's lock.
		for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
			if (t.getThreadState() == Thread.State.BLOCKED && t.getLockInfo() != null
					&& t.getLockInfo().getIdentityHashCode() == System.identityHashCode(server)) return true;
		return false;
	}

	/** Whether the app is sending a chunk of a file. */
	static boolean sendingChunk() {
		for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
			for (StackTraceElement e : t.getStackTrace()) if (e.getMethodName().equals("file_upload")) return true;
		return false;
	}

	/** Lets the app's requests through the server one at a time until, with one waiting, the condition holds; then runs the step. */
	static void holdServerWhen(Callable<Boolean> condition, Runnable step) throws Exception {
		// While the lock is held, requests block, and the condition is tested only once one is
		// waiting. If it is false, the lock is released and the loop sleeps until nothing is
		// blocked, so the waiting request gets through before the lock is taken again. The step
		// runs with the server frozen, and the held request continues when the synchronized block
		// exits.
		while (true) {
			synchronized (server) {
				waitFor(UploadJobsTest::requestWaits);
				if (condition.call()) {
					step.run();
					return;
				}
			}
			while (requestWaits()) Thread.sleep(1);
		}
	}

	/** Runs the uploads until the file is uploaded; the server's copy, fetched by the app's get_url, is the file. */
	static void assertUploaded(File f) throws Exception {
		final String done = RuntimeEnvironment.getApplication().getString(R.string.upload_uploaded);
		// Waits for the uploaded status while running any uploads the app starts. It then fetches
		// the server's copy through get_video_url and compares it byte for byte with the local
		// file.
		runUploads(() -> done.equals(entry(f).status));
		String url = HTTPCalls.get_video_url(entry(f).hash, "video", "mp4", null).response;
		assertArrayEquals(Files.readAllBytes(f.toPath()), new URL(url).openStream().readAllBytes());
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent, Activity caller) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent);
		// Setting a calling activity makes a screen started for result, as Gallery is, have a
		// caller as it would on a device.
		if (caller != null) shadowOf(c.get()).setCallingActivity(new ComponentName(caller, caller.getClass()));
		return c.setup().get();
	}

	/** Presses the button of the dialog shown last. */
	static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		// Idling afterwards runs whatever the click posted to the main thread before the caller
		// checks the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens Home and imports every video the gallery lists from its menu, as a user does. */
	static Home importAll() throws Exception {
		Home home = open(Home.class, null, null);
		shadowOf(home).clickMenuItem(R.id.home_menu_import);
		// The negative button of Home's import dialog leads to the device Gallery; the import test
		// shows the positive button leading to ImportFromCloud.
		press(AlertDialog.BUTTON_NEGATIVE);
		ShadowActivity.IntentForResult toGallery = shadowOf(home).getNextStartedActivityForResult();
		Gallery gallery = open(Gallery.class, toGallery.intent, home);
		final GridView grid = (GridView) gallery.findViewById(R.id.PhoneImageGrid);
		// The grid's adapter is set asynchronously. Selecting all raises a dialog, which is
		// confirmed with its positive button.
		waitFor(() -> grid.getAdapter() != null);
		gallery.findViewById(R.id.selectAllBtn).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		gallery.findViewById(R.id.selectNoneBtn).performClick();
		shadowOf(gallery).clickMenuItem(R.id.home_menu_import);
		// Importing with nothing selected is refused with the select-one toast. Everything is then
		// selected again and imported.
		assertEquals(gallery.getString(R.string.gallery_selectone), ShadowToast.getTextOfLatestToast());
		gallery.findViewById(R.id.selectAllBtn).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(gallery).clickMenuItem(R.id.home_menu_import);
		// Gallery's result code and intent are handed to Home by hand, as the framework would do
		// on return.
		shadowOf(home).receiveResult(toGallery.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		return home;
	}

	/** Home's cell for the upload. */
	static View cell(File f) {
		// getChildAt counts only visible children, so the grid position is offset by the first
		// visible one. For example, position 5 with 3 first visible returns child 2.
		return Home.gridView.getChildAt(entry(f).position - Home.gridView.getFirstVisiblePosition());
	}

	@Test
	public void importFromTheDeviceUploadsTheChosenVideos() throws Exception {
		logIn(register("imp"));
		File clip = video(300000);
		// A row of 1073741824 bytes (1 GiB) at a path with no file is listed beside the clip, yet
		// only the clip becomes an upload.
		rows.add(new Object[] {"/sdcard/DCIM/long.mp4", "1073741824"});
		Home home = importAll();
		assertEquals(1, Globals.home_uploadCache.size());
		assertUploaded(clip);
		shadowOf(home).clickMenuItem(R.id.home_menu_import);
		// A second import, answered with the positive button, goes to importing from the cloud
		// instead.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(ImportFromCloud.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void readyUploadsGoUpOneAfterTheOtherInChunksShowingProgressAndThenShowAsProcessedInMy() throws Exception {
		logIn(register("bgr"));
		// Two videos of 4194304 bytes each (4 << 20). The first one sent is whichever one
		// presentfiletoupload names.
		File one = video(4 << 20), other = video(4 << 20);
		Home home = importAll();
		assertEquals(2, Globals.UploadQueue.size());
		startUploads();
		final File first = entry(one).filepath.equals(Globals.presentfiletoupload) ? one : other;
		// The server is frozen once the first file's last_upload passes 0. Its cell must then show
		// a progress level strictly inside 0 to 10000, the drawable level range, and the uploading
		// status.
		holdServerWhen(() -> entry(first).last_upload > 0, () -> {
			shadowOf(Looper.getMainLooper()).idle();
			int level = cell(first).findViewById(R.id.grid_uploadlayout2).getBackground().getLevel();
			assertTrue(String.valueOf(level), level > 0 && level < 10000);
			assertEquals(home.getString(R.string.upload_uploading), ((TextView) cell(first).findViewById(R.id.grid_item_status)).getText().toString());
		});
		assertUploaded(first);
		// Finishing one upload starts NextUpload rather than the next UploadService, and running
		// it moves the queue on to the other file.
		Intent next = shadowOf(home.getApplication()).getNextStartedService();
		assertEquals(NextUpload.class.getName(), next.getComponent().getClassName());
		Robolectric.buildService(NextUpload.class, next).create().startCommand(0, 1);
		assertUploaded(first == one ? other : one);
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1); // its alarm goes off
		final String hash = entry(first).hash;
		// Once the refresh brings the first file's hash into the My list, its temp-cache entry
		// must read processed.
		waitFor(() -> Globals.home_viwindows_my.contains(hash));
		assertEquals(home.getString(R.string.upload_processed), Globals.home_uploadCache_temp.get(entry(first).filepath).status);
	}

	static Intent shared() {
		// The stream URI ends in id 1, which VideoStore gives to the newest row.
		return new Intent(Intent.ACTION_SEND).setType("video/mp4")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/1"));
	}

	@Test
	public void aVideoSharedFromAnotherAppIsUploaded() throws Exception {
		logIn(register("shr"));
		File clip = video(200000);
		File spaced = new File(clip.getParent(), "my " + clip.getName()); // a name with a space
		assertTrue(clip.renameTo(spaced));
		// The store row is updated to the renamed path, so the share resolves to the file whose
		// name has a space.
		rows.set(0, new Object[] {spaced.getPath(), "200000"});
		clip = spaced;
		open(Home.class, shared(), null);
		assertUploaded(clip);
	}

	@Test
	public void aVideoSharedWhileNobodyIsLoggedInClosesTheScreensAndOpensTheLoginWhichThenLogsIn() throws Exception {
		String name = register("shl");
		// Clearing the credentials and DoLogout.context makes the shared video arrive with nobody
		// logged in.
		Globals.user_username = "";
		Globals.user_password = "";
		Globals.user_logged_in = false;
		DoLogout.context = null; // a new process, where DoLogout never ran
		video(1000);
		// Tools is already open, to show that the share closes screens that are open.
		Tools tools = open(Tools.class, null, null);
		Home home = open(Home.class, shared(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tools.isFinishing());
		final List<String> opened = new ArrayList<String>();
		final Intent[] logout = new Intent[1];
		waitFor(() -> { // Home's video lists are refused and it logs out
			// Drains every activity Home starts, recording their short names, until DoLogout
			// appears.
			for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; opened.add(i.getComponent().getShortClassName()))
				if (i.getComponent().getClassName().equals(DoLogout.class.getName())) logout[0] = i;
			return logout[0] != null;
		});
		assertTrue(opened.toString(), opened.contains(".DoLogin"));
		// DoLogout runs with Home's intent and must start DoLogin. Logging in there as the
		// registered user ends at Intro.
		started(open(DoLogout.class, logout[0], null), DoLogin.class);
		assertEquals(Intro.class.getName(), AccountJobsTest.logInOnScreen(name).getComponent().getClassName());
	}

	@Test
	public void aVideoRecordedWithTheCameraIsUploadedWithTheLocation() throws Exception {
		logIn(register("cam"));
		Home home = open(Home.class, null, null);
		shadowOf(home).clickMenuItem(R.id.home_menu_camera);
		// Without the camera feature, the menu item only shows a toast.
		assertEquals(home.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());

		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		LocationManager lm = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		// With both location providers off, the camera item asks first, and the negative choice
		// records without location.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(home).clickMenuItem(R.id.home_menu_camera);
		press(AlertDialog.BUTTON_NEGATIVE); // record without location
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(home).getNextStartedActivityForResult().intent.getAction());

		// With the network provider on and a last known fix, the positive choice opens location
		// settings for result. Returning cancelled still opens the camera.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(41.3851);
		here.setLongitude(2.1734);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		shadowOf(home).clickMenuItem(R.id.home_menu_camera);
		press(AlertDialog.BUTTON_POSITIVE); // to the location settings, and back
		ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		shadowOf(home).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
		// Two recordings appear while the camera runs. The later one, of 250000 bytes, is the
		// newest and is the one taken.
		video(150000);
		File clip = video(250000);
		shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// Coordinates are kept as degrees times 3600 times 1000. For 41.3851 that is about
		// 148986360 once the long cast truncates. The server reports them as "lat,lon".
		long lat = (long) (41.3851 * 3600 * 1000), lon = (long) (2.1734 * 3600 * 1000);
		assertEquals(lat, entry(clip).latitude);
		assertUploaded(clip);
		String where = null;
		for (viwindow v : HTTPCalls.getVideos("").mylist) if (v.read_hash().equals(entry(clip).hash)) where = v.location;
		assertEquals(lat + "," + lon, where);
	}

	/** The device's wifi goes up or down, which it tells the apps that listen. */
	static void wifi(boolean up) {
		Context app = RuntimeEnvironment.getApplication();
		// Sets the wifi state on the connectivity shadow, broadcasts the change, and idles so the
		// app's receivers run before the method returns.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anUploadWaitsForTheNetworkTheSettingAllowsAndStartsWhenItComesUp() throws Exception {
		logIn(register("net"));
		ManageSettings settings = open(ManageSettings.class, null, null);
		((ViewGroup) settings.findViewById(R.id.settings_data)).getChildAt(0).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().setItemChecked(0, true);
		press(AlertDialog.BUTTON_POSITIVE);
		try {
			wifi(false);
			assertTrue(Globals.mobile);
			File clip = video(100000);
			open(Home.class, shared(), null);
			// With wifi down, the shared clip stays ready and no service is started.
			assertEquals(settings.getString(R.string.upload_ready), entry(clip).status);
			assertNull(shadowOf(settings.getApplication()).getNextStartedService());
			wifi(true);
			assertTrue(Globals.wifi);
			assertUploaded(clip);
		} finally {
			// Restores the setting to BOTH so later tests upload on any network.
			Globals.upload_with = Globals.BOTH;
		}
	}

	@Test
	public void theCellPausesResumesAndClearsAnUploadWhichKeepsItsHashWhenAnotherRanMeanwhile() throws Exception {
		logIn(register("pau"));
		// 3145728 bytes (3 << 20). The cell's upload button is pressed while a chunk is held in
		// flight.
		final File clip = video(3 << 20);
		Home home = importAll();
		startUploads();
		holdServerWhen(UploadJobsTest::sendingChunk, () -> cell(clip).findViewById(R.id.grid_uploadbutton).performClick());
		final String paused = home.getString(R.string.upload_pause);
		waitFor(() -> paused.equals(entry(clip).status) && !Globals.activity_upload_ok);
		// Paused mid-file: last_upload is past 0 but short of the file's length, and the queue is
		// empty.
		assertTrue(entry(clip).last_upload > 0 && entry(clip).last_upload < clip.length());
		assertTrue(Globals.UploadQueue.isEmpty());
		File other = video(200000); // shared to the app and uploaded meanwhile
		open(Home.class, shared(), null);
		assertUploaded(other);
		// The other upload's finish queued NextUpload, which runs now. The button then resumes the
		// paused clip, and assertUploaded fetches it by the hash its entry still holds.
		Robolectric.buildService(NextUpload.class, shadowOf(home.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		cell(clip).findViewById(R.id.grid_uploadbutton).performClick();
		assertUploaded(clip);
		int cells = Home.gridView.getAdapter().getCount();
		// Clearing removes the entry from both caches and one cell from the grid.
		cell(clip).findViewById(R.id.grid_clearbutton).performClick();
		assertNull(entry(clip));
		assertEquals(cells - 1, Home.gridView.getAdapter().getCount());
	}

	@Test
	public void aFullCloudStopsTheQueueAndTheNotificationLeadsToTheClouds() throws Exception {
		logIn(register("ful"));
		File clip = video(300000);
		// A 200000-byte quota, below the 300000-byte clip, is expected to end the upload with the
		// cloud full.
		server.quotaBytes = 200000;
		try {
			Home home = importAll();
			runUploads(() -> Globals.CloudFull && !Globals.activity_upload_ok);
			// The clip stays ready, the notification posted under that tag and id reports the full
			// cloud and opens ViewClouds, and no further service is started.
			assertEquals(home.getString(R.string.upload_ready), entry(clip).status);
			Notification shown = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("direct_tag", 12345);
			assertEquals(home.getString(R.string.asyncupload_cloudfull), shadowOf(shown).getContentTitle());
			assertEquals(ViewClouds.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
			assertNull(shadowOf(home.getApplication()).getNextStartedService());
		} finally {
			// Restores the 1073741824-byte quota (1L << 30) and the flag, so later tests can
			// upload.
			server.quotaBytes = 1L << 30;
			Globals.CloudFull = false;
		}
	}

	@Test
	public void anUploadResumesFromTheServersSizeAfterA416() throws Exception {
		logIn(register("rsm"));
		File clip = video(300000);
		// What this device kept of an upload whose last chunk never reached the server
		upload left = new upload(URLEncoder.encode(clip.getPath()), RuntimeEnvironment.getApplication().getString(R.string.upload_ready), "", 0L, 0L);
		// The kept offset of 200000 is ahead of what the server holds. A byte-exact copy
		// afterwards shows the upload went on from the server's size rather than from this offset.
		left.last_upload = 200000L;
		Globals.home_uploadCache.put(left.filepath, left);
		// Reporting wifi as up is what starts the kept upload.
		wifi(true);
		assertUploaded(clip);
	}

	@Test
	public void anUploadWhoseSessionCannotBeRenewedWhenItSetsTheLocationEnds() throws Exception {
		logIn(register("loc"));
		File clip = video(300000);
		final String ready = RuntimeEnvironment.getApplication().getString(R.string.upload_ready);
		// A ready entry is put straight into the cache, so the upload starts without Home.
		Globals.home_uploadCache.put(URLEncoder.encode(clip.getPath()), new upload(URLEncoder.encode(clip.getPath()), ready, "", 0L, 0L));
		wifi(true); // the upload alone talks to the server
		startUploads();
		// When a request is inside set_video, the password is made wrong and the server's sessions
		// map is emptied by reflection, so the session cannot be renewed.
		holdServerWhen(() -> {
			for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false))
				for (StackTraceElement e : t.getStackTrace()) if (e.getMethodName().equals("set_video")) return true;
			return false;
		}, () -> {
			Globals.user_password = "wrong";
			((Map<?, ?>) ReflectionHelpers.getField(server, "sessions")).clear();
		});
		// The upload then ends: upload activity stops and the entry is back to ready.
		waitFor(() -> !Globals.activity_upload_ok && ready.equals(entry(clip).status));
	}

	@Test
	public void aVideoGoneFromTheDeviceBeforeItsUploadIsNotShownAsUploaded() throws Exception {
		logIn(register("gon"));
		File clip = video(100000);
		open(Home.class, shared(), null);
		assertTrue(clip.delete());
		// The file is deleted after sharing. upload_task is cleared so the wait only sees a task
		// started after this point.
		Globals.upload_task = null;
		runUploads(() -> Globals.upload_task != null && Globals.upload_task.getStatus() == AsyncTask.Status.FINISHED);
		// A finished task must leave the entry ready, not uploaded.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.upload_ready), entry(clip).status);
	}

	@Test
	public void theServiceDestroyedWhileItsUploadRunsEndsItsThreadAndTheUploadGoesOnMarkedRunning() throws Exception {
		logIn(register("dst"));
		final File clip = video(3 << 20);
		open(Home.class, shared(), null);
		final ServiceController<UploadService> service = Robolectric.buildService(UploadService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		// The service is built by hand so that its worker thread, reached through the
		// mServiceLooper field, can be watched.
		Thread worker = ((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).getThread();
		// Destroying the service while a chunk is held mid-send must leave the entry marked as
		// uploading.
		holdServerWhen(UploadJobsTest::sendingChunk, () -> {
			service.destroy(); // as Android does once onHandleIntent has returned
			assertTrue(entry(clip).uploading);
		});
		// The worker thread must end, yet the upload still completes.
		waitFor(() -> !worker.isAlive());
		assertUploaded(clip);
	}
}
