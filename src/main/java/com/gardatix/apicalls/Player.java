/*
 * Shows one video record in a player screen: a cover image, up to sixteen tappable vibit markers
 * placed along a time track, an action-bar header with the author and, for reshares, the sender,
 * and share or delete actions. onCreate binds the layout's views into static fields. It takes the
 * record from Globals.home_viwindowCache by the "hash" extra or, when opened from a link, fetches
 * it with get_myvideo using the hash and token from the URI path. Either route calls
 * openOptionsMenu and then process_everything, which loads images and names, sets video_ms through
 * update_videoduration, positions markers with getAttention_vibit and attaches listeners through
 * update_navbar_vibit. Short taps request a clip through GetViwindowVideoBits, whose results go to
 * the MessageHandler; long presses and double taps resolve a full video URL with PlayLongVideo and
 * start VideoPlayer.
 */
package com.gardatix.apicalls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is static so that update_navbar_vibit, play_vibit, getAttention_vibit and the static
 * task classes can reach it without an instance; each onCreate overwrites it, so the helpers act
 * on whatever the most recent onCreate stored.
 */
public class Player extends BaseActivity {

	/**
	 * The record being shown, set from the cache in onCreate or replaced by get_myvideo after a
	 * link fetch; listeners read this field when they fire, not when they are attached.
	 */
	static viwindow myvideo;
	/**
	 * Set to this activity in onCreate; the static helpers use it to reach the vibrator service,
	 * convert dp to pixels and show toasts, so they need onCreate to have run first.
	 */
	public static Context context;
	/**
	 * Playback view; every listener stops it before starting something new, and
	 * remove_all_callbacks uses its message queue.
	 */
	public static VideoView player_video;
	public static ResizableImageView player_image;
	public static FrameLayout player_frame;
	public static Button player_videoplay;
	public RelativeLayout player_loading;
	public static TextView player_videoduration;
	/**
	 * Incremented by each tap on player_videoplay and read 500 ms later by the delayed check in
	 * process_everything; a value of 2 at that moment means a double tap, and the check then sets
	 * it back to 0.
	 */
	public static int numclicks; //per evitar conflictes entre el click i el long_press quan l'usuari fa dos clicks seguits
	
	/**
	 * Marker N stands for vibit N: its thumbnail is keyed by the video hash plus "-N", its
	 * position comes from getAttention_vibit, and its listeners and visibility come from
	 * update_navbar_vibit.
	 */
	public static ImageView player_vibit1;
	public static ImageView player_vibit2;
	public static ImageView player_vibit3;
	public static ImageView player_vibit4;
	public static ImageView player_vibit5;
	public static ImageView player_vibit6;
	public static ImageView player_vibit7;
	public static ImageView player_vibit8;
	public static ImageView player_vibit9;
	public static ImageView player_vibit10;
	public static ImageView player_vibit11;
	public static ImageView player_vibit12;
	public static ImageView player_vibit13;
	public static ImageView player_vibit14;
	public static ImageView player_vibit15;
	public static ImageView player_vibit16;
	
	public static LinearLayout linearlayout;
	static LinearLayout share_video_tablet;
	static LinearLayout delete_video_tablet;
	/**
	 * Access token from the second segment of a link's path; onCreate resets it to the empty
	 * string, so without a link it stays empty. A non-empty value switches name and photo lookups
	 * to calls keyed by the video hash and is passed to every download and playback task.
	 */
	static String token;
	
	/**
	 * Built in process_everything from the views and the record; GetViwindowVideoBits reports to
	 * it, and the marker and play-button listeners read this field when tapped.
	 */
	static MessageHandler handler;
	
	/**
	 * Guards the global viwindow cache, the user's video list and the database delete done in
	 * async_delete; any other code that takes Player.readWriteLock shares the same lock.
	 */
	static ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	
	/**
	 * Total video length in milliseconds, written by update_videoduration; getAttention_vibit
	 * divides by it, so the duration has to be set before markers are positioned.
	 */
	public static long video_ms;
	/**
	 * Lays the markers out again with none enlarged; remove_all_callbacks drops any pending post
	 * of it from player_video.
	 */
	static Runnable attention_vibit_stop;
	static ActionBar actionbar;
    private MenuItem sharevideo, deletevideo;
    static MenuInflater myinflater;
    /**
     * Holds "owner", "public", "reshare" or null, chosen in onCreate from the record;
     * onCreateOptionsMenu uses it to decide which of share and delete to show. On the link path it
     * is never set, so both items stay hidden.
     */
    static String videostate;
    
    /**
     * Header views found inside the action view of the first menu item by onCreateOptionsMenu;
     * they are null until that has run, and process_everything writes names and photos into them.
     */
    public ImageView player_authorimage, player_rcvfromimage;
    public TextView player_authorname, player_rcvfromname;
    
    
    /**
     * Built on the thread running onCreate, so a Message posted to it from any thread shows its
     * obj string as a long toast on that thread.
     */
    public Handler toastHandler;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// TV and Magicbox devices get a separate layout; the lookups below use the same view ids
    	// for both and cast without null checks.
    	if (!Globals.isTV && !Globals.isMagicbox){
    		setContentView(R.layout.player_layout);
    	}
    	else{
    		setContentView(R.layout.player_layout_tv);
    	}
    	actionbar = getSupportActionBar();
    	actionbar.setDisplayShowCustomEnabled(true); 
    	actionbar.setDisplayShowTitleEnabled(true);  
        if(actionbar!=null){
        	actionbar.setDisplayHomeAsUpEnabled(true);
        }
        //per aplicar el canvi de font
    	ViewGroup vg = (ViewGroup) findViewById(R.id.parent);
	    // Applies the app font to every TextView under the view with id parent.
	    Globals.setFontForAllTextViewsInHierarchy(vg);
	    
        context = this;
        player_image = (ResizableImageView) findViewById(R.id.player_image);
        player_frame = (FrameLayout) findViewById(R.id.player_frame);
        player_videoplay = (Button) findViewById(R.id.player_videoplay);
        player_loading = (RelativeLayout) findViewById(R.id.play_loadingicon);
        // numclicks is static, so it is reset here to drop taps counted by an earlier instance.
        numclicks=0; Log.d("player", "num clics " + numclicks);
        player_videoduration = (TextView) findViewById(R.id.player_videoduration);
        // Placeholder text until update_videoduration writes the real length.
        player_videoduration.setText("mm:ss");
        player_vibit1 = (ImageView) findViewById(R.id.player_vibit1);
        player_vibit2 = (ImageView) findViewById(R.id.player_vibit2);
        player_vibit3 = (ImageView) findViewById(R.id.player_vibit3);
        player_vibit4 = (ImageView) findViewById(R.id.player_vibit4);
        player_vibit5 = (ImageView) findViewById(R.id.player_vibit5);
        player_vibit6 = (ImageView) findViewById(R.id.player_vibit6);
        player_vibit7 = (ImageView) findViewById(R.id.player_vibit7);
        player_vibit8 = (ImageView) findViewById(R.id.player_vibit8);
        player_vibit9 = (ImageView) findViewById(R.id.player_vibit9);
        player_vibit10 = (ImageView) findViewById(R.id.player_vibit10);
        player_vibit11 = (ImageView) findViewById(R.id.player_vibit11);
        player_vibit12 = (ImageView) findViewById(R.id.player_vibit12);
        player_vibit13 = (ImageView) findViewById(R.id.player_vibit13);
        player_vibit14 = (ImageView) findViewById(R.id.player_vibit14);
        player_vibit15 = (ImageView) findViewById(R.id.player_vibit15);
        player_vibit16 = (ImageView) findViewById(R.id.player_vibit16);
        player_video = (VideoView) findViewById(R.id.player_video);
        linearlayout = (LinearLayout)findViewById(R.id.linearlayoutid);
        // Static fields outlive the activity, so videostate and token are reset here to keep an
        // earlier video's values from leaking into this one.
        videostate = null;
        context=this;
        token="";
        Log.d("player", "mes layouts");
        
        toastHandler = new Handler() {
    		
            @Override
            public void handleMessage(Message msg) {
            	String message = (String)msg.obj;
            	Toast.makeText(Player.this, message, Toast.LENGTH_LONG).show();
            	Log.d("player", "Toast amb el missatge " + message);
            }
    		
    	};
        
        
        Log.d("mylogs", "PRocessing the player view");
        // Cal llegir les dades del VIWINDOW. I del USUARI
        
        
        Intent intent = getIntent();
        // Only an in-memory cache lookup; a hash that is not cached gives null and sends control
        // to the link handling below.
        myvideo = get_data(intent);
        
