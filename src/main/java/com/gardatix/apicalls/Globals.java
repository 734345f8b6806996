/*
 * Holds in static fields the state that every screen, background task and service reads and
 * writes: build flags, server settings, the logged-in user, cached videos, the upload queue and
 * screen refresh flags. onCreate runs once per process before any screen, and most object fields
 * stay null until it has run. It restores the saved prefs, then builds the shared HTTP client,
 * database, executors, disk caches and placeholder bitmaps, and finally runs MyInternetReceiver
 * once. The static helpers work on this state: they apply the font to a view tree, schedule the
 * periodic UpdateService, delete downloaded videos, order the uploads and start UploadService for
 * the head of UploadQueue.
 */
package com.gardatix.apicalls;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The application: state shared by every screen, task and service, and the start-up that fills it.
 */
public class Globals extends Application {

	// Build flags
	public static Boolean isTV = Boolean.FALSE;
	public static Boolean isMagicbox = Boolean.FALSE;
	public static Boolean tablet = Boolean.FALSE;
	public static boolean isVF = false;
	public static boolean isTesting = false;
	public static boolean finish = false;

	// Server; the defaults point at the server replacement (stubs/server) on this machine
	public static String domain = "localhost";
	public static String server_port = "8443";
	/**
	 * The app's API version. When the server reports a newer major version, a login answers with
	 * HTTPResponseUpdateAPI in place of an HTTP status code, as the upgrade test checks.
	 */
	public static final int MajorAPIVersion = 1;
	public static final int MinorAPIVersion = 0;
	public static final int HTTPResponseUpdateAPI = -3;

	// Analytics keys: placeholders, the real keys are not known
	public static final String BUGSENSE_API = "bugsense-key";
	public static final String BUGSENSE_API_TEST = "bugsense-test-key";
	public static final String FLURRY_API = "flurry-key";
	public static final String FLURRY_API_TEST = "flurry-test-key";
	public static final String MIXPANEL_API = "mixpanel-token";
	public static final String MIXPANEL_API_TEST = "mixpanel-test-token";

	// Settings values
	public static final int SMALL_COLUMN = 1;
	public static final int MEDIUM_COLUMN = 2;
	/**
	 * Values of upload_with. start_upload needs wifi for WIFI, mobile for MOBILENETWORK, and
	 * either of them for BOTH.
	 */
	public static final int WIFI = 1;
	public static final int MOBILENETWORK = 2;
	public static final int BOTH = 3;
	public static final int minPasswordLength = 6;

	// Sizes
	public static final int IO_BUFFER_SIZE = 8 * 1024;
	public static final int IO_BIG_BUFFER_SIZE = 64 * 1024;
	/**
	 * Byte limits for the two disk caches built in onCreate: 20 MiB for images and 100 MiB for
	 * videos. IMAGECOMPRESSION is the JPEG quality used for the image cache.
	 */
	public static final int IO_CACHE_SIZE = 20 * 1024 * 1024;
	public static final int BIG_IO_CACHE_SIZE = 100 * 1024 * 1024;
	public static final int IMAGECOMPRESSION = 80;
	public static final int SCALE_THUMBNAIL = 100;
	public static final int SCALE_USER_THUMBNAIL = 40;
	public static final int SCALE_BIG_VIWINDOW_THUMBNAIL = 300;
	public static final int SCALE_VIBIT_THUMBNAIL = 60;

	// Objects made at start-up
	public static Context context;
	public static DefaultHttpClient httpclient;
	public static MyDatabaseHandler db;
	public static Executor normalexecutor, imagesexecutor;
	public static GestureDetector detector;
	public static Bitmap mPlaceHolderBitmap, mPlaceHolderBitmapUser;
	public static String VIDEOSTORAGEURL;
	public static AlarmManager alarmManager;
	public static PendingIntent pendingIntent;
	public static Intent UpdateService;
	public static MixpanelAPI mMixpanel;
	public static DiskLruImageCache Image_SlowCache;
	public static DiskLruVideoCache Video_SlowCache;
	static Typeface font;

