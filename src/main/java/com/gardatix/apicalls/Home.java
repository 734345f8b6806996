/*
 * Shows a tabbed grid of videos drawn from three lists keyed "my", "friends" and "gardatix". Tab
 * picks, buttons, upload broadcasts and camera or gallery results all end in update_videos_async,
 * which builds videohashes from the Globals lists plus pending uploads and installs a new
 * ImageAdapter. When the public list is empty or Globals.force_upgrade is set, that task starts
 * DownloadVideosSync. DownloadVideosSync fetches every item, sorts each through classify_viwindow
 * into temp lists, publishes them, and reloads the current tab. State is shared through static
 * fields and Globals; readWriteLock guards edits to videohashes. On TV and box builds, a dialog
 * menu and key-driven focus helpers stand in for touch.
 */
package com.gardatix.apicalls;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements the action bar tab listener so the three tabs call onTabSelected, which starts the
 * load for the matching list.
 */
public class Home extends BaseActivity implements ActionBar.TabListener {

	public static final int blue_gardatix = Color.rgb(69, 114, 160);
	public static final int white = Color.rgb(255, 255, 255);

	/** User cache**/
	static HashMap<String,user> home_userCache = new HashMap<String,user>();

	Handler handler;

	RelativeLayout loading_grid;
	static Button update_videos_button;
	Button notification;
	static TextView lastupdated;
	static Calendar c;

	static ActionBar actionbar;
	static Boolean onlongpress = false;