        if(myvideo==null || myvideo.equals("")){
	        Log.d("fromweb", "Myvideo is null");
	    
	    	// For a link, the path segments carry the video hash and then the token; for example,
	    	// the path "/abc/def" gives hash "abc" and token "def".
	    	Uri data = intent.getData();
	    	if(data != null){
	            List<String> params = data.getPathSegments();
	            
	            String hash =null;
	            if(params.size()>0)
	            	hash = params.get(0);
	            if(params.size()>1)
	            	token = params.get(1);
		        // With a single segment the token stays the empty string set above, so the fetch
		        // runs with the hash alone; with no segments hash is null and the user is sent to
		        // MainActivity instead.
		        if(hash!=null && token!=null){
		        	// get_myvideo shows a progress dialog, fetches the record and then runs the
		        	// same openOptionsMenu and process_everything steps as the cached path.
		        	get_myvideo task = new get_myvideo();
		        	task.execute(hash, token);
		        }
		        else{
    				Intent i = new Intent(this, MainActivity.class);
    				startActivity(i);
    				i.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
    				finish();
		        }
	        }
	        else{
	        	//sense dades: l'usuari ve d'haver tancat l'app
	        	Log.d("fromweb", "User came from killing app");
	        	// No usable extra and no link data leaves nothing to show, so Home is opened and
	        	// this screen closes.
	        	Intent i = new Intent(this, Home.class);
	        	startActivity(i);
	        	i.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
	        	finish();
	        }
        }
        else{
        	if(myvideo != null)
		    {
		    	// The owner check comes first, so a public video owned by the viewer gets "owner"
		    	// and both menu items; a video that is neither owned, public nor reshareable
		    	// leaves videostate null.
		    	if(myvideo.read_author().equals(Globals.user_hash))
		            videostate="owner";
		        else if(myvideo.is_public()==true)
		        	videostate="public";
		        else if(myvideo.is_reshareable()==true)
		        	videostate="reshare";
		    	
		    	// Requests the options menu; onCreateOptionsMenu is where the header views written
		    	// by process_everything are looked up, and where videostate decides the visible
		    	// items.
		    	openOptionsMenu();
		    	
		    	process_everything();
		    	
		    }
		    else{
		    	Toast.makeText(this, "Sorry, this video is not available.", Toast.LENGTH_LONG).show();
		    }
        }
	}
	
	/**
	 * Fills the screen from myvideo and attaches all player listeners. It uses the static views
	 * bound in onCreate and the header views from onCreateOptionsMenu, and it can run again after
	 * get_myvideo replaces the record, since listeners set again replace the earlier ones.
	 */
	public void process_everything()
	{
		if(myvideo != null){
		
			String videohash = myvideo.read_hash();
			String authorhash = myvideo.read_author();
			String rcvhash = myvideo.rcvfrom;
	    	String viwindow_image_type = "viwindow";
	    	// Both disk caches are global and created on first use, so later screens reuse the
	    	// same instances.
	    	if(Globals.Video_SlowCache==null)
	      		Globals.Video_SlowCache = new DiskLruVideoCache(Globals.context, "video", Globals.BIG_IO_CACHE_SIZE);
	    	if(Globals.Image_SlowCache==null)
	      		Globals.Image_SlowCache = new DiskLruImageCache(Globals.context, "viwindow", Globals.IO_CACHE_SIZE, Bitmap.CompressFormat.JPEG, Globals.IMAGECOMPRESSION);
	    	
	    	// The cover image is keyed by the video hash plus "-original"; processed and
	    	// lastcached are passed along with the request.
	    	if(myvideo.lastcached==null)
	    		Globals.Image_SlowCache.loadBitmap(videohash+"-original", player_image, myvideo.processed, null, viwindow_image_type, player_loading, token);
	    	else
	    		Globals.Image_SlowCache.loadBitmap(videohash+"-original", player_image, myvideo.processed, myvideo.lastcached, viwindow_image_type, player_loading, token);
	    	
	    	
	    	//Carreguem la imatge del propietari.
	    	if(token!=null && !token.equals(""))
	    		Globals.Image_SlowCache.loadBitmap(videohash+"-user", player_authorimage, null, null, "photo", player_loading, token);
	   		else{
	   			// Without a token the author's photo is keyed by the author hash, and a reshared
	   			// video also loads the sender's photo into player_rcvfromimage; with a token a
	   			// single photo keyed by the video hash plus "-user" is loaded instead.
	   			Globals.Image_SlowCache.loadBitmap(authorhash, player_authorimage, null, null, "photo", player_loading, token);
	   			if(myvideo.is_reshared())
			    	Globals.Image_SlowCache.loadBitmap(rcvhash, player_rcvfromimage, null, null, "photo", player_loading, token);
	   		}
	   		
	    	
	    	//////Personalitzem el TextView segons el User_hash
	    	
	    	
	    	if(Globals.user_hash!=null && authorhash.equals(Globals.user_hash)){
	    		// The viewer's own videos show "You"; other names come from Globals.home_userCache
	    		// or, when missing, from a GetPlayerUserInfo task that stores the name in the
	    		// cache and writes the TextView when it finishes.
	    		player_authorname.setText("You");
	    	}
	    	else{
		    	///buscar l'autor a la User Cache
		        if(!Globals.home_userCache.isEmpty() && Globals.home_userCache.containsKey(authorhash)){
		             player_authorname.setText(Globals.home_userCache.get(authorhash).get_name());
		        }
		        else{
		    		//I ara cridem al webservice per a obtenir-li el nom
		        	if(token!=null && !token.equals("")){
		        		// With a token the lookup is keyed by the video hash and uses the
		        		// unauthenticated call; without one it searches by author hash.
		        		GetPlayerUserInfo mytask = new GetPlayerUserInfo(player_authorname, videohash, token);
		        		mytask.execute();
		        	}
		        	else{
		        		GetPlayerUserInfo mytask = new GetPlayerUserInfo(player_authorname, authorhash, null);
			    		mytask.execute();
		        	}
		        }
		        	
		        	
	        	// The sender header is used only when rcvfrom is set and differs from the author;
	        	// the header then alternates between the two.
	        	if(rcvhash!=null && !rcvhash.equals("") && !rcvhash.equals(authorhash)){
	        		//si hi ha un receptor definit i diferent mostrem el cicle entre autor i receptor
	        		if(!Globals.home_userCache.isEmpty() && Globals.home_userCache.containsKey(rcvhash))
	   	             	player_rcvfromname.setText("via "+Globals.home_userCache.get(rcvhash).get_name());
	   		        else{
	   		        	if(token!=null && !token.equals("")){
	   		        		GetPlayerUserInfo mytask = new GetPlayerUserInfo(player_rcvfromname, videohash, token);
	   		        		mytask.execute();
	   		        	}
	   		        	else{
	   		        		GetPlayerUserInfo mytask = new GetPlayerUserInfo(player_rcvfromname, rcvhash, null);
	   			    		mytask.execute();
	   		        	}
	   		        	
	   		        }
	   		        // Kept in a field so onDestroy can remove every pending post of the rotation.
	   		        mhandler = new Handler();
	   		        mhandler.post(new Runnable() {
	   		            @Override
	   		            public void run() {
	   		            	// The first run happens at once through post, so the sender shows
	   		            	// first: x of 0 shows the sender and sets 1, the run five seconds
	   		            	// later shows the author and sets 0, and so on.
	   		            	if(x==0){
	   		            		player_authorname.setVisibility(View.GONE);player_authorimage.setVisibility(View.GONE);
	   		            		player_rcvfromname.setVisibility(View.VISIBLE);player_rcvfromimage.setVisibility(View.VISIBLE);
	   		            		x=1;
	   		            		
	   		            	}
	   		            	else{
	   		            		player_authorname.setVisibility(View.VISIBLE);player_authorimage.setVisibility(View.VISIBLE);
	   		            		player_rcvfromname.setVisibility(View.GONE);player_rcvfromimage.setVisibility(View.GONE);
	   		            		x=0;
	   		            		
	   		            	}
	   		            	
	   		            	
	   		                // The 5000 ms delay is how long each header stays on screen before the
	   		                // swap.
	   		                mhandler.postDelayed(this, 5000);
	   		                
	   		            }
	   		        });
	        	}
	    		
	   		     if(!Globals.home_userCache.isEmpty() && Globals.home_userCache.containsKey(authorhash)){
	   	             player_authorname.setText(Globals.home_userCache.get(authorhash).get_name());
	   		     }
	   		     else{
	     			//I ara cridem al webservice per a obtenir-li el nom
	   				if(token!=null && !token.equals("")){
		        		GetPlayerUserInfo mytask = new GetPlayerUserInfo(player_authorname, videohash, token);
		        		mytask.execute();
		        	}
		        	else{
		        		GetPlayerUserInfo mytask = new GetPlayerUserInfo(player_authorname, authorhash, null);
		        		mytask.execute();
		        	}
		      	     
	   		     }
	    	}
	    	
	    	
	    	// The stop time of entry 0 is read as seconds and becomes video_ms; this has to come
	    	// before getAttention_vibit, which divides by video_ms.
	    	update_videoduration(myvideo.read_stoptime_original(0));
	    	Log.d("player", "Video length" + myvideo.read_stoptime_original(0));
	    	
	    	/** here we have to calculate the posicion where should the vibit be located **/
	    	getAttention_vibit(0, myvideo, player_vibit1, player_vibit2, player_vibit3, player_vibit4, player_vibit5, player_vibit6, player_vibit7, player_vibit8, player_vibit9, player_vibit10, player_vibit11, player_vibit12, player_vibit13, player_vibit14, player_vibit15, player_vibit16);
	    	
	    	// getAttention_vibit with index 0 above enlarges no marker. Listeners go on marker 1
	    	// here and on markers 2 to n-1 in the loop, n being read_vibits(); with n of 5 that is
	    	// markers 1 to 4, and with n of 1 only marker 1.
	    	update_navbar_vibit(1);
	        
	        for(int i=2;i<myvideo.read_vibits();i++){
            	update_navbar_vibit(i);
            	Log.d("mylogs", "NavBar updated for vibit " + i);
            }
	    	
	    	
	        // Created after the listeners above are attached but before any tap can run them; they
	        // read the handler field when clicked.
	        handler = new MessageHandler(this, player_video, player_image, player_loading, player_frame, player_videoplay, 
	        		myvideo, null, player_vibit1, player_vibit2, player_vibit3, player_vibit4, player_vibit5, player_vibit6, 
	        		player_vibit7, player_vibit8, player_vibit9, player_vibit10, player_vibit11, player_vibit12, player_vibit13, 
	        		player_vibit14, player_vibit15, player_vibit16);
	        
	        
	        Log.d("imgthumb", "Myvideo number of vibits " + myvideo.read_vibits());
	        String pro;
	        pro = "";
	        
	        // With exactly one vibit, marker 1 is loaded with type "video" instead of "vibit1".
	        if(myvideo.read_vibits()==1)
	        	putImage(player_vibit1, myvideo.read_hash()+"-1", myvideo.processed, myvideo.lastcached, "video", player_loading);
	        	
	        // Marker k gets its thumbnail when read_vibits()-1 is greater than k-1, that is when k
	        // is below read_vibits(); with 4 vibits markers 1 to 3 load, keyed by the hash plus
	        // "-1" to "-3". pro is empty, so the type is just "vibit" plus k.
	        if(myvideo.read_vibits()-1>0)
	        	putImage(player_vibit1, myvideo.read_hash()+"-1", myvideo.processed, myvideo.lastcached, pro+"vibit1", player_loading);
	        	
	        if(myvideo.read_vibits()-1>1)
	        	putImage(player_vibit2, myvideo.read_hash()+"-2", myvideo.processed, myvideo.lastcached, pro+"vibit2", player_loading);
	        
	        if(myvideo.read_vibits()-1>2)
	        	putImage(player_vibit3, myvideo.read_hash()+"-3", myvideo.processed, myvideo.lastcached, pro+"vibit3", player_loading);

	        if(myvideo.read_vibits()-1>3)
	        	putImage(player_vibit4, myvideo.read_hash()+"-4", myvideo.processed, myvideo.lastcached, pro+"vibit4", player_loading);

	        if(myvideo.read_vibits()-1>4)
	        	putImage(player_vibit5, myvideo.read_hash()+"-5", myvideo.processed, myvideo.lastcached, pro+"vibit5", player_loading);
	        
	        if(myvideo.read_vibits()-1>5)
	        	putImage(player_vibit6, myvideo.read_hash()+"-6", myvideo.processed, myvideo.lastcached, pro+"vibit6", player_loading);
	        
	        if(myvideo.read_vibits()-1>6)
	        	putImage(player_vibit7, myvideo.read_hash()+"-7", myvideo.processed, myvideo.lastcached, pro+"vibit7", player_loading);
	        
	        if(myvideo.read_vibits()-1>7)
	        	putImage(player_vibit8, myvideo.read_hash()+"-8", myvideo.processed, myvideo.lastcached, pro+"vibit8", player_loading);
	        
	        if(myvideo.read_vibits()-1>8)
	        	putImage(player_vibit9, myvideo.read_hash()+"-9", myvideo.processed, myvideo.lastcached, pro+"vibit9", player_loading);
	        
	        if(myvideo.read_vibits()-1>9)
	        	putImage(player_vibit10, myvideo.read_hash()+"-10", myvideo.processed, myvideo.lastcached, pro+"vibit10", player_loading);
	        
	        if(myvideo.read_vibits()-1>10)
	        	putImage(player_vibit11, myvideo.read_hash()+"-11", myvideo.processed, myvideo.lastcached, pro+"vibit11", player_loading);
	        
	        if(myvideo.read_vibits()-1>11)
	        	putImage(player_vibit12, myvideo.read_hash()+"-12", myvideo.processed, myvideo.lastcached, pro+"vibit12", player_loading);
	        
	        if(myvideo.read_vibits()-1>12)
	        	putImage(player_vibit13, myvideo.read_hash()+"-13", myvideo.processed, myvideo.lastcached, pro+"vibit13", player_loading);
	        
	        if(myvideo.read_vibits()-1>13)
	        	putImage(player_vibit14, myvideo.read_hash()+"-14", myvideo.processed, myvideo.lastcached, pro+"vibit14", player_loading);
	        
	        if(myvideo.read_vibits()-1>14)
	        	putImage(player_vibit15, myvideo.read_hash()+"-15", myvideo.processed, myvideo.lastcached, pro+"vibit15", player_loading);
	        
	        if(myvideo.read_vibits()-1>15)
	        	putImage(player_vibit16, myvideo.read_hash()+"-16", myvideo.processed, myvideo.lastcached, pro+"vibit16", player_loading);
	
	        // Layout and listener wiring run a second time after the thumbnails are requested;
	        // setOnClickListener and setOnLongClickListener replace earlier listeners, so each
	        // marker still has one of each.
	        getAttention_vibit(0, myvideo, player_vibit1, player_vibit2, player_vibit3, player_vibit4, player_vibit5, player_vibit6, player_vibit7, player_vibit8, player_vibit9, player_vibit10, player_vibit11, player_vibit12, player_vibit13, player_vibit14, player_vibit15, player_vibit16);
	
	        
			for(int i=1;i<myvideo.read_vibits();i++){
					update_navbar_vibit(i);
					Log.d("mylogs", "NavBar updated for vibit " + i);
			}
			
	
			// Touches on the video frame go to myOnTouchListener with the same views, record and
			// token.
			player_frame.setClickable(true);
			
			player_frame.setOnTouchListener(new myOnTouchListener(myvideo, player_video, player_image, player_videoplay, null, player_vibit1, player_vibit2, player_vibit3, player_vibit4, player_vibit5, player_vibit6, player_vibit7, player_vibit8, player_vibit9, player_vibit10, player_vibit11, player_vibit12, player_vibit13, player_vibit14, player_vibit15, player_vibit16, this, token)); 
			
			player_videoplay.setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
	               	Handler myHandler = new Handler();
	               	// Each tap adds one and schedules its own check 500 ms later. For a double tap
	               	// the first check sees 2, starts the full video from the beginning and resets
	               	// to 0, so the second check sees 0 and does nothing. A single tap is seen as
	               	// 1; three quick taps leave 3 at the first check, which matches neither case.
	               	numclicks++;
	               	
	           		myHandler.postDelayed(new Runnable() {
	                   	
	                   	@Override
	                   	public void run() {
	                    	if(numclicks==2){
	                    		PlayLongVideo mytask = new PlayLongVideo(Player.this, myvideo.read_hash(), 0, token, myvideo.read_author());
	                    		mytask.execute();
	                    		}
	                        else if(numclicks==1){
	                        	// A single tap toggles: a playing video is stopped and its pending
	                        	// callbacks removed; otherwise the clip before vibit 1 is
	                        	// requested.
	                        	if (player_video.isPlaying()) {
		                            player_video.stopPlayback();
		                            remove_all_callbacks();
		                        }
	                        	else{    
		                        	int time = 0;
		                        	// That clip runs from 0 ms to the start of vibit 1, so a start
		                        	// time of "2.5" seconds gives timestop 2500; 17 is passed
		                        	// where GetViwindowVideoBits takes a vibit number.
		                        	double timefl = Float.parseFloat(myvideo.read_starttime(1)) * 1000;
		                        	int timestop = (int) Math.round(timefl);
		                        	String video_url=Globals.VIDEOSTORAGEURL+myvideo.read_hash()+".mp4";
		                        	String viwindow_type = "viwindow";
		            	    		// If the URL is already listed in Globals.VideoDownloadsList,
		            	    		// no new GetViwindowVideoBits is started and the waiting
		            	    		// message is shown instead.
		            	    		if(!Globals.VideoDownloadsList.contains(video_url)){
		            	    			new GetViwindowVideoBits(myvideo.read_hash(), video_url, time, timestop, 17, viwindow_type, handler, false, token).execute();
		            	    		}
		            	    		else{
		            	    			Toast.makeText(Player.this, getString(R.string.home_downloadvideo_waiting), Toast.LENGTH_LONG).show();
		            	    		}
	                        	}
	                        
	                        }
	                   		
	                   		// Reset after every check so the next tap starts a new count.
	                   		numclicks = 0;
	                   	}
	               	}, 500);
	            }
	
	        });
			
			// A long press vibrates for 50 ms and plays the full video from 0; returning true
			// consumes the event so the click listener does not also run.
			player_videoplay.setOnLongClickListener(new View.OnLongClickListener(){
	
				@Override
				public boolean onLongClick(View arg0) {
					//on long click play the full video
					Log.d("mylogs", "repro long");
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
		       		v.vibrate(50);
					
	                PlayLongVideo mytask = new PlayLongVideo(Player.this, myvideo.read_hash(), 0, token, myvideo.read_author());
	                mytask.execute();
					
					return true;
				}
				
			});
			
			// Only created here; remove_all_callbacks removes it from player_video's queue if it
			// was posted.
			attention_vibit_stop = new Runnable() {
				public void run() {
					getAttention_vibit(0, myvideo, player_vibit1, player_vibit2, player_vibit3, player_vibit4, player_vibit5, player_vibit6, player_vibit7, player_vibit8, player_vibit9, player_vibit10, player_vibit11, player_vibit12, player_vibit13, player_vibit14, player_vibit15, player_vibit16);
					Log.d("mylogs", "Going to restart vibits");
					}
				};
		}
		else{
			Log.e("mylogs", "Video was null");
		}
	}
	
    /**
     * Removes only pending posts of attention_vibit_stop from the playback view; other queued work
     * stays.
     */
    public static void remove_all_callbacks(){
		player_video.removeCallbacks(attention_vibit_stop);
	}
    
    @Override
    public void onPause() {
	    super.onPause();
    }

    @Override
    public void onDestroy() {
	    super.onDestroy();
	    // The header rotation reposts itself; it ends with the screen.
	    if(mhandler!=null) mhandler.removeCallbacksAndMessages(null);
    }
    
    //Menu i opcions
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	        // The menu is used by position: item 0 carries the header action view and items 1 and
	        // 2 are share and delete, so reordering the menu layout breaks these lookups.
	        getSupportMenuInflater().inflate(R.layout.player_menu, menu);
	     
	        player_authorimage = (ImageView) menu.getItem(0).getActionView().findViewById(R.id.player_authorimage);
	        player_authorname = (TextView) menu.getItem(0).getActionView().findViewById(R.id.player_author);
	        player_rcvfromimage = (ImageView) menu.getItem(0).getActionView().findViewById(R.id.player_rcvfromimage);
	        player_rcvfromname = (TextView) menu.getItem(0).getActionView().findViewById(R.id.player_rcvfrom);
	        
	        sharevideo = menu.getItem(1);
	        deletevideo = menu.getItem(2);
	        // Share and delete start hidden and disabled; they are turned on only for a known
	        // videostate with a signed-in user.
	        sharevideo.setEnabled(false);
	        sharevideo.setVisible(false);
	        deletevideo.setEnabled(false);
	        deletevideo.setVisible(false);
	        
  			Log.d("mylogs", "This is my videostate" + videostate);
			
	        // A non-empty Globals.user_hash is required. Owners get share and delete; public and
	        // reshareable videos get share only.
	        if(videostate != null && (videostate.equals("public") || videostate.equals("owner") || videostate.equals("reshare")) && Globals.user_hash!=null && !Globals.user_hash.equals("")){
		        if(videostate.equals("public") || videostate.equals("reshare")){
		        	sharevideo.setEnabled(true);
		        	sharevideo.setVisible(true);
		        	deletevideo.setVisible(false);
		        	deletevideo.setEnabled(false);
		        }
		        else if(videostate.equals("owner")){
		        	sharevideo.setEnabled(true);
		        	sharevideo.setVisible(true);
		        	deletevideo.setEnabled(true);
		        	deletevideo.setVisible(true);
		        }
	        	
	        }
	        
	        return true;
	  }
	
	  /**
	   * Home closes the screen with slide-in and fade-out animations; delete and share act only
	   * when a record is loaded, and unknown ids go to the superclass.
	   */
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	        boolean handled = true;
	        int id = item.getItemId();
			if (id == R.id.player_menu_delete) {  
	            if(myvideo!=null)
	            	Menu_Delete(myvideo);
			}
			else if (id == android.R.id.home) {
				finish();
				this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
			}
			else if (id == R.id.player_menu_share) { 
				if(myvideo!=null)
		        	Menu_Share(myvideo);
			}
			else{
				return super.onOptionsItemSelected(item);
	        }

	        return handled;
	  }
	  
	/**
	 * The View argument is not read; this and DeleteVideo give a view-based route to the same
	 * share and delete actions as the menu.
	 */
	public void ShareVideo(View v){
		if(myvideo!=null)
			Menu_Share(myvideo);
	}
	
	public void DeleteVideo(View v){
		if(myvideo!=null)
			Menu_Delete(myvideo);
	}
	
	/**
	 * Wires marker i for i from 1 to 16; any other value does nothing. Each branch follows the
	 * same pattern, and the number passed to play_vibit and read_starttime_original must match the
	 * marker.
	 */
	private static void update_navbar_vibit(int i) {

		if(i==1){
			player_vibit1.setClickable(true);
			player_vibit1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// A tap stops any playback, drops pending callbacks and plays this vibit's
					// clip through play_vibit with the shared handler.
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(1, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit1.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					// A long press plays the full video from this vibit's original start,
					// converted to milliseconds: "12.34" seconds becomes 12340 after rounding.
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(1)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit1" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			
			// The marker is shown only once it has listeners.
			player_vibit1.setVisibility(View.VISIBLE);
		}
		else if(i==2){
			// Markers 2 to 16 repeat marker 1's wiring with their own index.
			player_vibit2.setClickable(true);
			player_vibit2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				    if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(2, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit2.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(2)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit2" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			player_vibit2.setVisibility(View.VISIBLE);
		}
		else if(i==3){

			player_vibit3.setClickable(true);
			player_vibit3.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(3, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit3.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(3)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit3" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			player_vibit3.setVisibility(View.VISIBLE);
		}
		else if(i==4){

			player_vibit4.setClickable(true);
			player_vibit4.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(4, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit4.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(4)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit4" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			player_vibit4.setVisibility(View.VISIBLE);
		}
		else if(i==5){

			player_vibit5.setClickable(true);
			player_vibit5.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(5, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit5.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(5)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit5" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			player_vibit5.setVisibility(View.VISIBLE);
		}
		else if(i==6){

			player_vibit6.setClickable(true);
			player_vibit6.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(6, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit6.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(6)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit6" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			player_vibit6.setVisibility(View.VISIBLE);
		}
		else if(i==7){

			player_vibit7.setClickable(true);
			player_vibit7.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(7, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit7.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(7)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit7" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			player_vibit7.setVisibility(View.VISIBLE);
		}
		else if(i==8){

			player_vibit8.setClickable(true);
			player_vibit8.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(8, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit8.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(8)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit8" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			player_vibit8.setVisibility(View.VISIBLE);
		}
		else if(i==9){

			player_vibit9.setClickable(true);
			player_vibit9.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(9, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit9.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(9)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit9" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			player_vibit9.setVisibility(View.VISIBLE);
		}
		else if(i==10){

			player_vibit10.setClickable(true);
			player_vibit10.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(10, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit10.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(10)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit10" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			player_vibit10.setVisibility(View.VISIBLE);
		}
		else if(i==11){

			player_vibit11.setClickable(true);
			player_vibit11.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(11, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit11.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(11)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit11" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			
			player_vibit11.setVisibility(View.VISIBLE);
		}
		else if(i==12){

			player_vibit12.setClickable(true);
			player_vibit12.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(12, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit12.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(12)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit12" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			player_vibit12.setVisibility(View.VISIBLE);
		}
		else if(i==13){

			player_vibit13.setClickable(true);
			player_vibit13.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(13, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit13.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(13)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit13" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			player_vibit13.setVisibility(View.VISIBLE);
		}
		else if(i==14){

			player_vibit14.setClickable(true);
			player_vibit14.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(14, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit14.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(14)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit14" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			player_vibit14.setVisibility(View.VISIBLE);
		}
		else if(i==15){

			player_vibit15.setClickable(true);
			player_vibit15.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(15, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit15.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(15)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit15" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			player_vibit15.setVisibility(View.VISIBLE);
		}
		else if(i==16){

			// Marker 16 is the last branch; vibit numbers above 16 have no marker view.
			player_vibit16.setClickable(true);
			player_vibit16.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}
					play_vibit(16, myvideo, player_video, player_image, "", handler);
				}
			});

			player_vibit16.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					Vibrator v = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
					v.vibrate(50);
					if (player_video.isPlaying()) {
	                    player_video.stopPlayback();
	                    remove_all_callbacks();
					}   
					Float timefl = Float.parseFloat(myvideo.read_starttime_original(16)) * 1000; 
					int time = Math.round(timefl);
            		Log.v("TVfunctions", "Player player_vibit16" + time);
					PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
            		mytask.execute();
					return true;
				}

			});
			player_vibit16.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Turns a Unix time in seconds, given as a decimal string, into one part of a date in the
	 * default locale and time zone: "day" gives two digits, "month" the abbreviated month name,
	 * "year" an apostrophe plus two digits. Any other type returns null, and a non-numeric string
	 * throws NumberFormatException.
	 */
	public static String get_videodate(String videodates, String type){
		
		String day_string,month_string,year_string;
		
    	long videodate = Long.parseLong(videodates);
		
    	// Seconds are multiplied by 1000 because Date counts milliseconds.
    	Date df = new Date(videodate*1000); 
		String niceDateStr = null;
		
    	day_string = new SimpleDateFormat("dd").format(df);
    	month_string = new SimpleDateFormat("MMM").format(df);
    	year_string = "'"+new SimpleDateFormat("yy").format(df);
		
		if(type.equals("day"))
			niceDateStr = day_string;
		else if(type.equals("month"))
			niceDateStr = month_string;
		else if(type.equals("year"))
			niceDateStr = year_string;

		return niceDateStr;
	}
	
	/**
	 * Looks only in Globals.home_viwindowCache; an uncached hash gives null rather than a network
	 * fetch.
	 */
	public static viwindow get_data(Intent i){
		String hash = i.getStringExtra("hash");
		
		if(Globals.home_viwindowCache.containsKey(hash))
			return Globals.home_viwindowCache.get(hash);
		else
			return null;
	}
	
	public void onClickGoBack(View button){
	}
	
	@Override
	public void onBackPressed() 
	{
		// Closes with the same animations as the Home button instead of the default transition.
		finish();
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
		return;
	}
	

	/**
	 * Opens the Share screen for this hash with no animation.
	 */
	public void Menu_Share(viwindow mviwindow){
		Intent i = new Intent(this, Share.class);
		i.putExtra("hash", mviwindow.read_hash()); 
		i.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
		startActivity(i);
	}
	
	/**
	 * Asks for confirmation first; only the positive button starts async_delete, and the negative
	 * button just closes the dialog.
	 */
	public void Menu_Delete(final viwindow mviwindow){
		
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle(getString(R.string.delete_dialogtitle));
		myAlertDialog.setMessage(getString(R.string.delete_dialogmessage));

		DialogInterface.OnClickListener okclick = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface arg0, int arg1) {
	        	async_delete task = new async_delete();
	        	
	      		// When Globals.alreadyuploaded is set, the delete is put on the serial executor on
	      		// Honeycomb and later, so it runs one at a time with other tasks there; older
	      		// versions use plain execute.
	      		if(!Globals.alreadyuploaded){
		      		task.execute(mviwindow.read_hash()); 
	      		}
		      	else{
		      		Log.i("TVfunctions", "entra a l'else");
			      	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				    {
				    	task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, mviwindow.read_hash());
				    }
				    else
				    {
				    	task.execute(mviwindow.read_hash());
				    }		        		
		      	}
	        }
	    };
	    myAlertDialog.setPositiveButton(getString(R.string.dialog_delete), okclick);
		    
		myAlertDialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

		    public void onClick(DialogInterface arg0, int arg1) {
		    }
		});
		
		// show dialog
		myAlertDialog.show();
	}
	
	/**
	 * Deletes the video on the server and, on success, removes its local copies and closes the
	 * screen. A 200 code is success, -2 carries a message that is shown as is, and anything else
	 * shows a generic failure.
	 */
	public class async_delete extends AsyncTask<String, String, HTTPCalls.HTTPResponse>{
		
		
	    private ProgressDialog Dialog = new ProgressDialog(Player.this);
	    String hash;
	    
	    @Override
	    protected void onPreExecute() {
	        Dialog.setMessage(getString(R.string.delete_waiting));
	        Dialog.setCancelable(false);
	        Dialog.show();
	    }

		@Override
		public HTTPCalls.HTTPResponse doInBackground(String... params) {
	        
			// Kept in a field so onPostExecute cleans up under the same key.
			hash = params[0];
			Log.d("delete", "hash: " + hash);
			HTTPCalls.HTTPResponse result = HTTPCalls.delete_video(hash);
			// A 449 answer triggers a login and one retry.
			if(result.responsecode==449){
    			HTTPCalls.request_login(Globals.user_username, Globals.user_password, Dialog);
    			result = HTTPCalls.delete_video(hash);
    			Log.d("delete", "result: " + result.responsecode);
    		}
			return result;
			
		}

	    @Override
	    protected void onPostExecute(HTTPCalls.HTTPResponse result) {
	    	Dialog.dismiss();
	        if (result.responsecode==200){
				Toast.makeText(Player.this, getString(R.string.delete_ok), Toast.LENGTH_LONG).show();
				try{
					// Removal from the viwindow cache happens under the write lock.
					Player.readWriteLock.writeLock().lock();
					Globals.home_viwindowCache.remove(hash);
				}
				finally{
					Player.readWriteLock.writeLock().unlock();
				}
				// The read lock is released before the write lock is taken, because a
				// ReentrantReadWriteLock cannot upgrade a held read lock, and asking for the write
				// lock while holding it would block forever.
				Player.readWriteLock.readLock().lock();
				if(Globals.home_viwindows_my.contains(hash)){
					Player.readWriteLock.readLock().unlock();
					try{
						Player.readWriteLock.writeLock().lock();
						Globals.home_viwindows_my.remove(hash);
						
					}
					finally{
						Player.readWriteLock.writeLock().unlock();
					}
				}
				else
					Player.readWriteLock.readLock().unlock();
		        
				// Cached images are cleared only when the plain hash, "-1" or "-original" key is
				// present; then the plain, "-1" to "-16" and "-original" keys are all removed,
				// plus the cached video under the plain hash.
				if(Globals.Image_SlowCache.containsKey(hash) || Globals.Image_SlowCache.containsKey(hash+"-1") || Globals.Image_SlowCache.containsKey(hash+"-original")){
		        	Log.v("delete", "Image_SlowCache contains " + hash);
		        	Globals.Image_SlowCache.removeCache(hash);
					Globals.Image_SlowCache.removeCache(hash+"-10");
					Globals.Image_SlowCache.removeCache(hash+"-11");
					Globals.Image_SlowCache.removeCache(hash+"-12");
					Globals.Image_SlowCache.removeCache(hash+"-13");
					Globals.Image_SlowCache.removeCache(hash+"-14");
					Globals.Image_SlowCache.removeCache(hash+"-15");
					Globals.Image_SlowCache.removeCache(hash+"-16");
					Globals.Image_SlowCache.removeCache(hash+"-1");
					Globals.Image_SlowCache.removeCache(hash+"-2");
					Globals.Image_SlowCache.removeCache(hash+"-3");
					Globals.Image_SlowCache.removeCache(hash+"-4");
					Globals.Image_SlowCache.removeCache(hash+"-5");
					Globals.Image_SlowCache.removeCache(hash+"-6");
					Globals.Image_SlowCache.removeCache(hash+"-7");
					Globals.Image_SlowCache.removeCache(hash+"-8");
					Globals.Image_SlowCache.removeCache(hash+"-9");
					Globals.Image_SlowCache.removeCache(hash+"-original");
					
					
					if(Globals.Video_SlowCache.containsKey(hash)){
						Log.d("delete", "Removed video from cache");
						Globals.Video_SlowCache.removeCache(hash);
					}
		        }
				else{
					Log.v("delete", "Image_SlowCache do not contain " + hash);
				}
				
				// Sets Globals.should_update_grid so code that reads it can rebuild its grid
				// without the deleted video.
				Globals.should_update_grid = true;
				
		        
		        try{
					Player.readWriteLock.writeLock().lock();
			        // The database row is deleted under the same write lock as the caches; finish
			        // then leaves the player.
			        Globals.db.deleteViwindow(hash);
			        Log.d("delete", "deleting from db...");
				}finally{
					Player.readWriteLock.writeLock().unlock();
				}
		        
		        finish();
		        
			}
			else if (result.responsecode ==-2){
				Toast.makeText(Player.this, result.response, Toast.LENGTH_LONG).show();
		        	
			}
			else{
	    		Toast.makeText(Player.this, getString(R.string.delete_ko), Toast.LENGTH_LONG).show();
			}
	    }
	}


	/**
	 * Fetches one record by hash and token for a link, shows a blocking progress dialog meanwhile,
	 * then hands over to process_everything.
	 */
	public class get_myvideo extends AsyncTask<String, String, HTTPCalls.HTTPGetVideosResponse>{
		
		
	    private ProgressDialog Dialog = new ProgressDialog(Player.this);
	    /**
	     * These fields shadow Player.token inside the task; the outer static token was already set
	     * in onCreate from the same path.
	     */
	    String hash, token;
	    List<viwindow> temp;
	    
	    @Override
	    protected void onPreExecute() {
	        Dialog.setMessage("Loading video. Please wait..");
	        Dialog.setCancelable(false);
	        Dialog.show();
	    }

		@Override
		public HTTPCalls.HTTPGetVideosResponse doInBackground(String... params) {
	        
			hash = params[0];
			token = params[1];

		 	HTTPCalls.HTTPGetVideosResponse resp;
		 	// Both values go into the query as given: hash "abc" and token "def" give
		 	// "?hash=abc&token=def".
		 	String addon = "?hash="+hash+"&token="+ token;
		 	resp = HTTPCalls.getVideos(addon);
		 	// A 440 answer triggers a login and one retry.
		 	if(resp.responsecode==440){
		 		HTTPCalls.request_login(Globals.user_username, Globals.user_password, Dialog);
		 		resp = HTTPCalls.getVideos(addon);
		 	}
				return resp;
			
		}

	    @Override
	    protected void onPostExecute(HTTPCalls.HTTPGetVideosResponse result) {
	    	if(result.responsecode==200){
		        if(result.mylist!=null){
		        	// Each record in the list overwrites myvideo, so the last one wins; an empty
		        	// list or a failed call leaves it as it was, which is null on this path.
		        	for(final viwindow myviwin : result.mylist){
		        		myvideo = myviwin;
		        	}
		        	
				}
			}
			if(Dialog!=null)
	        	Dialog.dismiss();
			
			// The menu's header views must exist before process_everything runs.
			openOptionsMenu();
			// Without a record a toast reports it and the screen stays open with its placeholders.
			if(myvideo!=null)
				process_everything();
			else
				Toast.makeText(Player.this, "Sorry, this video is not available.", Toast.LENGTH_LONG).show();
		}
		

	}

 
    
    /**
     * Resolves a playable location for the "viwindow" form of a video and opens VideoPlayer at the
     * given seek. A local file named by the cached record's video_path is used when it exists;
     * otherwise the server is asked for an mp4 URL.
     */
    static class StreamViwindow extends AsyncTask<String, String, HTTPCalls.HTTPResponse>{
		
		ProgressDialog mydialog;
		Context context;
		String hash;
		Integer seek;
		String token;
		
			
		public StreamViwindow(Context mcontext, String mhash, int mseek, String token){
			context = mcontext;
			hash = mhash;
			seek = mseek;
			this.token = token;
		}
		
		protected void onPreExecute() {
			mydialog = new ProgressDialog(context);
		    mydialog.setCancelable(false);
		    mydialog.setTitle(R.string.loading);
		    mydialog.show();
			
		}

		@Override
		protected HTTPCalls.HTTPResponse doInBackground(String... params) {
	        HTTPCalls.HTTPResponse myresp;
	        String video_path = "";
	        Boolean local = false;
			
			if(Globals.home_viwindowCache.containsKey(hash)){
    			video_path = Globals.home_viwindowCache.get(hash).video_path;
    		}
    		
    		// A path counts only if it is non-empty and the file exists; otherwise the server is
    		// asked.
    		if(video_path!=null && !video_path.equals("")){
    				File f = new File(video_path.toString());
    	    		if(f.exists()){
    	    			local = true;
    	    		}
    			}
    			
    		if(local){
    			// The local path is wrapped as a 200 response so onPostExecute treats it like a
    			// URL.
    			myresp = new HTTPCalls.HTTPResponse(200, video_path);
    		}
    		else{
				String viwindow_type = "viwindow";
			 	
				// A 449 answer triggers a login and one retry.
				myresp = HTTPCalls.get_video_url(hash, viwindow_type, "mp4", token);
				if(myresp.responsecode==449){
	    			HTTPCalls.request_login(Globals.user_username, Globals.user_password, mydialog);
	    			myresp = HTTPCalls.get_video_url(hash, viwindow_type, "mp4", token);
	    		}	
    		}
				
			return myresp;
		}

	    @Override
	    protected void onPostExecute(HTTPCalls.HTTPResponse result) {
		    if(mydialog!=null){mydialog.dismiss();}
		 
	        // Non-200 answers show their response text as a toast.
	        if (result.responsecode ==200){
	        	
		    	Intent i = new Intent(context, VideoPlayer.class);
		        String url = result.response;
	            
	            i.putExtra("url", url);
	            i.putExtra("seek", seek);
	            Log.e("TVfunctions", "seek StreamViwindow " + seek);
	            context.startActivity(i);
		    	
	        }
	        else
	        	Toast.makeText(context, result.response, Toast.LENGTH_LONG).show();
	    }
	}
    
    /**
     * Same flow as StreamViwindow but for the "video" form, and it also passes authorhash to
     * VideoPlayer. seek is in milliseconds, as computed by the marker long-press handlers.
     */
    static class PlayLongVideo extends AsyncTask<String, String, HTTPCalls.HTTPResponse>{
		
		ProgressDialog mydialog;
		Context context;
		String hash;
		Integer seek;
		String token;
		String authorhash;
		
			
		public PlayLongVideo(Context mcontext, String mhash, int mseek, String token, String authorhash){
			Log.d("PlayLongVideo", "Costructor");
			context = mcontext;
			hash = mhash;
			seek = mseek;
			this.token = token;
			this.authorhash = authorhash;
		}
		
		protected void onPreExecute() {
			Log.d("PlayLongVideo", "onPreExecute_loadingMsg");
			mydialog = new ProgressDialog(context);
		    mydialog.setCancelable(false);
		    mydialog.setTitle(R.string.loading);
		    mydialog.show();
			
		}

		@Override
		protected HTTPCalls.HTTPResponse doInBackground(String... params) {
	        HTTPCalls.HTTPResponse myresp;
	        String video_path = "";
	        Boolean local = false;
			
			if(Globals.home_viwindowCache.containsKey(hash)){
    			video_path = Globals.home_viwindowCache.get(hash).video_path;
    			Log.d("PlayLongVideo", "videoPath= "+video_path);
    		}
    		
    		if(video_path!=null && !video_path.equals("")){
    				File f = new File(video_path.toString());
    	    		if(f.exists()){
    	    			local = true;
    	    		}
    				Log.d("PlayLongVideo", "local= "+local+" perque videoPath= "+video_path);
    			}
    			
    		if(!local){
			 	myresp = HTTPCalls.get_video_url(hash, "video", "mp4", token);
			 	Log.d("PlayLongVideo", "This is my response to get_video_url"+myresp.responsecode);
			 	Log.d("PlayLongVideo", "hash= "+hash);
			 	Log.d("PlayLongVideo", "token present= "+(token!=null && !token.equals("")));
				// A 449 answer triggers a login using the dialog and one retry.
				if(myresp.responsecode==449){
	    			HTTPCalls.request_login(Globals.user_username, Globals.user_password, mydialog);
	    			myresp = HTTPCalls.get_video_url(hash, "video", "mp4", token);
	    		}	
    		}
    		else{
    			myresp = new HTTPCalls.HTTPResponse(200, video_path);
    			Log.d("PlayLongVideo", "Si local= "+local+" httpResponse= "+myresp.responsecode);
    		}
				
			return myresp;
		}

	    @Override
	    protected void onPostExecute(HTTPCalls.HTTPResponse myresp) {
	    	Log.d("PlayLongVideo", "onPostExecute");
		    if(mydialog!=null){
		    	mydialog.dismiss();
		    	
		    }
		    
	        if (myresp.responsecode ==200){
	        	Log.d("PlayLongVideo", "Response code 200");
	        	
		    	Intent i = new Intent(context, VideoPlayer.class);
		        String url = myresp.response;
		        Log.d("PlayLongVideo", "url "+url);
	            
	            // VideoPlayer receives the url, seek and authorhash extras.
	            i.putExtra("url", url);
	            i.putExtra("seek", seek);
	            Log.e("PlayLongVideo", "seek PlayLongVideo " + seek);
	            i.putExtra("authorhash", authorhash);
	            context.startActivity(i);
		    	
	        }
	        else{
	        	Toast.makeText(context, myresp.response, Toast.LENGTH_LONG).show();
	        }
	    }
	}
    
    /**
     * Finds a user's name in the background, stores it in Globals.home_userCache under the hash it
     * was given and writes it into mytext when done. With a token the hash is the video hash and
     * the unauthenticated call is used; without one it is a user hash and a user search is made.
     */
    public class GetPlayerUserInfo extends AsyncTask<Void, Void, Void>{
   	  
        HTTPCalls.HTTPResponse myresponse;
        TextView mytext;
        String hash;
        String token;
        
        public GetPlayerUserInfo(TextView mtext, String mhash, String mtoken){
      	  mytext = mtext;
      	  hash = mhash;
      	  token = mtoken;
        }
       
        //Busquem l'usuari al webservice i el guardem a la User Cache
        @Override
        protected Void doInBackground(Void... params) {
        	if(token!=null && !token.equals(""))
        		myresponse = HTTPCalls.get_info_unauthenticated(hash, token);
        	else
        		myresponse = HTTPCalls.search_vilynxusers(hash, "hash");
             // The 449 login retry applies only when token is null, which is how
             // process_everything calls it without a token.
             if(token==null){
   			  if(myresponse.responsecode==449){
     	    		HTTPCalls.request_login(Globals.user_username, Globals.user_password, null);
     	    		myresponse = HTTPCalls.search_vilynxusers(hash, "hash");
     	    	}
             }
             
   			  // A 200 answer whose body is "[]" means no user and leaves the cache unchanged.
   			  if(myresponse.responsecode==200 && !myresponse.response.equals("[]")){
   				  if(token==null || token.equals("")){
	   					List<user> userlist;
	   					userlist = ReadResponse.read_searchkeyresponse(myresponse.response, "hash", true);
	   					
	   					int i = 0;
		       			// Each user in the result is stored under the queried hash only if that
		       			// key is absent, so the first one wins.
		       			for(final user author : userlist){
			       			 if(Globals.home_userCache==null || Globals.home_userCache.isEmpty() || (!Globals.home_userCache.isEmpty() && !Globals.home_userCache.containsKey(hash))){
			    				user myuser = new user(hash, author.name, author.email, author.fullname, "");
			    				Globals.home_userCache.put(hash,myuser);
			    			}
		       				i=i+1;
		        		}
   				  }
   				  else{
   					// With a token the body is a JSON object whose "name" and "full" fill the
   					// entry; a parse failure still caches an entry with empty strings.
   					String name ="";
   					String fullname ="";
   					
   					JSONObject myobj;
					try {
						myobj = new JSONObject(myresponse.response);
						if(myobj.has("name"))
							name= myobj.getString("name");
						if(myobj.has("full"))
							fullname= myobj.getString("full");
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    				
	    			 if(Globals.home_userCache==null || Globals.home_userCache.isEmpty() || (!Globals.home_userCache.isEmpty() && !Globals.home_userCache.containsKey(hash))){
	    				user myuser = new user(hash, name, "", fullname, "");
	    				Globals.home_userCache.put(hash,myuser);
	   					
	   				}
   				  }
             }
             return null;
       }
        @Override
        protected void onPostExecute(Void result) {
      	// Runs on the UI thread, so the TextView is updated here; nothing is written if the hash
      	// ended up uncached.
      	if(mytext!=null){
	      	  if(Globals.home_userCache!=null && Globals.home_userCache.containsKey(hash)){
	    			  mytext.setText(Globals.home_userCache.get(hash).get_name());
	      	  }
      	}
		}
   }
    
    /**
     * The argument is in seconds, since it is multiplied by 1000 below. It must
     * parse as a float.
     */
    private static void update_videoduration(String video_durationsec) {
    	// Example: "125.7" gives 125700 ms, 125 s and 2 min, so "02:05"; "3725" gives 1 hour, 2
    	// minutes and 5 seconds, so "01:02:05". The float-to-long cast drops fractions.
    	long millis = (long) (Float.valueOf(video_durationsec)*1000);
    	long seconds = millis / 1000;
    	long minutes = seconds / 60;
    	long hours = minutes / 60;
    	video_ms = millis;
    	seconds = seconds % 60;
    	minutes = minutes % 60;
    	hours = hours % 60;
    	String secondsD = String.valueOf(seconds);
    	String minutesD = String.valueOf(minutes);
    	if(seconds < 10)
    	    secondsD = "0" + seconds;
    	if(minutes < 10)
    		minutesD = "0" + minutes;
    	
    	String output = minutesD + ":" + secondsD;

    	// Hours appear only when positive, so anything under an hour stays in mm:ss.
    	if (hours > 0) {
    	    String hoursD = String.valueOf(hours);
    	    if(hours < 10)
    	        hoursD = "0" + hours;
    	    output = hoursD + ":" + output;
    	}
    	
		player_videoduration.setText(output);
	}

    /**
     * Requests the clip for one vibit through GetViwindowVideoBits and the given handler. It
     * relies on the static context and token and, on Magicbox, the static myvideo, so a Player
     * must have been created first.
     */
    public static void play_vibit(int ViBit, viwindow viwin, VideoView player_video, ImageView player_image, String type, MessageHandler handler){
    	
    	Log.d("mylogs", "Starting play vibit. EN FULL SCREEN");
		Float m_starttime = (float) 0.0, m_stoptime = (float) 0.0;
		
		int time = 0;
		int timestop;
		m_starttime = m_stoptime = (float) 0.0;
		String viwindow_type = "viwindow";
		// For ViBit 1 this branch runs only when there are at least 2 vibits. The block below
		// covers the case of exactly one, so the two blocks never both run.
		if(ViBit < viwin.read_vibits()){
				
				//0 és original
				if(ViBit==0){
					// Index 0 plays from 0 ms up to vibit 1's start.
					m_stoptime = Float.parseFloat(viwin.read_starttime(1)) * 1000;
					
					time = 0;
    				timestop = Math.round(m_stoptime);
    			}
				else{
					 // Other indices use their own start and stop, so "3.2" and "7.9" seconds give
					 // 3200 and 7900 ms.
					 m_starttime = Float.parseFloat(viwin.read_starttime(ViBit)) * 1000;
					 
		    		 time = Math.round(m_starttime);
		    		 m_stoptime = Float.parseFloat(viwin.read_stoptime(ViBit)) * 1000;
		    		 timestop = Math.round(m_stoptime);
				}
		    	// Clips come from the mp4 at VIDEOSTORAGEURL plus the hash; a URL already listed
		    	// in VideoDownloadsList only gets a waiting toast.
		    	String video_url = Globals.VIDEOSTORAGEURL+viwin.read_hash()+".mp4";
				if(!Globals.VideoDownloadsList.contains(video_url)){
					Log.d("GetViwindowVideoBits", " From player to GetViwindowVideoBits. type "+viwindow_type);
			    	new GetViwindowVideoBits(viwin.read_hash(), video_url, time, timestop, ViBit, viwindow_type, handler, false, token).execute();
				}
				else{
        			Toast.makeText(context, context.getString(R.string.home_downloadvideo_waiting), Toast.LENGTH_LONG).show();
        		}
		}
		
		// With one vibit: on Magicbox the full video plays from 0 through PlayLongVideo, elsewhere
		// the clip up to vibit 1's start is requested. An index covered by neither block does
		// nothing.
		if(ViBit==1 && (viwin.read_vibits()==1)){
			//1 només estará disponible si tenim 1 vibit.
			 m_starttime = m_stoptime = (float) 0.0;
			    	
			m_stoptime = Float.parseFloat(viwin.read_starttime(1)) * 1000;
    		
			time = 0;
    		timestop = Math.round(m_stoptime);
    		
    		if(Globals.isMagicbox!=null && Globals.isMagicbox){
    			Log.v("TVfunctions", "Player play_vibit other option" + time);
    			PlayLongVideo mytask = new PlayLongVideo(context, myvideo.read_hash(), time, token, myvideo.read_author());
    			mytask.execute();
			}
			else{
	    		String video_url = Globals.VIDEOSTORAGEURL+viwin.read_hash()+".mp4";
	    		if(!Globals.VideoDownloadsList.contains(video_url)){
	    			Log.d("GetViwindowVideoBits", " From player to GetViwindowVideoBits. type "+viwindow_type);
	    			new GetViwindowVideoBits(viwin.read_hash(), video_url, time, timestop, ViBit, viwindow_type, handler, false, token).execute();
	    		}
	    		else{
        			Toast.makeText(context, context.getString(R.string.home_downloadvideo_waiting), Toast.LENGTH_LONG).show();
        		}
			}
			
	    }
    }

    /**
     * Loads a thumbnail through the shared disk cache with the activity's current token.
     */
    private void putImage(ImageView myview, String hash, String processed, String dates, String type, RelativeLayout loading) {
		
    	Globals.Image_SlowCache.loadBitmap(hash, myview, processed, dates, type, loading, token) ;

	}
    
    
	/**
	 * Places markers 1 to n-1, n being read_vibits(), along a 230 dp track and enlarges the
	 * selected one. Index i names the selected marker; 0 selects none and 17 enlarges all. Markers
	 * must sit in a RelativeLayout, since their layout params are cast to that type.
	 */
	public static void getAttention_vibit( int i, viwindow myvideo, ImageView player_vibit1, ImageView player_vibit2, ImageView player_vibit3, ImageView player_vibit4, ImageView player_vibit5, ImageView player_vibit6, ImageView player_vibit7, ImageView player_vibit8, ImageView player_vibit9, ImageView player_vibit10, ImageView player_vibit11, ImageView player_vibit12, ImageView player_vibit13, ImageView player_vibit14, ImageView player_vibit15, ImageView player_vibit16){
		
		int x_index = 0;
		int small_px = DiskLruImageCache.dpToPx(15, context);
		int half_px = DiskLruImageCache.dpToPx(13, context);
		int big_px = DiskLruImageCache.dpToPx(40, context);
		
		int pix = DiskLruImageCache.dpToPx(230, context);
		
		double start_time_double = 0.0;
		
		RelativeLayout.LayoutParams layoutparams = null;
		ViewGroup.LayoutParams params = null;
        Log.d("GetViwindowVideoBits", "getAttention_vibit. num vibits: " +myvideo.read_vibits());
        for(int z=1;z<myvideo.read_vibits();z++){
			start_time_double = Double.valueOf(myvideo.read_starttime_original(z));
        	// The left offset in pixels is ceil(pix * start / video_ms * 1000) + 10. With pix 230,
        	// a start of 30 s and video_ms 120000: 6900 / 120000 * 1000 = 57.5, ceil gives 58,
        	// plus 10 gives 68.
        	x_index = (int) Math.ceil(pix*start_time_double/video_ms*1000.0)+10;
        	
        	if(z==1)
				params = player_vibit1.getLayoutParams();
			else if(z==2)
				params = player_vibit2.getLayoutParams();
			else if(z==3)
				params = player_vibit3.getLayoutParams();
			else if(z==4)
				params = player_vibit4.getLayoutParams();
			else if(z==5)
				params = player_vibit5.getLayoutParams();
			else if(z==6)
				params = player_vibit6.getLayoutParams();
			else if(z==7)
				params = player_vibit7.getLayoutParams();
			else if(z==8)
				params = player_vibit8.getLayoutParams();
			else if(z==9)
				params = player_vibit9.getLayoutParams();
			else if(z==10)
				params = player_vibit10.getLayoutParams();
			else if(z==11)
				params = player_vibit11.getLayoutParams();
			else if(z==12)
				params = player_vibit12.getLayoutParams();
			else if(z==13)
				params = player_vibit13.getLayoutParams();
			else if(z==14)
				params = player_vibit14.getLayoutParams();
			else if(z==15)
				params = player_vibit15.getLayoutParams();
			else if(z==16)
				params = player_vibit16.getLayoutParams();

			layoutparams = (RelativeLayout.LayoutParams) params;
        	// Unselected markers are 15 dp wide at x_index; a selected one is 40 dp wide and moved
        	// left by 13 dp around the same point.
        	if(z!=i && i!=17){
        		Log.d("GetViwindowVideoBits", " z!=i || i!=17 : "+z+"!="+i);
        		layoutparams.setMargins(x_index, 0, 0, 0);
        		layoutparams.width = small_px;
        	}
        	else{
        		Log.d("GetViwindowVideoBits", " z==i || i==17 : "+z+"=="+i);
        		layoutparams.setMargins(x_index-half_px, 0, 0, 0);
        		layoutparams.width = big_px;
        	}
	        	
			if(z==1)
				player_vibit1.setLayoutParams(layoutparams);
			else if(z==2)
				player_vibit2.setLayoutParams(layoutparams);
			else if(z==3)
				player_vibit3.setLayoutParams(layoutparams);
			else if(z==4)
				player_vibit4.setLayoutParams(layoutparams);
			else if(z==5)
				player_vibit5.setLayoutParams(layoutparams);
			else if(z==6)
				player_vibit6.setLayoutParams(layoutparams);
			else if(z==7)
				player_vibit7.setLayoutParams(layoutparams);
			else if(z==8)
				player_vibit8.setLayoutParams(layoutparams);
			else if(z==9)
				player_vibit9.setLayoutParams(layoutparams);
			else if(z==10)
				player_vibit10.setLayoutParams(layoutparams);
			else if(z==11)
				player_vibit11.setLayoutParams(layoutparams);
			else if(z==12)
				player_vibit12.setLayoutParams(layoutparams);
			else if(z==13)
				player_vibit13.setLayoutParams(layoutparams);
			else if(z==14)
				player_vibit14.setLayoutParams(layoutparams);
			else if(z==15)
				player_vibit15.setLayoutParams(layoutparams);
			else if(z==16)
				player_vibit16.setLayoutParams(layoutparams);

		}
        
        
        /*just in case there is only ONE ViBit we have to treat it apart because otherwise the margin left would be - WIDTH and it would be INVISIBLE*/
        if(i==1 && (myvideo.read_vibits()==1)){
			// With one vibit the loop above does not run, so x_index is still 0 and marker 1 gets
			// a left margin of minus 13 dp with the 40 dp width.
			params = player_vibit1.getLayoutParams();
			layoutparams = (RelativeLayout.LayoutParams) params;
			layoutparams.setMargins(x_index-half_px, 0, 0, 0);
			layoutparams.width = big_px;
			player_vibit1.setLayoutParams(layoutparams);
		}
        
        // The selected marker is raised above any neighbour it overlaps; i outside 1 to 16 raises
        // none.
        if(i==1){
        	Log.d("GetViwindowVideoBits", " player_vibit1.bringToFront()");
    		player_vibit1.bringToFront();
        }
		else if(i==2){
			Log.d("GetViwindowVideoBits", " player_vibit2.bringToFront()");
    		player_vibit2.bringToFront();
		}
		else if(i==3){
			Log.d("GetViwindowVideoBits", " player_vibit3.bringToFront()");
    		player_vibit3.bringToFront();
		}
		else if(i==4){
			Log.d("GetViwindowVideoBits", " player_vibit4.bringToFront()");
    		player_vibit4.bringToFront();
		}
		else if(i==5){
			Log.d("GetViwindowVideoBits", " player_vibit5.bringToFront()");
    		player_vibit5.bringToFront();
		}
		else if(i==6){
			Log.d("GetViwindowVideoBits", " player_vibit6.bringToFront()");
    		player_vibit6.bringToFront();
		}
		else if(i==7){
			Log.d("GetViwindowVideoBits", " player_vibit7.bringToFront()");
    		player_vibit7.bringToFront();
		}
		else if(i==8){
			Log.d("GetViwindowVideoBits", " player_vibit8.bringToFront()");
    		player_vibit8.bringToFront();
		}
		else if(i==9){
			Log.d("GetViwindowVideoBits", " player_vibit9.bringToFront()");
    		player_vibit9.bringToFront();
		}
		else if(i==10){
			Log.d("GetViwindowVideoBits", " player_vibit10.bringToFront()");
    		player_vibit10.bringToFront();
		}
		else if(i==11){
			Log.d("GetViwindowVideoBits", " player_vibit11.bringToFront()");
    		player_vibit11.bringToFront();
		}
		else if(i==12){
			Log.d("GetViwindowVideoBits", " player_vibit12.bringToFront()");
    		player_vibit12.bringToFront();
		}
		else if(i==13){
			Log.d("GetViwindowVideoBits", " player_vibit13.bringToFront()");
    		player_vibit13.bringToFront();
		}
		else if(i==14){
			Log.d("GetViwindowVideoBits", " player_vibit14.bringToFront()");
    		player_vibit14.bringToFront();
		}
		else if(i==15){
			Log.d("GetViwindowVideoBits", " player_vibit15.bringToFront()");
    		player_vibit15.bringToFront();
		}
		else if(i==16){
			Log.d("GetViwindowVideoBits", " player_vibit16.bringToFront()");
    		player_vibit16.bringToFront();
		}
	}

	/**
	 * Header rotation state for process_everything: mhandler runs the posts, and x is 0 when the
	 * sender shows next and 1 when the author does.
	 */
	Handler mhandler;
	int x=0;
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