	// The user
	public static String user_hash = "", user_username = "", user_password = "", user_fullname = "", user_email = "",
			user_invites = "", user_defaultcloudaccount = "", user_defaultsharingaccount = "";
	public static boolean user_logged_in = false;
	public static List<String> user_friends = new ArrayList<String>();
	public static List<String> user_friendinvites = new ArrayList<String>();
	public static List<String> user_friendrequests = new ArrayList<String>();
	public static List<String> user_contactemails = new ArrayList<String>();
	public static HashMap<String, String> user_contactnames = new HashMap<String, String>();
	public static HashMap<String, group> user_groups = new HashMap<String, group>();
	public static HashMap<String, Collection<String>> user_seenrequests = new HashMap<String, Collection<String>>();
	/**
	 * Null when declared. restore_prefs may fill it, and onCreate otherwise gives it an empty
	 * list, so it is non-null once the application has started.
	 */
	public static Collection<String> user_hasseen;
	public static HashMap<String, Integer> user_seenintro = new HashMap<String, Integer>();
	public static int intro_seen = 0;
	public static cloudaccount user_vilynxstatus = new cloudaccount("", "", "", "", false, "", "", "");
	public static cloudaccount user_dropboxstatus = new cloudaccount("", "", "", "", false, "", "", "");
	public static cloudaccount user_boxstatus = new cloudaccount("", "", "", "", false, "", "", "");
	public static cloudaccount user_facebookstatus = new cloudaccount("", "", "", "", false, "", "", "");
	public static cloudaccount user_youtubestatus = new cloudaccount("", "", "", "", false, "", "", "");
	public static cloudaccount user_googledrivestatus = new cloudaccount("", "", "", "", false, "", "", "");
	public static cloudaccount user_twitterstatus = new cloudaccount("", "", "", "", false, "", "", "");
	public static cloudaccount user_skydrivestatus = new cloudaccount("", "", "", "", false, "", "", "");
	public static cloudaccount user_pogoplugstatus = new cloudaccount("", "", "", "", false, "", "", "");

	// Videos
	public static List<String> home_viwindows_my = new ArrayList<String>();
	public static List<String> home_viwindows_friends = new ArrayList<String>();
	public static List<String> home_viwindows_gardatix = new ArrayList<String>();
	public static List<String> home_viwindows_my_temp = new ArrayList<String>();
	public static List<viwindow_hash_date> home_viwindows_friends_temp = new ArrayList<viwindow_hash_date>();
	public static List<viwindow_hash_date> home_viwindows_gardatix_temp = new ArrayList<viwindow_hash_date>();
	public static HashMap<String, viwindow> home_viwindowCache = new HashMap<String, viwindow>();
	public static HashMap<String, user> home_userCache = new HashMap<String, user>();
	public static HashMap<String, upload> home_uploadCache = new HashMap<String, upload>();
	/**
	 * Merged with home_uploadCache by read_files, where an entry in home_uploadCache wins over one
	 * here with the same key.
	 */
	public static HashMap<String, upload> home_uploadCache_temp = new HashMap<String, upload>();
	public static HashMap<String, HashMap<String, upload>> home_alluploadcache = new HashMap<String, HashMap<String, upload>>();
	public static List<String> VideoDownloadsList = new ArrayList<String>();
	public static String CurrentVideos = "";
	public static long lastUpdated = 0;
	public static boolean force_upgrade = false, newdb = false, force_api_upgrade = false;

	// Uploads
	public static LinkedList<String> UploadQueue = new LinkedList<String>();
	public static String presentfiletoupload;
	public static Intent file_upload;
	public static AsyncTask<Void, String, Void> upload_task;
	public static HttpUriRequest request;
	/**
	 * wifi and mobile are the connection states that start_upload checks against upload_with.
	 * While CloudFull is set, no new upload starts.
	 */
	public static boolean CloudFull = false, alreadyuploaded = false, wifi = false, mobile = false;
	public static boolean activity_upload_ok = true;
	public static long activity_last_uploaded = 0;
	public static int chunk_index = 3;
	public static int upload_with = BOTH;

	// Screens
	public static boolean isVisible = false, should_update_grid = false, should_update_localicons = false,
			should_update_navbar = false, showingUpdateButton = false, transfervideos_showdialog = false;
	public static boolean show_gardatix = true;
	public static int column_width = 0;
	public static int VideoPlayingCounter = 0;
	public static String transfervideos_dialogfrom = "", transfervideos_dialogto = "";

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// The masked size is compared as a number, so a large or extra-large screen gives true and
		// a normal or small one gives false.
		tablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
		// Prefs are restored before anything below runs, so the user fields, counters and upload
		// entries they hold are set first.
		MainActivity.restore_prefs(context);
		if (user_hasseen == null) user_hasseen = new ArrayList<String>();

		HttpParams params = new BasicHttpParams();
		// A connection attempt gives up after 20 s, and a read that stalls gives up after 30 s.
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The thread-safe manager lets the executors, tasks and services share this one client.
		// They also share its cookie store, which carries the login session.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
		httpclient = new DefaultHttpClient(manager, params);

		db = new MyDatabaseHandler(context);
		// Fills the in-memory cache from the database, keyed by each viwindow's hash. A later row
		// with the same hash replaces an earlier one.
		for (viwindow viwin : db.getAllViwindows("")) home_viwindowCache.put(viwin.read_hash(), viwin);