	/**
	 * One static lock shared by every update_videos_async run; its write lock is held while
	 * videohashes is cleared, merged with pending uploads, or deduplicated, and while the "my"
	 * list is copied.
	 */
	@SuppressLint("NewApi")
	static ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	LinearLayout novideos_my, novideos_friends, home_novideos_camera;
	public static GridView gridView;
	/**
	 * Plain instance lists, so they start empty for each new Home.
	 */
	List<String> authorhashes = new ArrayList<String>(); 
	/**
	 * Backing list for the grid: update_videos_async rebuilds it and hands it to each new
	 * ImageAdapter, so its order is the grid order.
	 */
	List<String> videohashes = new ArrayList<String>(); 
	List<String> videohashes_askedtodownload = new ArrayList<String>(); 
	/**
	 * Author hashes already sent to GetAuthorInfo by this instance; nothing in this class removes
	 * entries, so each author is requested at most once per Home.
	 */
	List<String> authorhashes_askedtodownload = new ArrayList<String>(); 
	/**
	 * Static reference to the latest Home; the static helpers put_lastUpdated, change_columnwidth,
	 * recreate_gridview and myOnClickGoPlay read it.
	 */
	public static Context context;
	static ImageAdapter myadapter;
	public static MotionEvent last_event;
	static int i = 0;
	/**
	 * True from onCreate until the first onResume, so the first onResume skips the alarm start;
	 * update_videos_async starts the alarm on that path instead.
	 */
	static boolean justcreated=false;
	static ActionBar.Tab MyTab, FriendsTab, GardatixTab;
	LinearLayout scrolllayout, menu_layout;
	public static Intent file_upload;
	/**
	 * Last DownloadVideosSync started. A new one is made only when none exists, or when the last
	 * one is not running and did not succeed.
	 */
	DownloadVideosSync dtask;
	static Menu mymenu;
	public static IntentFilter intentFilter; 
	/**
	 * Static, so one receiver is created and kept across Home instances; onStart registers it and
	 * onStop unregisters it.
	 */
	static VideoToCloudUpdateReceiver dataUpdateReceiver;
	/**
	 * Main-thread handler that drives the updateLastUpdated loop while the screen is started.
	 */
	private Handler mHandler = new Handler();
	FrameLayout framelayout;
	/**
	 * Source list for the current tab, set in doInBackground. For "my" it is a fresh merged copy;
	 * for the other two it is the live Globals list itself.
	 */
	List<String> myvideos;
	static ViewGroup vg;
	/**
	 * TV menu dialog, built in each onCreate on TV or box builds and toggled by the menu key in
	 * onKeyUp; it stays null on other builds.
	 */
	static AlertDialog tvdialog;
	static int numclicks=0;
	static int numclicks2=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null or empty username or password counts as logged out. A logout broadcast goes out
		// and DoLogin opens with the task cleared.
		if (Globals.user_username==null ||  Globals.user_username.equals("") ||  Globals.user_password==null ||  Globals.user_password.equals("")) {
			Log.d("mylogs", "User logged out!");
			Intent currentaction = new Intent();
			currentaction.setAction("com.package.ACTION_LOGOUT");
			sendBroadcast(currentaction);
			Intent i = new Intent(this, DoLogin.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
		} 
		if (Globals.isTV || Globals.isMagicbox) {
			setContentView(R.layout.home_layout_tv);
			// Item order matters: the switch below maps indexes 0 to 4 to import, tools and the
			// three tabs.
			String menutv[] = {getString(R.string.menu_import), getString(R.string.menu_tools), getString(R.string.menu_myvideos), getString(R.string.menu_friendsvideos), getString(R.string.menu_vilynxvideos)};
			AlertDialog.Builder tvdialogbuilder= new AlertDialog.Builder(this);
			tvdialogbuilder.setItems(menutv, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Menu_ImportVideos(null);
						break;
					case 1:
						Menu_Tools(null);
						break;
					case 2:
						MyTab.select();
						break;
					case 3:
						FriendsTab.select();
						break;
					case 4:
						GardatixTab.select();
						break;
					default:
						break;
					}
				}
			});
			tvdialog= tvdialogbuilder.create(); 
		} else {
			setContentView(R.layout.home_layout);
		}
		// Globals.finish lets other screens ask Home to close as soon as it is created.
		if (Globals.finish) finish();
		Log.d("mylogs", "Home on create");
		
		
		Globals.setFontForAllTextViewsInHierarchy((ViewGroup)findViewById(R.id.parent));
		gridView = (GridView) findViewById(R.id.home_gridview);
		update_videos_button = (Button) findViewById(R.id.home_updatevideos);
		lastupdated = (TextView) findViewById(R.id.home_lastupdated);
		notification = (Button) findViewById(R.id.home_notification);
		loading_grid = (RelativeLayout) findViewById(R.id.home_loadinggridview);
		// The adapter starts on the empty videohashes list. Adding the first tab below makes the
		// action bar select it, which calls onTabSelected and fills the grid.
		myadapter = new ImageAdapter(this, videohashes, null);
		gridView.setAdapter(myadapter);
		gridView.setOnScrollListener(new MyOnScrollListener(myadapter));
		novideos_my = (LinearLayout) findViewById(R.id.home_novideos_my);
		novideos_friends = (LinearLayout) findViewById(R.id.home_novideos_friends);
		framelayout = (FrameLayout) findViewById(R.id.framelayout);
		home_novideos_camera = (LinearLayout) findViewById(R.id.home_novideos_camera);
		context = this;

		justcreated = true;

		// Upload status updates
		if (dataUpdateReceiver == null) dataUpdateReceiver = new VideoToCloudUpdateReceiver();
		// Only broadcasts with the action "RefreshData" reach the upload receiver.
		intentFilter = new IntentFilter("RefreshData");

		actionbar = getSupportActionBar();
		actionbar.setNavigationMode(com.actionbarsherlock.app.ActionBar.NAVIGATION_MODE_TABS);
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setDisplayShowTitleEnabled(false);
		
		MyTab = actionbar.newTab().setText(getString(R.string.home_mytab));
		FriendsTab = actionbar.newTab().setText(getString(R.string.home_friendstab));
		GardatixTab = actionbar.newTab().setText(getString(R.string.home_vilynxtab));

		MyTab.setTabListener(this);
		FriendsTab.setTabListener(this);
		GardatixTab.setTabListener(this);

		// onTabSelected compares these tags, not the tab text, because update_navbar_values
		// rewrites the text with counts.
		MyTab.setTag("My");
		FriendsTab.setTag("Friends");
		GardatixTab.setTag("Gardatix");

		actionbar.addTab(MyTab);
		actionbar.addTab(FriendsTab);
		actionbar.addTab(GardatixTab);

		//Handle new intent
		Intent intent=getIntent();
		// A video shared into the app arrives as a content Uri in EXTRA_STREAM. Its file path is
		// read through the media store, URL-encoded, and used as the upload cache key, so the same
		// file is queued at most once.
		Uri targetUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (targetUri!=null) {
			Log.d("mylogs", "Home. upload. Received new intent");
			String[] proj = { MediaStore.Video.Media.DATA };
			Cursor cursor = managedQuery(targetUri, proj, null, null, null);
			int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			if (column_index!=-1){
				cursor.moveToFirst();
				// URLEncoder turns "/sdcard/My Video.mp4" into "%2Fsdcard%2FMy+Video.mp4".
				// classify_viwindow later swaps "+" for "%20" so a URI can decode it back.
				String filepath=URLEncoder.encode(cursor.getString(column_index));
				Log.d("mylogs", "Home. upload. This is my filepath:"+filepath);

				if (Globals.home_uploadCache==null || !Globals.home_uploadCache.containsKey(filepath)) {
					Log.d("mylogs", "Home. upload. Upload Cache does not contain key "+filepath);
					Log.d("mylogs", "Home. upload. Home_uploadcache is "+Globals.home_uploadCache.size());
					// The two zero values mean no location; onActivityResult passes real
					// coordinates in these slots when a fix exists.
					Globals.home_uploadCache.put(filepath, new upload(filepath, getString(R.string.upload_ready), "", 0L, 0L));
					Log.e("mylogs", "Home. STATUS: "+Globals.home_uploadCache.get(filepath).status);
					
					Globals.start_upload(this);
				}

				Log.d("mylogs", "Home. OnCreate. upload. Farem un update_videos_async task amb Globals.CurrentVideos= "+Globals.CurrentVideos);
				update_videos_async task = new update_videos_async(Globals.CurrentVideos);
				task.execute();
			}
		}

		// Tab labels show the list sizes before any load runs.
		update_navbar_values();

		// An unset or empty CurrentVideos falls back to "my", so reloads from onStart and the
		// update button always name a list.
		if (Globals.CurrentVideos==null || Globals.CurrentVideos.equals("")) {
			Globals.CurrentVideos = "my";
		}
		
		Log.d("mylogs", "Home. Acaba onCreate amb Currentvideos= "+Globals.CurrentVideos);

	}

	public void onDestroy() {
		super.onDestroy();
		Log.d("mylogs", "Destroying home activity");
	}

	/**
	 * Registers the upload receiver, re-arms TV key handling, and honours Globals flags set by
	 * other screens. should_update_grid forces a full reload; otherwise should_update_localicons
	 * only redraws the current adapter. should_update_grid is cleared at the end, so one request
	 * gives one reload.
	 */
	public void onStart() {
		super.onStart();
		Log.d("mylogs", "Home. I'm in onStart");
		registerReceiver(dataUpdateReceiver, intentFilter);
		if (Globals.isTV || Globals.isMagicbox) {
			gridView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					Log.d("TVfunctions", "keyCode" + keyCode);
					// Centre or Enter moves focus into the selected cell's children. Returning
					// false still lets the grid handle the key itself.
					if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
						addGridFocus();
					} 
					return false;
				}
			});
			repair_homescreen();
		}

		if (Globals.should_update_navbar) update_navbar_values();
		if (Globals.should_update_grid) {
			update_navbar_values();
			Log.e("mylogs", "Should update grid");
			Log.e("mylogs", "Home. onStart. Farem un update_videos_async task amb Globals.CurrentVideos= "+Globals.CurrentVideos);
			update_videos_async task = new update_videos_async(Globals.CurrentVideos);
			task.execute();
		} else if (Globals.should_update_localicons) {
			myadapter.notifyDataSetChanged();
		}
		
		// Removing first keeps stop and start cycles from stacking extra copies of the 50-second
		// loop; the first run comes after 100 ms.
		mHandler.removeCallbacks(updateLastUpdated);
		mHandler.postDelayed(updateLastUpdated, 100);

		Globals.should_update_grid = false;

	}
	
	
	public void onStop() {
		super.onStop();
		// Pairs with registerReceiver in onStart, so progress broadcasts are ignored while Home is
		// stopped.
		unregisterReceiver(dataUpdateReceiver);
	}
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		Log.d("mylogs", "Home. I'm on onCreateOptionsMenu");
		getSupportMenuInflater().inflate(R.layout.home_menu, menu);
		// The camera hint in the empty layout shows only when a back or front camera exists.
		final PackageManager pm = context.getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			home_novideos_camera.setVisibility(View.VISIBLE);
		} else {
			home_novideos_camera.setVisibility(View.GONE);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu ids not matched here fall through to the superclass, which decides the return
		// value.
		boolean handled = false;
		View v=null;
		switch (item.getItemId()) {
		case R.id.home_menu_import:
			Log.d("mylogs", "Home. Menu import");
			Menu_ImportVideos(v);
			handled = true;
			break;
		case R.id.home_menu_camera:
			Log.d("mylogs", "Home. Menu camera");
			Menu_Camera(v);
			handled =true;
			break;
		case R.id.home_menu_tools: 
			Log.d("mylogs", "Home. Menu tools");
			Menu_Tools(v);
			handled = true;
			break;
		default:
			Log.d("mylogs", "Home. Nothing");
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause(){
		super.onPause();
		mHandler.removeCallbacks(updateLastUpdated);
		Globals.DeleteFiles( new File(Globals.VIDEOSTORAGEURL));
		System.gc();
		MainActivity.save_prefs(context);
		Log.d("mylogs", "Home. onPause");
	}
	
	
	public void onResume() {
		super.onResume();
		Log.d("mylogs", "Home. onResume");
		// Restarts the periodic alarm when the user comes back to this screen, but not on the
		// first show right after creation.
		if (!justcreated) {
			if (Globals.alarmManager==null) Globals.startAlarm();
		}
		justcreated = false;
	}

	/**
	 * Refreshes the "last updated" label and reschedules itself every 50,000 ms. A zero
	 * Globals.lastUpdated means no sync yet; the label then keeps its old text and visibility.
	 */
	private Runnable updateLastUpdated = new Runnable(){
		public void run() {
			Log.d("mylogs", "Home. updateLastUpdated");
			String lastup="";
			if (Globals.lastUpdated!=0){
				lastup = GlobalFunctions.get_lastUpdated(Globals.lastUpdated, context);
				Log.d("mylogs", "Home. updateLastUpdated. Updating");
			}
			if (!lastup.equals("")) {
				lastupdated.setText(lastup);
				lastupdated.setVisibility(View.VISIBLE);
			}
			mHandler.postDelayed(this, 50000L);
		}
	};
	
	/**
	 * One-shot version of updateLastUpdated. It is static so DownloadVideosSync can refresh the
	 * label right after it stamps a new sync time.
	 */
	public static void put_lastUpdated() {
		Log.d("mylogs", "Home. put_lastUpdated");
		String lastup="";
		if (Globals.lastUpdated!=0){
			lastup = GlobalFunctions.get_lastUpdated(Globals.lastUpdated, context);
			Log.d("mylogs", "Home. put_lastUpdated. Updating");
		}
		if (!lastup.equals("")) {
			lastupdated.setText(lastup);
			lastupdated.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts GetAuthorInfo for the given hashes. doInBackground passes only the authors not asked
	 * for before.
	 */
	public void update_alldata(ImageAdapter my_adapter, List<String> vidhashes) {
		Log.d("mylogs", "Home. update_alldata. GetAuthorInfo. Get names in asynctask");
		(new GetAuthorInfo(my_adapter, vidhashes)).execute();
	}

	/**
	 * One list load. onPreExecute hides the grid and shows the spinner. doInBackground picks the
	 * source list and rebuilds videohashes. onPostExecute removes duplicates and installs a new
	 * adapter or shows an empty view, then may start DownloadVideosSync or the alarm.
	 */
	public class update_videos_async extends AsyncTask<Void, Void, Void> implements MyPriorityExecutor.Important {

		String match="";
		int pending;
		List<String> videouploads = new ArrayList<String>();
		/**
		 * Only "my", "friends" and "gardatix" select a list. Any other value leaves myvideos at
		 * its last value and CurrentVideos unchanged.
		 */
		update_videos_async(String mymatch){
			match=mymatch;
		}

		@Override
		protected void onPreExecute(){
			Log.d("mylogs", "Home. update_videos_async. onPreExecute. "+match);
			Log.i("Asynctask", "update_videos_async");
			update_navbar_values();
			//hide shit
			
			gridView.setVisibility(View.GONE);
			novideos_my.setVisibility(View.GONE);
			novideos_friends.setVisibility(View.GONE);

			framelayout.setVisibility(View.VISIBLE);
			if (scrolllayout!=null) scrolllayout.setVisibility(View.GONE);
			loading_grid.setVisibility(View.VISIBLE);

			// Disk caches are created on first use. When Globals.newdb is set, the image cache is
			// cleared and rebuilt, and the flag is reset so this runs once per new database.
			if (Globals.Video_SlowCache==null) Globals.Video_SlowCache = new DiskLruVideoCache(Globals.context, "video", Globals.BIG_IO_CACHE_SIZE);
			if (Globals.Image_SlowCache==null) {
				Globals.Image_SlowCache = new DiskLruImageCache(Globals.context, "viwindow", Globals.IO_CACHE_SIZE, Bitmap.CompressFormat.JPEG, Globals.IMAGECOMPRESSION);
			} else if (Globals.newdb) {
				// a new database invalidates the cached images
				Globals.Image_SlowCache.clearCache();
				Globals.Image_SlowCache = new DiskLruImageCache(Globals.context, "viwindow", Globals.IO_CACHE_SIZE, Bitmap.CompressFormat.JPEG, Globals.IMAGECOMPRESSION);
				Globals.newdb = false;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("mylogs", "Home. update_videos_async. doInBackground");
			c= Calendar.getInstance();
			// Recording the list here lets later reloads from the update button, a sync or onStart
			// reopen the same tab.
			if (match.equals("my") || match.equals("gardatix") || match.equals("friends")) Globals.CurrentVideos=match;
			if (match.equals("my")) {
				videouploads.clear();
				// For "my", pending upload paths from read_files go first, then known hashes.
				// Uploads [p1] and my list [h1,h2] give [p1,h1,h2]. The copy keeps later edits off
				// Globals.home_viwindows_my.
				videouploads = Globals.read_files();
				Log.v("mylogs", "IMPORTANT videouploads:"+videouploads);
				myvideos = new ArrayList<String>(); 
				readWriteLock.writeLock().lock();
				try {
					myvideos.addAll(Globals.home_viwindows_my);
					myvideos.addAll(0, videouploads);
				} finally {
					readWriteLock.writeLock().unlock();
				}
			} else if (match.equals("gardatix")) {
				myvideos = Globals.home_viwindows_gardatix;
				Log.d("mylogs", "Home. update_videos_async. doInBackground. "+match+" num videos= "+myvideos.size());
			} else if (match.equals("friends")) {
				myvideos = Globals.home_viwindows_friends;
				Log.d("mylogs", "Home. update_videos_async. doInBackground. "+match+" num videos= "+myvideos.size());
			}

			try {
				// An empty list prints as "[]", so that string means no items. force_upgrade skips
				// the rebuild, leaving videohashes as it was, so onPostExecute moves on to the
				// download.
				if ((myvideos != null) && (!myvideos.toString().equals("[]")) && !Globals.force_upgrade ) {				
					Log.d("Delay", "Have found "+myvideos.size()+" videos on sharedpreferences file");
				
					List<String> temp_authorhashes = new ArrayList<String>();
					temp_authorhashes.clear();

					readWriteLock.writeLock().lock();
					try {
						videohashes.clear();
					} finally {
						readWriteLock.writeLock().unlock();
					}
					
					// Only hashes with an entry in home_viwindowCache join the grid in this loop;
					// upload paths have no entry and are added below. Each author, and the rcvfrom
					// sender when set, is queued once for GetAuthorInfo.
					for (String videohash: myvideos) {
						if (Globals.home_viwindowCache.containsKey(videohash)) {
							if (!videohashes.contains(videohash)) videohashes.add(videohash);
							String user_hash=Globals.home_viwindowCache.get(videohash).read_author();
							String friend_hash="";
							if (Globals.home_viwindowCache.get(videohash).read_author()!=Globals.home_viwindowCache.get(videohash).rcvfrom) friend_hash=Globals.home_viwindowCache.get(videohash).rcvfrom;
							if (!authorhashes_askedtodownload.contains(user_hash)) {
								authorhashes_askedtodownload.add(user_hash);
								temp_authorhashes.add(user_hash);
							}
							if (friend_hash!=null && !friend_hash.equals("") && !authorhashes_askedtodownload.contains(friend_hash)) {
								authorhashes_askedtodownload.add(friend_hash);
								temp_authorhashes.add(friend_hash);
							}
						} else {
							Log.d("mylogs", "Home, update_videos_async. Video from upload queue");
						}
					}
					
					Log.v("mylogs", "IMPORTANT videouploads:"+videouploads);
					
					// Each pending upload is inserted at index 0, so the order flips: [p1,p2] ends
					// as [p2,p1,...]. Paths already in the list are not added twice.
					try {
						readWriteLock.writeLock().lock();
						for (String videohash: videouploads) {
							if (!videohashes.contains(videohash)) videohashes.add(0, videohash);
						}
					} finally {
						readWriteLock.writeLock().unlock();
					}
					Log.e("mylogs", "videohashes: "+videohashes);

					update_alldata(myadapter, temp_authorhashes);

					// The update button reloads the current tab. It hides itself, clears
					// Globals.home_uploadCache_temp, and on TV first resets grid focus.
					update_videos_button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick (View arg0) {
							if (Globals.isTV || Globals.isMagicbox) {
								repair_homescreen();
							}
							update_videos_button.setVisibility(View.GONE);
							Globals.showingUpdateButton=false;
							Globals.home_uploadCache_temp.clear();
							Log.d("mylogs", "Home. doInBackground. Farem un update_videos_async task amb Globals.CurrentVideos= "+Globals.CurrentVideos);
							update_videos_async mytask = new update_videos_async(Globals.CurrentVideos);
							mytask.execute();
						}
					});
					// Counts friend invites that are not in user_hasseen; a null user_hasseen
					// counts every invite. This runs only on the non-empty path, so an empty tab
					// leaves pending at 0 and shows no badge.
					pending=0;
					for (String hash : Globals.user_friendinvites) {
						if (Globals.user_hasseen==null || Globals.user_hasseen!=null && !Globals.user_hasseen.contains(hash)) {
							pending++;
						}
					}


				}
			} catch (ConcurrentModificationException e) {
				Log.d("mylogs","Concurrent Modification exception in update videos async");
			}
			return null;
		}

		/**
		 * Runs on the main thread, where all the view changes for the load happen.
		 */
		protected void onPostExecute( Void params) {

			loading_grid.setVisibility(View.GONE);
			Log.d("mylogs", "Home. update_videos_async. onPostExecute");
			
			if (myvideos!=null && myvideos.size()>0) {
				try {
					readWriteLock.writeLock().lock();
					Log.d("mylogs", "Home. update_videos_async. onPostExecute. cream layout.");
					Log.d("mylogs", "videohashes abans= "+videohashes);
					// drop duplicate hashes, keeping the first occurrence
					for (int i = 0; i< videohashes.size(); i++) {
						int j=i+1; 
						while (j < videohashes.size()) {
							if ((videohashes.get(i)).equals(videohashes.get(j))) {
								videohashes.remove(j);
								Log.e("mylogs", "REMOVING_");
								j--;
							}
							j++;
						}
					}
					Log.d("mylogs", "videohashes despres= "+videohashes);
				} finally {
					readWriteLock.writeLock().unlock();
				}
				// A new adapter is built on every load. myadapter is static so the receiver and
				// onStart always reach the current one.
				myadapter = new ImageAdapter(context, videohashes, null);
				gridView.setAdapter(myadapter);
				change_columnwidth();
				gridView.setVisibility(View.VISIBLE);
				if (scrolllayout!=null) scrolllayout.setVisibility(View.VISIBLE);
			} else {
				Log.d("mylogs", "Home. update_videos_async. onPostExecute. cream layout. No hi ha videos.");
				if (scrolllayout!=null) scrolllayout.setVisibility(View.GONE);
				framelayout.setVisibility(View.GONE);
				// Only "my" and "friends" have empty-state layouts; an empty "gardatix" tab just
				// hides the frame.
				if (match.equals("my")) {
					novideos_my.setVisibility(View.VISIBLE);
				}
				if (match.equals("friends")) {
					novideos_friends.setVisibility(View.VISIBLE);
				}
			}

			// Sets singular or plural text for the invite badge. Only a tap on the badge hides it,
			// and the tap opens ViewFriends marked as coming from the notification.
			if (pending>0) notification.setVisibility(View.VISIBLE);
			if (pending==1) notification.setText(pending+" "+getString(R.string.notification_newfriends_one));
			else if (pending>1) notification.setText(pending+" "+getString(R.string.notification_newfriends));
			notification.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					notification.setVisibility(View.GONE);
					Intent i = new Intent(Home.this, ViewFriends.class);
					i.putExtra("from", "notification");
					startActivity(i);
				}
			});

			// An empty public list or force_upgrade starts a full download, unless the last
			// DownloadVideosSync is still running or already succeeded. A success leaves ok true,
			// so a server with no public items does not cause repeated downloads. Otherwise the
			// periodic alarm starts if it is missing.
			if (Globals.home_viwindows_gardatix.size()==0 || Globals.force_upgrade) {
				if (dtask==null || 	((dtask!=null) && !(dtask.getStatus().equals(AsyncTask.Status.RUNNING)) && !dtask.ok)) {
					dtask = new DownloadVideosSync();
					dtask.execute();
				}
			} else {
				Log.d("mylogs", "Home. update_videos_async. onPostExecute. Alarm= "+Globals.alarmManager);
				if (Globals.alarmManager==null) Globals.startAlarm();
			}

			Log.i("Asynctask", "FINISH update_videos_async");
		}
		
		/**
		 * The value MyPriorityExecutor reads through the Important interface; this task always
		 * reports 100.
		 */
		public int getPriority() {
			Log.d("mylogs", "Home. update_videos_async. getPriority. ");
			return 100;
		}

	};

	
	/**
	 * Full sync behind a non-cancelable progress dialog. The worker thread fetches all items and
	 * sorts them through classify_viwindow into temp lists. onPostExecute publishes them on the
	 * main thread. ok becomes true only after a 200 response with a list, which
	 * update_videos_async checks before starting another sync.
	 */
	public class DownloadVideosSync extends AsyncTask<Void,Void, Void>{ 

		ProgressDialog mydialog = new ProgressDialog(context);
		Boolean ok = false;
		HTTPCalls.HTTPGetVideosResponse myresp;

		@Override
		protected void onPreExecute(){
			Log.d("mylogs", "Home. DownloadVideosSync. onPreExecute");
			Log.d("Asynctask", "DownloadVideosSync");

			if (mydialog != null) {
				mydialog.setMessage(getString(R.string.home_downloadingvideos_message));
				mydialog.setCancelable(false);
				mydialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("mylogs", "Home. DownloadVideosSync. doInBackground");
			Log.d("mylogs", "Calling get Videos from DownloadVideosSync");
			myresp = HTTPCalls.getVideos("");

			// A 449 response triggers a login with the stored credentials and one retry; the
			// second response is used whatever its code.
			if (myresp.responsecode == 449) {
				HTTPCalls.request_login(Globals.user_username, Globals.user_password, mydialog);
				myresp = HTTPCalls.getVideos("");
			}

			if (myresp.responsecode==200 && myresp.mylist!=null) {
				Log.d("update","DownloadVideos Sync - Update Videos Sync - Response 200");
				ok = true;
				// The temp lists are emptied before sorting, so entries from an earlier sync never
				// mix into this one.
				Globals.home_viwindows_friends_temp.clear();
				Globals.home_viwindows_my_temp.clear();
				Globals.home_viwindows_gardatix_temp.clear();

				for (viwindow myviwin : myresp.mylist) {
					classify_viwindow(myviwin);
				}

			} else {
				ok = false;
			}

			return null;

		}

		protected void onPostExecute(Void params){
			Log.d("mylogs", "Home. DownloadVideosSync. onPostExecute");
			if (mydialog != null && context!=null) {
				try {
					mydialog.dismiss();
				} catch (Exception e) {

				}
			}
			// Checks run in order. A code equal to Globals.HTTPResponseUpdateAPI broadcasts
			// ACTION_UPDATE. Any other non-200 code shows an error toast and opens DoLogout. Only
			// a successful 200 publishes. A 200 with a null list leaves ok false and does nothing.
			if (myresp.responsecode==Globals.HTTPResponseUpdateAPI) {
				Intent currentaction = new Intent();
				currentaction.setAction("com.package.ACTION_UPDATE");
				Globals.context.sendBroadcast(currentaction);
			} else if (myresp.responsecode!=200) {
				Toast.makeText(Home.this, getString(R.string.home_getvideos_ko), Toast.LENGTH_LONG).show();
				Intent i = new Intent(Home.this, DoLogout.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(i);

			} else if (ok) {
				// Clears force_upgrade and replaces the live "my" list with the sorted temp copy,
				// keeping server order.
				Globals.force_upgrade=false;
				Globals.home_viwindows_my.clear();
				Globals.home_viwindows_my.addAll(Globals.home_viwindows_my_temp);

				// order friends
				Collections.sort(Globals.home_viwindows_friends_temp, new Comparator<viwindow_hash_date>(){
					@Override
					public int compare(viwindow_hash_date p1, viwindow_hash_date p2) {
						Long fir = Long.valueOf(p1.date);
						Long sec = Long.valueOf(p2.date);
						return sec.compareTo(fir);
					}
				});
				// Only the hashes go into the live list; the dates were needed only for sorting.
				List<String> temp = new ArrayList<String>();
				for (viwindow_hash_date mvi : Globals.home_viwindows_friends_temp) {
					temp.add(mvi.hash);
				}
				Globals.home_viwindows_friends.clear();
				Globals.home_viwindows_friends.addAll(temp);

				// order gardatix;
				Collections.sort(Globals.home_viwindows_gardatix_temp, new Comparator<viwindow_hash_date>(){
					@Override
					public int compare(viwindow_hash_date p1, viwindow_hash_date p2) {
						Long fir = Long.valueOf(p1.date);
						Long sec = Long.valueOf(p2.date);
						return sec.compareTo(fir);
					}
				});
				// The temp list is reused, so it is cleared before the public hashes are
				// collected.
				temp.clear();
				for (viwindow_hash_date mvi : Globals.home_viwindows_gardatix_temp) {
					temp.add(mvi.hash);
				}
				Globals.home_viwindows_gardatix.clear();
				Globals.home_viwindows_gardatix.addAll(temp);
				Globals.home_viwindows_gardatix_temp.clear();

				// clear lists
				Globals.home_viwindows_my_temp.clear();
				Globals.home_viwindows_friends_temp.clear();
				myresp.mylist.clear();

				Log.d("update","Finished DownloadVideos Sync");
				// Stamps the sync time and refreshes the label now, without waiting up to 50
				// seconds for the loop. The reload then shows the new lists, and the data is saved
				// in the background.
				Globals.lastUpdated= new Date().getTime();
				Home.put_lastUpdated();
				Log.d("mylogs", "Home. onPostExecute. Farem un update_videos_async task amb Globals.CurrentVideos= "+Globals.CurrentVideos);
				update_videos_async mytask = new update_videos_async(Globals.CurrentVideos);
				mytask.execute();
				if (Globals.alarmManager==null) Globals.startAlarm();
				myresp=null;
				(new GlobalFunctions.SaveToDatabase()).execute();
			}



		}

	}
	
	/**
	 * On Honeycomb and later this load runs on Globals.normalexecutor. Reloads from a sync, the
	 * camera or the gallery use plain execute().
	 */
	public void onClickViewMyVideos(View button) {
		Log.d("mylogs", "Home. onClickViewMyVideosFarem un update_videos_async task amb MY"+Globals.CurrentVideos);
		if (Globals.isTV || Globals.isMagicbox) {
			repair_homescreen();
		}
		update_videos_async task = new update_videos_async("my");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) task.executeOnExecutor(Globals.normalexecutor);
		else task.execute();
	}

	public void onClickViewFriendsVideos(View button) {
		Log.d("mylogs", "Home. onClickViewFriendsVideos");
		if (Globals.isTV || Globals.isMagicbox) {
			repair_homescreen();
		}
		update_videos_async task = new update_videos_async("friends");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) task.executeOnExecutor(Globals.normalexecutor);
		else task.execute();
	}
	
	public void onClickViewGardatixVideos(View button) {
		Log.d("mylogs", "Home. onClickViewGardatixVideos");
		if (Globals.isTV || Globals.isMagicbox) {
			repair_homescreen();
		}
		update_videos_async task = new update_videos_async("gardatix");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) task.executeOnExecutor(Globals.normalexecutor);
		else task.execute();
	}

	/**
	 * Opens Tools with a slide-in from the right and a fade-out.
	 */
	public void Menu_Tools(View v) {
		Log.d("mylogs", "Home. Menu_Tools");
		Intent i = new Intent(this, Tools.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
	}
	
	/**
	 * Checks for a camera, then for location providers so a recording can carry a position. With
	 * both providers off, a dialog offers settings (request 300) or recording without location.
	 * With only GPS off, it offers settings or recording with a location request. Otherwise it
	 * requests location and records. Recording always uses request 200.
	 */
	public void Menu_Camera(View v) {
		Log.d("mylogs", "Home. Menu_Camera");
		PackageManager pm = getPackageManager();
		if (pm !=null && (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))) {
			final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
			if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.location_enablemessage))
				.setTitle(getString(R.string.location_enabletitle))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.location_gotosettings),
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// On return from settings (request 300), onActivityResult starts location
						// and the camera, whatever the user changed.
						startActivityForResult(new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS ), 300);
					}
				})
				.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
						startActivityForResult(cameraIntent, 200);
					}
				});
				final android.app.AlertDialog alert = builder.create();
				alert.show();

			} 
			else if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.location_gpsdisabledmessage))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						startActivityForResult(new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS ), 300);
					}
				})
				.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						GetLocation.request_location(Home.this);
						Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
						startActivityForResult(cameraIntent, 200);
					}
				});
				final android.app.AlertDialog alert = builder.create();
				alert.show();
			} 
			else {
				GetLocation.request_location(this);
				Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
				try {
					startActivityForResult(cameraIntent, 200);
				} catch (Exception e) {
					// Only this path catches a failed camera launch; the dialog paths call
					// startActivityForResult with no guard.
					Toast.makeText(this, "There was a problem activating your camera", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.no_camera), Toast.LENGTH_LONG).show();
		}
	}
	
	public void Menu_ManageFriends(View v) {
		Log.d("mylogs", "Home. Menu_ManageFriends");
		Intent i = new Intent(this, ManageFriends.class);
		startActivity(i);
	}

	/**
	 * Cloud import opens ImportFromCloud. Device import, left out on magicbox, opens Gallery for
	 * request 400, and uploads start on return. The device model is formatted into the button
	 * label.
	 */
	public void Menu_ImportVideos(View v) {
		Log.d("mylogs", "Home. Menu_ImportVideos");
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);  
		myAlertDialog.setTitle(getString(R.string.home_import_dialog_title));  

		myAlertDialog.setPositiveButton(getString(R.string.home_import_cloud_account),   
				new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface arg0, int arg1) { 
				Intent i = new Intent(Home.this,ImportFromCloud.class); 
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
				Log.d("mylogs", "Home. Menu_ImportVideos. Cloud.");
			}  

		});
		if (!Globals.isMagicbox) {
			myAlertDialog.setNegativeButton(String.format(getString(R.string.home_import_this_device), Build.MODEL),   
					new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface arg0, int arg1) { 
					Intent importIntent = new Intent(Home.this, Gallery.class); 
					startActivityForResult(importIntent, 400); 
					Log.d("mylogs", "Home. Menu_ImportVideos. dispositiu.");
				} });  
		}
		myAlertDialog.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent); 
		Log.d("record", "Home. onActivityResult.");

		if (requestCode==200) {
			GetLocation.stop_location();

			Log.d("record", "Home. onActivityResult. requestCode= "+requestCode);
			if (resultCode == RESULT_OK) {
				//video saved   
				String[] proj = { MediaStore.Video.Media.DATA };
				// The newest video by DATE_TAKEN is taken as the one just recorded; the result
				// intent's data is not read.
				String sort  = MediaStore.Video.Media.DATE_TAKEN + " DESC";
				Cursor cur = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, sort);
				int column_index = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				cur.moveToFirst();
				String filepath = URLEncoder.encode(cur.getString(column_index));
				Globals.mMixpanel.track("Video Recorded", null);
				Log.d("mixpanel", "Video Recorded");
				Location myloc = GetLocation.currentLocation();
				GetLocation.stop_location();

				if ( myloc!=null ) {
					// Degrees times 3,600,000 give thousandths of an arc-second, truncated toward
					// zero by the cast. Latitude 41.5 becomes 149,400,000, and negative longitudes
					// stay negative.
					Long a = (long) (myloc.getLatitude()*60*60*1000);
					Long b = (long) (myloc.getLongitude()*60*60*1000);

					if (Globals.home_uploadCache==null || !Globals.home_uploadCache.containsKey(filepath)) {
						Log.i("record", "Home. onActivityResult. Upload Cache does not contain key "+filepath);
						Log.i("record", "Home. onActivityResult. Home_uploadcache size is "+Globals.home_uploadCache.size());
						Globals.home_uploadCache.put(filepath, new upload(filepath, getString(R.string.upload_ready), "", a, b));
						Globals.start_upload(this);
					} 
				} else {
					if (Globals.home_uploadCache==null || !Globals.home_uploadCache.containsKey(filepath)) {
						Log.d("record", "Home. onActivityResult. Upload Cache does not contain key "+filepath);
						Log.d("record", "Home. onActivityResult. Home_uploadcache size is "+Globals.home_uploadCache.size());
						Globals.home_uploadCache.put(filepath, new upload(filepath, getString(R.string.upload_ready), "", 0L, 0L));
						Globals.start_upload(this);
					} 
				}

				// Only the "my" tab lists pending uploads, so other tabs are not reloaded.
				if (Globals.CurrentVideos.equals("my")) {
					Log.d("record", "Home. onActivityResult. Farem un update_videos_async task amb Globals.CurrentVideos= "+Globals.CurrentVideos);
					update_videos_async task = new update_videos_async("my");
					task.execute();
				}

			} else if (resultCode == RESULT_CANCELED) {
				//video canceled
				Log.e("record", "onActivityResult. Camera Import Cancelled by user");

			} else {
				//video failed
				Log.e("record", "onActivityResult. Camera Import failed");
			}
		} else if (requestCode==300) {
			Log.d("record", "onActivityResult. 300-> back from settings screen -> should start camera import");
			GetLocation.request_location(this);
			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
			startActivityForResult(cameraIntent, 200);
		} else if (requestCode==400) {
			Log.d("record", "Received Update");
			// Uploads start on every return from Gallery, whatever the result code.
			Globals.start_upload(this);
			if (Globals.CurrentVideos.equals("my")) {
				Log.d("record", "Home. onActivityResult. Farem un update_videos_async task amb MY");
				update_videos_async task = new update_videos_async("my");
				task.execute();
			}
		}
	}

	/**
	 * Labels read "<name> (<count>)", so 12 friends' videos show "(12)". The public tab is removed
	 * when show_gardatix is false. It is added back unselected at the end only when the friends
	 * tab is in the bar.
	 */
	public void update_navbar_values() {
		Log.d("mylogs", "Home. update_navbar_values");
		if (MyTab!=null) MyTab.setText(getString(R.string.home_mytab)+" ("+Globals.home_viwindows_my.size()+")");
		if (FriendsTab!=null) FriendsTab.setText(getString(R.string.home_friendstab)+" ("+Globals.home_viwindows_friends.size()+")");
		if (GardatixTab!=null) GardatixTab.setText(getString(R.string.home_vilynxtab)+" ("+Globals.home_viwindows_gardatix.size()+")");
		if (GardatixTab!=null && !Globals.show_gardatix && GardatixTab.getPosition()!=ActionBar.Tab.INVALID_POSITION) actionbar.removeTab(GardatixTab);
		if (GardatixTab!=null && Globals.show_gardatix && GardatixTab.getPosition()==ActionBar.Tab.INVALID_POSITION && FriendsTab.getPosition()!=ActionBar.Tab.INVALID_POSITION) actionbar.addTab(GardatixTab, false);
	}

	/**
	 * Play handler for one grid cell. It depends on the cell frame's child order: 0 VideoView, 1
	 * ImageView, 2 Button, 3 RelativeLayout; reordering the layout breaks the casts. Playback runs
	 * from 0 to read_starttime(1) seconds times 1000, rounded, so "2.5" gives 2500 ms.
	 */
	public static class myOnClickGoPlay implements android.view.View.OnClickListener {

		ImageView localvideos;
		viwindow viwin;

		public myOnClickGoPlay (viwindow mviwin, ImageView mlocalvideos) {
			viwin = mviwin;
			localvideos = mlocalvideos;
		}

		@Override
		public void onClick(View v) {
			ViewGroup vg = (ViewGroup)v.getParent();
			VideoView grid_video = (VideoView)vg.getChildAt(0);
			ImageView grid_image = (ImageView)vg.getChildAt(1);
			Button grid_playbutton = (Button)vg.getChildAt(2);
			RelativeLayout grid_loading = (RelativeLayout)vg.getChildAt(3);
			FrameLayout grid_frame = (FrameLayout) vg;
			int time = 0;
			double timefl = Float.parseFloat(viwin.read_starttime(1)) * 1000;
			int timestop = (int) Math.round(timefl);

			// Files land under VIDEOSTORAGEURL as <hash>.mp4, the folder onPause hands to
			// DeleteFiles.
			String video_url = Globals.VIDEOSTORAGEURL +viwin.read_hash()+".mp4";
			Globals.detector = new GestureDetector(new TapDetector());
			String viwindow_type = "viwindow";

			MessageHandler handler= new MessageHandler(context, grid_video, grid_image, grid_loading, grid_frame, grid_playbutton, viwin, localvideos, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
			// If this URL is already in VideoDownloadsList, the user is told to wait and no second
			// fetch starts.
			if (Globals.VideoDownloadsList.contains(video_url)) {
				Toast.makeText(context, context.getString(R.string.home_downloadvideo_waiting), Toast.LENGTH_LONG).show();
			} else {
				Log.v("GetViwindowVideoBits", "FROM HOME");
				(new GetViwindowVideoBits(viwin.read_hash(), video_url, time, timestop, 0, viwindow_type, handler, false, "")).execute();
			}
		}
	}

	/**
	 * Handles "RefreshData" broadcasts. Status "Refresh", when activity_upload_ok is set, repaints
	 * the upload's cell with its progress bar and status text. "FinishedUpload" redraws the whole
	 * adapter.
	 */
	class VideoToCloudUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("upload", "Broadcast Receiver(): "
					+ "Received broadcast message "
					+ intent.getAction());
			String result = intent.getStringExtra("status");
			String filepath = intent.getStringExtra("filepath");
			Log.v("mylogs", "Home. VideoToCloudUpdateReceiver. result: "+result+", filepath: "+filepath);
			Log.e("mylogs", "Globals.activity_upload_ok= "+Globals.activity_upload_ok);
			if (result.equals("Refresh") && Globals.activity_upload_ok) {
				Log.d("mylogs", "This is my upload filepath: "+filepath);
				if (Globals.home_uploadCache.containsKey(filepath)) {
					upload myup = Globals.home_uploadCache.get(filepath);
					int position = myup.position;
					Log.d("mylogs", "This is the current position "+position);
					Log.e("mylogs", "status: "+myup.status+", progress: "+myup.progress); 
					final int visiblePosition = gridView.getFirstVisiblePosition();
					// A GridView has child views only for visible cells, so the child index is the
					// list position minus the first visible position: position 7 with 4 first
					// visible gives child 3.
					View v1 = gridView.getChildAt(position - visiblePosition);
					// Everything before the last "%" is the number: "42%" gives 42. No "%" gives
					// "", which becomes 0 below.
					int endindex = myup.progress.lastIndexOf("%");
					Log.v("progressUpdate", "progress " + myup.progress);
					String mypros = "";
					if (endindex != -1) {
						mypros = myup.progress.substring(0, endindex);
					}
					try {
						LinearLayout uploadinglayout2 = (LinearLayout) v1.findViewById(R.id.grid_uploadlayout2);
						ClipDrawable drawable = (ClipDrawable)uploadinglayout2.getBackground();
						if (mypros.equals("")) mypros="0";
						// ClipDrawable levels run 0 to 10000, so percent times 100 fills the bar:
						// 42 gives 4200.
						drawable.setLevel(Integer.parseInt(mypros)*100);
						Log.v("mylogs", "LEVEL "+Integer.parseInt(mypros)*100);

						TextView someTextView = (TextView) v1.findViewById(R.id.grid_item_status);
						someTextView.setText(myup.status);
					} catch (Exception e2) {
						Log.d("mylogs", "View not visible");
					}

				}


			} else if (result.equals("FinishedUpload")) {
				if (myadapter!=null) myadapter.notifyDataSetChanged();
				Log.d("mylogs", "no se si he de fer res aqui");
			}
		}
	};

	/**
	 * TV focus mode. Normally the grid holds focus itself (FOCUS_BEFORE_DESCENDANTS). Switching to
	 * FOCUS_AFTER_DESCENDANTS lets the selected cell's frame, info button and author image take
	 * focus. Because the switch happens only from before-mode, repeat presses do nothing.
	 */
	public void addGridFocus() {
		View mychild = gridView.getSelectedView();
		if (mychild!=null && gridView.getDescendantFocusability()==GridView.FOCUS_BEFORE_DESCENDANTS) {

			gridView.setDescendantFocusability(GridView.FOCUS_AFTER_DESCENDANTS);
			FrameLayout myframe = (FrameLayout)mychild.findViewById(R.id.grid_item_frame);
			myframe.setFocusable(true);
			myframe.requestFocus();
			ImageView moreinfo = (ImageView)mychild.findViewById(R.id.grid_moreinfo_button);
			moreinfo.setFocusable(true);
			ImageView authorimage = (ImageView)mychild.findViewById(R.id.author_image);
			authorimage.setFocusable(true);
		}
	}

	/**
	 * Makes the focused cell's three views unfocusable again; cells that never took focus are left
	 * alone.
	 */
	public static void removeGridFocus() {
		View mychild = gridView.getFocusedChild();
		if (mychild!=null) {
			FrameLayout myframe = (FrameLayout)mychild.findViewById(R.id.grid_item_frame);
			myframe.setFocusable(false);
			ImageView moreinfo = (ImageView)mychild.findViewById(R.id.grid_moreinfo_button);
			moreinfo.setFocusable(false);
			ImageView authorimage = (ImageView)mychild.findViewById(R.id.author_image);
			authorimage.setFocusable(false);
		}
	}

	/**
	 * Returns focus from a cell to the grid. Tab changes and the scroll buttons call this first so
	 * a stale cell does not keep focus.
	 */
	public static void repair_homescreen() {
		removeGridFocus();
		gridView.setDescendantFocusability(GridView.FOCUS_BEFORE_DESCENDANTS);
		gridView.requestFocus();
	}

	/**
	 * With small columns this selects the first visible cell; otherwise it steps one before it, so
	 * first visible 8 selects 7.
	 */
	public void onClickScrollUp(View button) {
		repair_homescreen();
		Log.d("TVfunctions", "onClickScrollUp");
		if (Globals.column_width==Globals.SMALL_COLUMN) gridView.setSelection(gridView.getFirstVisiblePosition());
		else gridView.setSelection(gridView.getFirstVisiblePosition() - 1);
	}

	/**
	 * Mirror of onClickScrollUp: small columns select the last visible cell; otherwise it steps
	 * one past it.
	 */
	public void onClickScrollDown(View button) {
		repair_homescreen();
		Log.d("TVfunctions", "onClickScrollUp");
		if (Globals.column_width==Globals.SMALL_COLUMN) gridView.setSelection(gridView.getLastVisiblePosition());
		else gridView.setSelection(gridView.getLastVisiblePosition() + 1);
	}

	/**
	 * TV back key. With a cell focused, back returns focus to the grid. With the grid focused,
	 * back at the top closes Home; anywhere else it jumps to item 0. Other builds and keys go to
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (Globals.isTV || Globals.isMagicbox) {
			if (keyCode == KeyEvent.KEYCODE_BACK && (gridView.getDescendantFocusability()!=GridView.FOCUS_AFTER_DESCENDANTS)) { // back button
				Log.d("TVfunctions", "KEYCODE_BACK");
				if (gridView != null && gridView.getChildAt(0) != null) {
					if (gridView.getFirstVisiblePosition() == 0
							&& gridView.getChildAt(0).getTop() >= 0) {
						finish();
						return true;
					} else {
						gridView.setSelection(0);
						return true;
					}	
				} else {
					finish();
					return true;
				}
			} else if  (keyCode == KeyEvent.KEYCODE_BACK && (gridView.getDescendantFocusability()==GridView.FOCUS_AFTER_DESCENDANTS)) { // back button
				Log.d("TVfunctions", "KEYCODE_BACK to repait_homescreen");
				repair_homescreen();
				return true;
			}
		} 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) { // menu button
			Log.d("TVfunctions", "KEYCODE_MENU");
			if (Globals.isTV || Globals.isMagicbox) {
				if (tvdialog!=null) {
					if (tvdialog.isShowing()) {
						tvdialog.dismiss();
					} else {
						tvdialog.show();
					}
				}
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * A column_width of 0 keeps the layout's own width. SMALL_COLUMN picks the small dimension,
	 * and any other non-zero value picks medium; TV and box builds use their own dimensions.
	 */
	public static void change_columnwidth() {

		if (Globals.column_width!=0) {
			if (Globals.column_width==Globals.SMALL_COLUMN) {
				if (!Globals.isTV && !Globals.isMagicbox) gridView.setColumnWidth((int) (context.getResources().getDimension(R.dimen.SmallColumn)));
				else gridView.setColumnWidth((int) (context.getResources().getDimension(R.dimen.SmallColumnTV)));
			} else {
				if (!Globals.isTV && !Globals.isMagicbox) gridView.setColumnWidth((int) (context.getResources().getDimension(R.dimen.MediumColumn)));
				else gridView.setColumnWidth((int) (context.getResources().getDimension(R.dimen.MediumColumnTV)));
			}
		}
	}

