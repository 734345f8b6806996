/*
 * Shows a grid of the videos linked to one user, whose hash arrives as the "hash" extra of the
 * launching intent. onCreate sets up the action bar and grid, then starts update_videos_async.
 * That task filters the cached friends and gardatix video lists into videohashes, the list the
 * grid's ImageAdapter reads, and starts the author lookup. Its post step rebuilds the adapter and
 * shows the match count in the title. Cell click listeners either download a clip for in-cell
 * playback or open the Player screen, and on TV or Magicbox the back and center keys move focus
 * between whole cells and each cell's inner views.
 */
package com.gardatix.apicalls;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;

public class FriendsVideos extends BaseActivity{

	public static final int blue_gardatix = Color.rgb(69, 114, 160);
	public static final int white = Color.rgb(255, 255, 255);
	static HashMap <String , user> home_userCache = new HashMap <String, user>();
	static Boolean onlongpress = false;

    public static GridView gridView;
    static MenuInflater myinflater;
    /**
     * videohashes is the adapter's backing list; update_videos_async clears and refills it, so the
     * grid shows whatever this list holds when the adapter is rebuilt.
     */
    List<String> authorhashes = new ArrayList<String>();
    List<String> videohashes = new ArrayList<String>();

	String hash;
	Intent intent;
	static int i=0;
	static boolean justcreated = false;
	public ImageView player_authorimage;
	public TextView player_authorname;
    public static MotionEvent last_event;
    static Calendar c;

    FrameLayout framelayout;
    static ActionBar actionbar;
    public static Context context;
    TextView actionbartitle;
    List <String> myvideos;
    Handler handler;
    List<String> videohashes_askedtodownload = new ArrayList<String>();
    List<String> authorhashes_askedtodownload = new ArrayList<String>();
    RelativeLayout loading_grid;
    LinearLayout scrolllayout;
    /**
     * Static so the static column and focus helpers and the async task can reach the current
     * adapter; onPostExecute replaces it with a fresh one.
     */
    static ImageAdapter myadapter;

 	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

 		super.onCreate(savedInstanceState);
 		// finish() only schedules closing, so the setup below still runs on this pass.
 		if (Globals.finish) finish();		
    	if(!Globals.isTV && !Globals.isMagicbox) setContentView(R.layout.friendsvideos_layout);
    	else setContentView(R.layout.friendsvideos_layout_tv);
		actionbar = getSupportActionBar();

	    //Configure main actionbar 
		actionbar.setDisplayShowCustomEnabled(true);  
		actionbar.setDisplayShowTitleEnabled(true);  
		if (actionbar != null) actionbar.setDisplayHomeAsUpEnabled(true);
		
    	ViewGroup vg = (ViewGroup)findViewById(R.id.parent);
    	Globals.setFontForAllTextViewsInHierarchy(vg);

	    
	    gridView = (GridView) findViewById(R.id.home_gridview);
	    loading_grid = (RelativeLayout) findViewById(R.id.home_loadinggridview);
	    // The adapter starts on the still-empty videohashes; the grid stays hidden behind the
	    // loading layout until the task rebuilds it.
	    myadapter = new ImageAdapter(this, videohashes, null);
	    gridView.setAdapter(myadapter);
	    gridView.setOnScrollListener(new MyOnScrollListener(myadapter));
	    framelayout = (FrameLayout) findViewById(R.id.framelayout);
	    framelayout.setVisibility(View.VISIBLE);
	    context = this;
	    justcreated = true;

	    intent = getIntent();
	    hash = "";
	    // getStringExtra returns null when the extra is absent, so hash can be null here; then no
	    // video matches, because equals(null) is always false in the filter.
	    if (intent != null) hash = intent.getStringExtra("hash");
	    
		// Looks up the platform's own action-bar title view id; when that view is not in this
		// layout, actionbartitle is null and the title count is skipped.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

	    actionbartitle = (TextView) findViewById(titleId);

	    openOptionsMenu();
	    
        //Load the videos of this author and update the grid
		update_videos_async task = new update_videos_async(hash);
		task.execute();

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		
		getSupportMenuInflater().inflate(R.layout.friendsvideos_menu, menu);
		player_authorimage = (ImageView) menu.getItem(0).getActionView().findViewById(R.id.player_authorimage);
		player_authorname =(TextView)  menu.getItem(0).getActionView().findViewById(R.id.player_author);
		