		// Two separate executors, so image work and other background work queue independently.
		normalexecutor = new MyPriorityExecutor();
		imagesexecutor = new MyPriorityExecutor();
		// Uses the app's external files folder only when external storage is mounted and the
		// folder is available; otherwise it falls back to internal storage.
		File storage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir();
		// The path ends in "/" so callers can append a file name directly. mkdirs has no effect
		// when the folder already exists.
		VIDEOSTORAGEURL = new File(storage, "videos").getPath() + "/";
		new File(VIDEOSTORAGEURL).mkdirs();
		Image_SlowCache = new DiskLruImageCache(context, "viwindow", IO_CACHE_SIZE, Bitmap.CompressFormat.JPEG, IMAGECOMPRESSION);
		Video_SlowCache = new DiskLruVideoCache(context, "video", BIG_IO_CACHE_SIZE);
		mPlaceHolderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_viwindow);
		mPlaceHolderBitmapUser = BitmapFactory.decodeResource(getResources(), R.drawable.profile_picture);
		detector = new GestureDetector(context, new TapDetector());
		UpdateService = new Intent(context, UpdateService.class);
		font = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		// Calls the receiver directly with an empty Intent, so its work runs at start-up without
		// waiting for a connectivity broadcast.
		new MyInternetReceiver().onReceive(context, new Intent());
	}

	/** Sets the app's font on every TextView (buttons and edit boxes included) below the view. */
	public static void setFontForAllTextViewsInHierarchy(ViewGroup parent) {
		if (parent == null) return;
		// Depth-first. ViewGroups are only descended into, and every TextView subclass (Button,
		// EditText) gets the font that onCreate created.
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child instanceof ViewGroup) setFontForAllTextViewsInHierarchy((ViewGroup) child);
			else if (child instanceof TextView) ((TextView) child).setTypeface(font);
		}
	}

	/** Schedules UpdateService, which refreshes the videos and the profile, soon and then every 5 minutes. */
	public static void startAlarm() {
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The same service Intent and request code 0 give a matching PendingIntent on each call.
		// Calling startAlarm again therefore replaces the alarm instead of adding a second one.
		pendingIntent = PendingIntent.getService(context, 0, UpdateService, 0);
		// ELAPSED_REALTIME does not wake a sleeping device. The first run comes 10 000 ms from
		// now, then every 300 000 ms.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10000,
				5 * 60 * 1000, pendingIntent);
	}

	/** Deletes the downloaded videos in the folder; the folder stays for later downloads. */
	public static void DeleteFiles(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null when the folder is missing or is not a directory.
		if (files == null) return;
		for (File file : files) {
			// Only plain .mp4 files directly in the folder are deleted. Subfolders and other files
			// stay.
			if (file.isFile() && file.getName().endsWith(".mp4")) file.delete();
		}
	}

	/** The uploads shown in the My tab, oldest first. */
	public static List<String> read_files() {
		// The temp entries are copied first and the main cache is written over them, so the main
		// entry wins on a shared key.
		final HashMap<String, upload> all = new HashMap<String, upload>(home_uploadCache_temp);
		all.putAll(home_uploadCache);
		List<String> keys = new ArrayList<String>(all.keySet());
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				// Ascending by time_added. For example, uploads added at 30 and 10 come out as 10
				// then 30.
				return Long.valueOf(all.get(a).time_added).compareTo(Long.valueOf(all.get(b).time_added));
			}
		});
		return keys;
	}

	/**
	 * Queues every upload that is ready, then starts UploadService for the first one when the
	 * user is logged in, no upload runs, the cloud has room and the network allowed by the
	 * setting is up.
	 */
	public static void start_upload(Context ctx) {
		String ready = ctx.getString(R.string.upload_ready);
		String uploading = ctx.getString(R.string.upload_uploading);
		boolean running = false;
		for (String key : new ArrayList<String>(home_uploadCache.keySet())) {
			upload up = home_uploadCache.get(key);
			// Status is compared with the localized resource strings, so stored statuses must use
			// the same text. The contains check keeps a key from being queued twice across calls.
			if (up.status.equals(ready) && !UploadQueue.contains(key)) UploadQueue.add(key);
			if (up.status.equals(uploading)) running = true;
		}
		// For example, upload_with = WIFI with wifi false and mobile true gives false, and no
		// upload starts.
		boolean network = (upload_with == WIFI && wifi) || (upload_with == MOBILENETWORK && mobile)
				|| (upload_with == BOTH && (wifi || mobile));
		// The loop above still queues ready uploads even when one of these conditions returns
		// early, so they wait for a later call.
		if (running || CloudFull || !user_logged_in || !network || UploadQueue.isEmpty()) return;
		// The head stays in the queue, so a call made while no upload is marked uploading starts
		// the same key again.
		presentfiletoupload = UploadQueue.getFirst();
		file_upload = new Intent(ctx, UploadService.class);
		file_upload.putExtra("file_path", presentfiletoupload);
		// Tells UploadService how far this upload got before, so it can continue from there.
		file_upload.putExtra("last_uploaded", home_uploadCache.get(presentfiletoupload).last_upload.longValue());
		ctx.startService(file_upload);
	}
}