/**
 * Sorts one server item into the temp lists. Own items go to my_temp, and matching pending uploads
 * are marked processed, given a local video_path, and moved to home_uploadCache_temp. Items from a
 * friend go to friends_temp and public items to gardatix_temp, each dated by lastrcv, so one item
 * can land in several lists. Synchronized on Home.class.
 */
public static synchronized void classify_viwindow(viwindow myviwin) {

	String videohash = myviwin.read_hash();
	if (myviwin.read_author().equals(Globals.user_hash)) {
		
		// Paths are collected first and removed after the loop, so the map is not changed while it
		// is being iterated.
		List<String> toremove=new ArrayList<String>();
		Iterator<Map.Entry<String, upload>> it = Globals.home_uploadCache.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String, upload> pairs = it.next();
		    	upload myup = Globals.home_uploadCache.get(pairs.getKey());
		    	if (myup.hash.equals(videohash)) {	
		    		myup.status = Globals.context.getResources().getString(R.string.upload_processed) ;
		    		try {
						// URLEncoder wrote spaces as "+", which URI would keep as-is, so they
						// become "%20" first. getPath then decodes "%2Fsdcard%2FMy%20Video.mp4" to
						// "/sdcard/My Video.mp4".
						myviwin.video_path=new URI(myup.filepath.replace("+", "%20")).getPath();
						Log.d("filePath", ""+myviwin.video_path);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
		    		toremove.add(myup.filepath);
		    	}
		    }
	    for (String mypath : toremove) {
	    	Globals.home_uploadCache_temp.put(mypath, Globals.home_uploadCache.get(mypath));
	    	Log.e("mylogs", "removing from  Globals.home_uploadCache. Globals.home_uploadCache_temp= "+Globals.home_uploadCache_temp);
	    	Globals.home_uploadCache.remove(mypath);				
	    }
	    Globals.home_viwindows_my_temp.add(videohash);	

	}

	if (Globals.user_friends.contains(myviwin.rcvfrom)) {
		Globals.home_viwindows_friends_temp.add(new viwindow_hash_date(videohash, myviwin.lastrcv));
	}
	if (myviwin.is_public()) {
		Globals.home_viwindows_gardatix_temp.add(new viwindow_hash_date(videohash, myviwin.lastrcv));
	}

	// A new hash is stored as received. A known hash is replaced, but message_share, video_path
	// and lastcached are carried over from the cached entry, with a null lastcached becoming "".
	if (Globals.home_viwindowCache.isEmpty() || !Globals.home_viwindowCache.containsKey(videohash)) {
		Globals.home_viwindowCache.put(videohash, myviwin);
	} else if (!Globals.home_viwindowCache.isEmpty() && Globals.home_viwindowCache.containsKey(videohash)) {
		// keep the locally stored fields of the cached entry
		String message_share = Globals.home_viwindowCache.get(videohash).message_share;
		String video_path = Globals.home_viwindowCache.get(videohash).video_path;
		String lastcached = ""; 
		if (Globals.home_viwindowCache.get(videohash).lastcached!=null) lastcached = Globals.home_viwindowCache.get(videohash).lastcached;

		myviwin.message_share = message_share;
		myviwin.video_path = video_path; 
		myviwin.lastcached = lastcached; 
		Globals.home_viwindowCache.put(videohash, myviwin);
	} 
}

