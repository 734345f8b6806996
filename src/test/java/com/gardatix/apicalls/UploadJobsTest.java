package com.gardatix.apicalls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UploadJobsTest extends BackendTest {
	/** The device's videos, newest first: path and size. */
	static final List<Object[]> rows = new ArrayList<Object[]>();

	/** The device's video store. */
	public static class VideoStore extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {"_data", "_id", "_size"});
			for (Object[] row : rows) c.addRow(new Object[] {row[0], c.getCount() + 1, row[1]});
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void freshDevice() {
		rows.clear();
		Robolectric.setupContentProvider(VideoStore.class, "media");
		Globals.home_uploadCache = new HashMap<String, upload>();
		Globals.UploadQueue.clear();
		Globals.CloudFull = false;
	}

	/** A new video of the size on the device, the newest one. */
	static File video(int size) throws Exception {
		File f = new File(Files.createTempDirectory("dcim").toFile(), uniqueName("clip") + ".mp4");
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		Files.write(f.toPath(), data);
		rows.add(0, new Object[] {f.getPath(), String.valueOf(size)});
		return f;
	}

	static upload entry(File f) {
		return Globals.home_uploadCache.get(URLEncoder.encode(f.getPath()));
	}

	/** Runs each UploadService the app starts, as the device would, until the condition holds. */
	static void runUploads(Callable<Boolean> until) throws Exception {
		waitFor(() -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (i != null && i.getComponent().getClassName().equals(UploadService.class.getName()))
				Robolectric.buildService(UploadService.class, i).create().startCommand(0, 1);
			return until.call();
		});
	}

	/** Runs the uploads until the file is uploaded; the server's copy, fetched by the app's get_url, is the file. */
	static void assertUploaded(File f) throws Exception {
		final String done = RuntimeEnvironment.getApplication().getString(R.string.upload_uploaded);
		runUploads(() -> done.equals(entry(f).status));
		String url = HTTPCalls.get_video_url(entry(f).hash, "video", "mp4", null).response;
		assertArrayEquals(Files.readAllBytes(f.toPath()), new URL(url).openStream().readAllBytes());
	}

	/** Presses the button of the dialog shown last. */
	static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void importFromTheDeviceUploadsTheChosenVideos() throws Exception {
		logIn(register("imp"));
		File clip = video(300000);
		rows.add(new Object[] {"/sdcard/DCIM/long.mp4", "1073741824"});
		Home home = AccountJobsTest.open(Home.class);
		shadowOf(home).clickMenuItem(R.id.home_menu_import);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(ImportFromCloud.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		shadowOf(home).clickMenuItem(R.id.home_menu_import);
		press(AlertDialog.BUTTON_NEGATIVE);
		ShadowActivity.IntentForResult toGallery = shadowOf(home).getNextStartedActivityForResult();
		Gallery gallery = AccountJobsTest.open(Gallery.class, toGallery.intent, home);
		final GridView grid = (GridView) gallery.findViewById(R.id.PhoneImageGrid);
		waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 1);
		shadowOf(gallery).clickMenuItem(R.id.home_menu_import);
		assertEquals(gallery.getString(R.string.gallery_selectone), ShadowToast.getTextOfLatestToast());
		gallery.findViewById(R.id.selectAllBtn).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(gallery).clickMenuItem(R.id.home_menu_import);
		assertEquals(gallery.getString(R.string.upload_ready), entry(clip).status);
		assertEquals(1, Globals.home_uploadCache.size());
		shadowOf(home).receiveResult(toGallery.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		assertUploaded(clip);
	}

	static Intent shared() {
		return new Intent(Intent.ACTION_SEND).setType("video/mp4")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/1"));
	}

	@Test
	public void aVideoSharedFromAnotherAppIsUploaded() throws Exception {
		logIn(register("shr"));
		File clip = video(200000);
		AccountJobsTest.open(Home.class, shared(), null);
		assertUploaded(clip);
	}

	@Test
	public void aVideoSharedWhileNobodyIsLoggedInClosesTheScreensAndOpensTheLogin() throws Exception {
		Globals.user_username = "";
		Globals.user_password = "";
		Globals.user_logged_in = false;
		DoLogout.context = null; // a new process, where DoLogout never ran
		video(1000);
		Tools tools = AccountJobsTest.open(Tools.class);
		Home home = AccountJobsTest.open(Home.class, shared(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tools.isFinishing());
		List<String> opened = new ArrayList<String>();
		for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) opened.add(i.getComponent().getShortClassName());
		assertTrue(opened.toString(), opened.contains(".DoLogin"));
	}
}