        return true;
    }
	
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {

        case android.R.id.home:
        finish();
    	overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
        break;

        default:
            res = super.onOptionsItemSelected(item);
    }
    return res;
    }

 	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
 	
	    // Back in whole-cell focus mode: at the top of the grid it closes the screen, otherwise it
	    // jumps to the first item, and with no children it closes.
	    if((Globals.isTV || Globals.isMagicbox) && (keyCode == KeyEvent.KEYCODE_BACK && gridView.getDescendantFocusability() != GridView.FOCUS_AFTER_DESCENDANTS)) {
	     	if (gridView !=null && gridView.getChildAt(0)!=null ) {
	     		// Top means the first item is visible and not scrolled above the grid edge (top >=
	     		// 0).
	     		if (gridView.getFirstVisiblePosition()==0 && gridView.getChildAt(0).getTop() >=0) finish();
	     		else gridView.setSelection(0);
	     	}
	     	else  finish();
	    	return true;	    			    	
	     }
	    else if((Globals.isTV || Globals.isMagicbox) && (keyCode == KeyEvent.KEYCODE_BACK && gridView.getDescendantFocusability() == GridView.FOCUS_AFTER_DESCENDANTS)) {
	       	repair_homescreen();
	    	return true;
	    }

        return super.onKeyDown (keyCode, event);

 	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		Log.d("mylogs", "Destroying home activity");
	}
	
	/* Set descendant focus for TV */
	public void addGridFocus() {
	  
		View mychild = gridView.getSelectedView();
		// Runs only from whole-cell mode, so repeated center presses don't redo the switch; the
		// frame, more-info and author image become focusable and the frame takes focus.
		if (mychild != null  && gridView.getDescendantFocusability() == GridView.FOCUS_BEFORE_DESCENDANTS){
			gridView.setDescendantFocusability(GridView.FOCUS_AFTER_DESCENDANTS);
			FrameLayout myframe = (FrameLayout) mychild.findViewById(R.id.grid_item_frame);
			myframe.setFocusable(true);
			myframe.requestFocus();
			ImageView moreinfo = (ImageView) mychild.findViewById(R.id.grid_moreinfo_button);
			moreinfo.setFocusable(true);
			ImageView authorimage = (ImageView) mychild.findViewById(R.id.author_image);
			authorimage.setFocusable(true);
		}
	}
	
	/**
	 * Undoes addGridFocus: clears focusability on the focused cell's inner views, returns the grid
	 * to whole-cell focus and gives the grid focus back.
	 */
	public static void repair_homescreen() {

	    removeGridFocus();
	    gridView.setDescendantFocusability(GridView.FOCUS_BEFORE_DESCENDANTS);
	    gridView.requestFocus();
	}
	
	/* Remove descendant focus for TV */
	public static void removeGridFocus() {
		View mychild = gridView.getFocusedChild();

		if (mychild != null){
			FrameLayout myframe = (FrameLayout) mychild.findViewById(R.id.grid_item_frame);
			myframe.setFocusable(false);
			ImageView moreinfo = (ImageView) mychild.findViewById(R.id.grid_moreinfo_button);
			moreinfo.setFocusable(false);
			ImageView authorimage = (ImageView) mychild.findViewById(R.id.author_image);
			authorimage.setFocusable(false);
		}
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		getResources().getConfiguration();

	    if (Globals.isTV || Globals.isMagicbox) {

	    	/* When selecting a GridView child, set descendant focus on first subviews like the frame etc */
	    	gridView.setOnKeyListener(new View.OnKeyListener () {
	    		@Override
	    		public boolean onKey (View v, int keyCode, KeyEvent event){
	    			// Returning false lets the grid still handle the key after entering cell
	    			// focus.
	    			if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER || keyCode==android.view.KeyEvent.KEYCODE_ENTER) addGridFocus();
	    			return  false;
	    		}
	    	});
	    	// Starts TV screens in whole-cell focus mode.
	    	repair_homescreen();
	    }
	    
		if (intent !=null) hash = intent.getStringExtra("hash");		
		if (hash != null) {
			// The name is filled only when the author is already in the shared user cache; the
			// photo is loaded by hash either way into the menu's author view.
			if (!Globals.home_userCache.isEmpty() && Globals.home_userCache.containsKey(hash)) player_authorname.setText(Globals.home_userCache.get(hash).get_name());
			Globals.Image_SlowCache.loadBitmap(hash, player_authorimage, null, null, "photo", null, null);
		}

	}
	 
	@Override
	public void onStop() {

		super.onStop();
	}
	   
	@Override
	public void onPause() {
		
		super.onPause();
		// Cached clips in the video storage folder are deleted whenever the screen pauses, so
		// clips are downloaded again after returning.
		Globals.DeleteFiles(new File(Globals.VIDEOSTORAGEURL));
		System.gc();
		MainActivity.save_prefs(context);
	    
	}

	@Override
	public void onResume() {
		
		super.onResume();
	}

	//Update all the data in a new async thread
	public void update_alldata(ImageAdapter myadapter, List<String> authorhashes) {
 
	    Log.d("mylogs", "FriendsVideos. update_alldata. GetAuthorInfo. Get names in asynctask");
		// Author names are fetched in their own task so the grid fill does not wait for them.
		GetAuthorInfo task_getauthor = new GetAuthorInfo(myadapter, authorhashes);
		task_getauthor.execute();

	}

    public void onClickScrollUp(View button) {

    	// Moves the selection one row-position back from the first visible item.
    	gridView.setSelection(gridView.getFirstVisiblePosition()-1);
    }
    
    public void onClickScrollDown(View button) {

    	// Moves the selection four positions past the first visible item.
    	gridView.setSelection(gridView.getFirstVisiblePosition()+4);    	
    }

 	public static void change_columnwidth() {
 		
		// A width of 0 keeps the layout's column width; SMALL_COLUMN picks the small dimension and
		// any other nonzero value the medium one, with TV variants for TV and Magicbox.
		if (Globals.column_width != 0) {
			
			if (Globals.column_width == Globals.SMALL_COLUMN) {
				
				if (!Globals.isTV && !Globals.isMagicbox) gridView.setColumnWidth((int) context.getResources().getDimension(R.dimen.SmallColumn));
				else gridView.setColumnWidth((int) context.getResources().getDimension(R.dimen.SmallColumnTV)); 
			}
			else {
				
				if (!Globals.isTV && !Globals.isMagicbox) gridView.setColumnWidth((int) context.getResources().getDimension(R.dimen.MediumColumn));
				else gridView.setColumnWidth((int) context.getResources().getDimension(R.dimen.MediumColumnTV));
			}
		}
	}

	/**
	 * Holds the views of one grid cell plus its position.
	 */
	static class ViewHolder {
		
		public FrameLayout frame;
		public VideoView item_video;
		public ImageView item_image;
		public Button playbutton;
		public ImageView owner_image;
		public TextView owner;
		public RelativeLayout loading;
		public ImageView moreinfo;
		public ImageView localvideos;
		public TextView duration;
		public TextView date;
		public int position;
		
	}
	
	/* Go play */
	public class myOnClickGoPlay implements View.OnClickListener {
		/**
		 * viwin supplies the clip hash and start time; localvideos is passed on to the message
		 * handler.
		 */
		viwindow viwin;
		ImageView localvideos;
		
		public myOnClickGoPlay(viwindow mviwin, ImageView mlocalvideos) {
			viwin = mviwin;
			localvideos = mlocalvideos;
		}
		
		@Override
		public void onClick(View v) {

			// Relies on the clicked view's parent frame holding the video, image, play button and
			// loading layout at children 0 to 3 in that order.
			ViewGroup vg = (ViewGroup) v.getParent();
			VideoView grid_video = (VideoView) vg.getChildAt(0);
			ImageView grid_image = (ImageView) vg.getChildAt(1);
			Button grid_playbutton= (Button) vg.getChildAt(2);
			RelativeLayout grid_loading = (RelativeLayout) vg.getChildAt(3);
			FrameLayout grid_frame = (FrameLayout) vg;

			int time = 0;
			// The start time is read in seconds and turned into milliseconds for the stop point,
			// e.g. "2.5" gives 2500.0 and rounds to 2500; the clip runs from time 0 to that point.
			double timefl = Float.parseFloat(viwin.read_starttime(1)) * 1000.0f;
			int timestop = (int) Math.round(timefl);
			// The clip's local path is the storage folder plus the hash plus ".mp4", and this same
			// string is the key in the download list.
			String video_url = Globals.VIDEOSTORAGEURL + viwin.read_hash() + ".mp4";
			Globals.detector = new GestureDetector(new TapDetector());
			String viwindow_type = "viwindow";	
			// The handler gets the cell's views so the download result can be shown inside this
			// cell.
			MessageHandler handler = new MessageHandler(FriendsVideos.this, grid_video, grid_image, grid_loading, grid_frame, grid_playbutton, viwin, localvideos, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);

			// A URL already in the download list is not requested twice; the user is told to wait
			// instead.
			if (!Globals.VideoDownloadsList.contains(video_url)) {
				GetViwindowVideoBits downloadvideo = new GetViwindowVideoBits(viwin.read_hash(), video_url, time, timestop, 0, viwindow_type, handler, false, "");
				downloadvideo.execute();
			}
			else Toast.makeText(FriendsVideos.this, getString(R.string.home_downloadvideo_waiting), Toast.LENGTH_LONG).show();

		}
		
	}
	
	
	/* Go player */
	public class myOnClickGoPlayer implements View.OnClickListener {
		viwindow viwindow;
		
		public myOnClickGoPlayer(viwindow mviwindow) {
			viwindow = mviwindow;
		}
		
		@Override
		public void onClick(View v) {
		    // Opens the full Player screen for this clip's hash.
		    Intent i = new Intent(FriendsVideos.this, Player.class);
	        i.putExtra("hash", viwindow.read_hash());
	 		startActivity(i);
	    	overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);

		}
	}

	/**
	 * Filters the cached videos by author in the background, then redraws the grid on the UI
	 * thread.
	 */
	public class update_videos_async extends AsyncTask<Void, Void, Void> {

		int pending;
		String match = "";
		
		update_videos_async(String match) {this.match = match;}
		
		@Override
	    protected void onPreExecute() {

			Dialog = new ProgressDialog(context);
			gridView.setVisibility(View.GONE);
			// A fresh list per run, so counts from an earlier run are not carried over.
			myvideos = new ArrayList<String>();
			myvideos.clear();
			if (scrolllayout!= null) scrolllayout.setVisibility(View.GONE);
			loading_grid.setVisibility(View.VISIBLE);

		}

	    @Override
	    protected Void doInBackground(Void... params) {

	    	List<String> home_allvideos = new ArrayList<String>();
	    	// Friends' videos come first, then gardatix ones, and that order is kept in the grid.
	    	home_allvideos.addAll(Globals.home_viwindows_friends);
	    	home_allvideos.addAll(Globals.home_viwindows_gardatix);

	    	for (String videohash: home_allvideos) {
	    		// A video is kept when it is in the video cache and either its author or its
	    		// rcvfrom value equals the matched hash.
	    		if (Globals.home_viwindowCache.containsKey(videohash) && (Globals.home_viwindowCache.get(videohash).read_author().equals(match) || Globals.home_viwindowCache.get(videohash).rcvfrom.equals(match))) myvideos.add(videohash);
	    	}
	    	try {
	    		// Comparing against "[]" skips the refill when nothing matched, so videohashes
	    		// keeps its previous content.
	    		if (myvideos!= null && !myvideos.toString().equals("[]")) {
	    		
                	videohashes.clear();
	    			videohashes.addAll(myvideos);
	    			List<String> temp_authorhashes = new ArrayList<String>();
	    			// Only the one matched author is looked up.
	    			temp_authorhashes.add(match);
	     			update_alldata(myadapter, temp_authorhashes);
	    		}
	    	}
         	catch (ConcurrentModificationException e) {Log.d("mylogs", "Concurrent Modification exception in update videos async");}
	    	
	    	return null;
	    }

	    @Override
	    protected void onPostExecute(Void params) {
	    	
	    	if (Dialog!=null) Dialog.dismiss();
	    	
			myadapter = new ImageAdapter(context, videohashes, null);
	    	gridView.setAdapter(myadapter);
	    	// The title shows how many videos matched, e.g. 3 matches gives the screen title
	    	// followed by " (3)".
	    	if (actionbartitle != null) actionbartitle.setText(getString(R.string.friendsvideos_screentitle) + " (" + myvideos.size() + ")");
	    	change_columnwidth();
	    	loading_grid.setVisibility(View.GONE);
	    	gridView.setVisibility(View.VISIBLE);
			if (scrolllayout != null) scrolllayout.setVisibility(View.VISIBLE);

	    }
	}
}