/**
 * Holds one grid cell's child views and the list position that cell shows.
 */
static class ViewHolder {
	public TextView owner;
	public TextView date;
	public TextView duration;
	public ImageView item_image;
	public Button playbutton;
	public ImageView moreinfo;
	public ImageView localvideos;
	public LinearLayout normallayout;
	public VideoView item_video;
	public RelativeLayout loading;
	public ImageView clearbutton;
	public ImageView uploadbutton;
	public ImageView isreshared;
	public LinearLayout uploadinglayout;
	public LinearLayout uploadinglayout2;
	public ImageView owner_image;
	public TextView progress;
	public FrameLayout frame;
	public int position;
}

/**
 * Swaps in an adapter over the given list directly, without update_videos_async's spinner,
 * deduplication or empty-state views.
 */
public static void recreate_gridview(List<String> mvideohashes) {
	Log.e("mylogs", "recreate_gridview, VIDEOHASHES: "+mvideohashes);
	myadapter = new ImageAdapter(context, mvideohashes, null);
	gridView.setAdapter(myadapter);
}

/**
 * Tapping the current tab again does nothing and does not reload.
 */
@Override
public void onTabReselected(com.actionbarsherlock.app.ActionBar.Tab tab,
		FragmentTransaction ft) {

}

@Override
public void onTabSelected(ActionBar.Tab tab,
		FragmentTransaction ft) {
	
	if (Globals.isTV || Globals.isMagicbox) {
		repair_homescreen();
	}
	if (tab.getTag().equals("My")) {
		Log.d("mylogs", "Clicked on MY");
		update_videos_async task = new update_videos_async("my");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) task.executeOnExecutor(Globals.normalexecutor);
		else task.execute();
	} else if (tab.getTag().equals("Friends")) {
		Log.d("mylogs", "Clicked on FRIENDS");

		update_videos_async task = new update_videos_async("friends");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) task.executeOnExecutor(Globals.normalexecutor);
		else task.execute();
	} else {
		Log.d("mylogs", "Clicked on GARDATIX");
		update_videos_async task = new update_videos_async("gardatix");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) task.executeOnExecutor(Globals.normalexecutor);
		else task.execute();
	}
	Log.d("mylogs", "Sortim");
}

/**
 * Leaving a tab needs no cleanup; the next selection rebuilds the grid.
 */
@Override
public void onTabUnselected(com.actionbarsherlock.app.ActionBar.Tab tab,
		FragmentTransaction ft) {
	
}


}
