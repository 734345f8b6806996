/*
 * Supplies the cells of a video grid, one per key in the list it is given. getView inflates one of
 * four cell layouts, chosen by the global column width and whether the device is a TV or Magicbox.
 * It stores the child views in a Home.ViewHolder tag, then binds the cell from whichever shared
 * Globals cache holds the key: active uploads, finished uploads, or shared video items. Cell
 * handlers change those caches, Globals.UploadQueue and the key list, then ask Home to rebuild the
 * grid. Press counts in Home.numclicks and Home.numclicks2 are shared by every cell and are reset
 * by delayed runnables. check_localviwindow and check_localvideo choose the local-content badge.
 */
package com.gardatix.apicalls;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.List;

/**
 * getCount is the list size, but getItem always returns null and getItemId always returns 0, so
 * cell data comes only through getView and the shared caches.
 */
@SuppressWarnings("deprecation")
public class ImageAdapter extends BaseAdapter {
	/**
	 * Used to inflate layouts, read string resources and start activities; at 662 it is compared
	 * by identity with Home.context.
	 */
	private Context context;
    /**
     * Holds the caller's list object, not a copy, so the clear buttons remove keys from the
     * caller's list as well.
     */
    private List<String> videohashes;
    private List<String> uploads;
    /**
     * Set during each viwindow bind and shared by all cells; the play and key handlers read this
     * field when they run, so they get the value from the latest bind.
     */
    String authorhash;
    String match;
    /**
     * Read by getView's third branch; within this class only the constructor assigns it.
     */
    Boolean isFlinging=false;

    /**
     * Only the context, key list and match are stored; the uploads field is left unassigned here.
     */
    public ImageAdapter (Context context, List<String> mvideohashes, String mmatch) {
        this.context = context;
        this.videohashes = mvideohashes;
    	Log.i("mylogs", "ImageAdapter, VIDEOHASHES:"+videohashes);
        this.match=mmatch;
        this.isFlinging=false;
    }
    
    @Override
    public int getCount() {
        // This is the number of cells the grid asks for, so removing a key from the list shrinks
        // the grid on the next rebuild.
        return videohashes.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

	/**
	 * When position is past the end of the list, no binding happens and rowView is returned as
	 * passed in, which may be null.
	 */
	@Override
    public View getView(final int position, View rowView, ViewGroup parent) {
    	Log.e("mylogs", "position= "+position);
    
        // Guards against a list that shrank (for example through a clear button) before the grid
        // asked for this position.
        if (position<videohashes.size()){
        	
        final String videohash=videohashes.get(position);
        Log.i("mylogs", "ImageAdapter, getView, videohash="+videohash);
        if (rowView == null) {
        	
	   		 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   		 
	   		 // Any width other than SMALL or MEDIUM is reset to MEDIUM, so one of the two inflate
	   		 // branches below always assigns rowView.
	   		 if (Globals.column_width!=Globals.MEDIUM_COLUMN && Globals.column_width!=Globals.SMALL_COLUMN){
	   			 Globals.column_width=Globals.MEDIUM_COLUMN;
	   		 }
	   		
	   		 // A holder is built only for a freshly inflated view; recycled views reuse the holder
	   		 // stored in their tag.
	   		 final Home.ViewHolder holder = new Home.ViewHolder();
	   		 
	   		// Four layouts in total: small or medium width, each with a TV/Magicbox variant.
	   		if (Globals.column_width==Globals.SMALL_COLUMN){
			    if (Globals.isTV || Globals.isMagicbox)
			    	rowView= inflater.inflate(R.layout.home_gridview_small_tv, null);
			    else
			    	rowView= inflater.inflate(R.layout.home_gridview_small, null);
	   		 } else if (Globals.column_width==Globals.MEDIUM_COLUMN){
	   			 if (Globals.isTV || Globals.isMagicbox)
		   			rowView= inflater.inflate(R.layout.home_gridview_medium_tv, null);
			    else
			    	rowView= inflater.inflate(R.layout.home_gridview_medium, null);
	   		 }		   
	   		
	   	    // The lookups run once per inflated view; every later bind of a recycled view reads
	   	    // these references from the tag.
	   	    holder.frame=(FrameLayout) rowView.findViewById(R.id.grid_item_frame);
	   	    holder.item_image=(ImageView) rowView.findViewById(R.id.grid_item_image);
	   	    holder.item_video=(VideoView) rowView.findViewById(R.id.grid_item_video);
	   	    holder.playbutton=(Button) rowView.findViewById(R.id.home_videoplay);
	   	    holder.loading=(RelativeLayout) rowView.findViewById(R.id.loadingicon);
	   	    holder.progress=(TextView) rowView.findViewById(R.id.grid_item_status);
	        holder.clearbutton = (ImageView) rowView.findViewById(R.id.grid_clearbutton);
	        holder.uploadinglayout = (LinearLayout) rowView.findViewById(R.id.grid_uploadlayout);
   		    holder.uploadbutton = (ImageView) rowView.findViewById(R.id.grid_uploadbutton);
   		    holder.uploadinglayout2=(LinearLayout) rowView.findViewById(R.id.grid_uploadlayout2);
   		    holder.owner_image=(ImageView) rowView.findViewById(R.id.author_image);
	   		holder.owner=(TextView) rowView.findViewById(R.id.grid_item_author);
	   		holder.owner_image=(ImageView) rowView.findViewById(R.id.author_image);
	   		holder.date=(TextView) rowView.findViewById(R.id.grid_item_date);
	   		holder.moreinfo=(ImageView) rowView.findViewById(R.id.grid_moreinfo_button);
	   		holder.localvideos=(ImageView) rowView.findViewById(R.id.grid_local);       
	   		// Set only at inflation, so a recycled view keeps the position it was first created
	   		// for, not the one being bound now.
	   		holder.position=position;
	   		holder.duration=(TextView) rowView.findViewById(R.id.grid_item_duration);
	   		holder.normallayout=(LinearLayout) rowView.findViewById(R.id.grid_normallayout);
	   		holder.isreshared=(ImageView)rowView.findViewById(R.id.grid_isreshared);
	   		 
	   		rowView.setTag(holder);
        }  
           
        final Home.ViewHolder holder=(Home.ViewHolder) rowView.getTag();
            
        // Reset on every bind so an upload row never keeps the author from the previous viwindow
        // bind.
        authorhash="";
	   	Boolean localviwindow=false, localvideo=false;
	   	
	   	// Removes the touch listener a recycled viwindow cell may carry; only the viwindow branch
	   	// installs a new one, at 619.
	   	holder.frame.setOnTouchListener(null);
	   	
	    // Branch precedence is active upload, then completed upload, then viwindow. While
	    // isFlinging is true, viwindow rows are not rebound, so a recycled view keeps its previous
	    // content until the next bind.
	    // The entry is read once: a refresh may move it to home_uploadCache_temp meanwhile.
	    upload myupload=Globals.home_uploadCache!=null ? Globals.home_uploadCache.get(videohash) : null;
	    if (myupload!=null){
	   	        	
	   		// Upload rows show the upload layout and hide the normal author/date layout.
	   		holder.uploadinglayout.setVisibility(View.VISIBLE);
	   		holder.normallayout.setVisibility(View.GONE);
	   		
	   		if (holder.item_image!=null)
	   			Globals.Image_SlowCache.loadBitmap(videohash, holder.item_image, null, null,"thumbnail", holder.loading,"");
	   		
	   		if (holder.progress!=null){
	   			holder.progress.setText(myupload.status);
	   		}
	   		
	   		if (holder.clearbutton!=null){
		   		// Removes the key from the upload cache, the queue and the list, then rebuilds the
		   		// whole grid from the shortened list.
		   		holder.clearbutton.setOnClickListener(new View.OnClickListener() {
		   			@Override
			    	public void onClick(View v) {
		   				if (Globals.home_uploadCache.containsKey(videohash))
		   					Globals.home_uploadCache.remove(videohash);
		   				if (Globals.UploadQueue.contains(videohash))
		   					Globals.UploadQueue.remove(videohash);
		   				videohashes.remove(videohash);
		   				Home.recreate_gridview(videohashes);
		   				if (Globals.isTV || Globals.isMagicbox){
		   					Home.repair_homescreen();
		   				}
			        }
		   				        	
		   		});
	   		}
	   		
	   		// The key itself is parsed as the video URI; playing swaps the thumbnail for the video
	   		// view and hides the play button.
	   		holder.playbutton.setOnClickListener(new View.OnClickListener()
	   		{
			   	@Override
			   	public void onClick(View v)
			   	{
			   		if (Globals.isTV || Globals.isMagicbox){
	   					Home.repair_homescreen();
	   				}
			   		if (holder!=null && holder.item_video!=null){
			   			 holder.item_video.setMediaController(null);
				         holder.item_video.requestFocus(); 
					     holder.item_video.setVideoURI(Uri.parse(videohash));
					     holder.item_video.start();
					     holder.item_video.setVisibility(View.VISIBLE);
					     holder.item_image.setVisibility(View.GONE);
					     holder.playbutton.setVisibility(View.GONE);
			   		}
				}
	   		});
	   		
	   		// When playback ends, the cell returns to thumbnail plus play button.
	   		holder.item_video.setOnCompletionListener(new OnCompletionListener(){
	   			@Override
	   			public void onCompletion(MediaPlayer mp) {
	   				holder.item_video.stopPlayback();
   					holder.item_video.clearFocus();
   					holder.item_video.setVisibility(View.GONE);
   					holder.item_image.setVisibility(View.VISIBLE);
   					holder.playbutton.setVisibility(View.VISIBLE);
	   			}
	   		});
	   		
	   		// A touch during playback stops it; returning false lets the touch continue to other
	   		// handlers.
	   		holder.item_video.setOnTouchListener(new OnTouchListener()
	   		{
				   public boolean onTouch(View v, MotionEvent event)
				   {
					   if (holder.item_video.isPlaying()){
						   holder.item_video.stopPlayback();
	   					   holder.item_video.clearFocus();
	   					   holder.item_video.setVisibility(View.GONE);
	   					   holder.item_image.setVisibility(View.VISIBLE);
	   					   holder.playbutton.setVisibility(View.VISIBLE);
		   					   
					   }
					   return false;
				   }
	   		}); 
	   		
	   		if (Globals.isTV || Globals.isMagicbox){
	   			holder.frame.setOnKeyListener(new OnKeyListener() {
					    @Override
					    public boolean onKey(View v, int keycode, KeyEvent event) {
					    	// Each press increments Home.numclicks2 and schedules its own check
					    	// after 200 ms. With two presses inside the window, the first check
					    	// sees 2, toggles playback and resets to 0, and the second check sees
					    	// 0 and does nothing. With one press it only resets; with three quick
					    	// presses the first check sees 3 and does nothing.
					    	if (keycode == KeyEvent.KEYCODE_DPAD_CENTER || keycode == KeyEvent.KEYCODE_ENTER){
					    		
					    		final Handler myHandler = new Handler();
					    		Home.numclicks2++;
						        myHandler.postDelayed(new Runnable() {
						          @Override
						          public void run() {
						    		     if (Home.numclicks2==2) {
						    		    	 
						    		    	    holder.frame.setSelected(true);
											 	holder.frame.requestFocus();
						    		    	 
						    		    	    if (holder.item_video.isPlaying()){
						    		    	    	holder.item_video.stopPlayback();
						    		   					   holder.item_video.clearFocus();
						    		   					   holder.item_video.setVisibility(View.GONE);
						    		   					   holder.item_image.setVisibility(View.VISIBLE);
						    		   					   holder.playbutton.setVisibility(View.VISIBLE);
						    		   				} else {
						    		   					holder.item_video.setMediaController(null);
												         holder.item_video.requestFocus(); 
												         holder.item_video.setVideoURI(Uri.parse(videohash));
												         holder.item_video.start();
												         holder.item_video.setVisibility(View.VISIBLE);
												         holder.item_image.setVisibility(View.GONE);
												         holder.playbutton.setVisibility(View.GONE);
						    		   					
						    		   				}
				    		      		  }
				    		      		  Home.numclicks2=0;
						          }
						        }, 200); // presses counted within this delay decide the action
					    		
					    		// Not consuming the press lets the framework still deliver its
					    		// normal click handling.
					    		return false;
					    	} else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT || keycode == KeyEvent.KEYCODE_DPAD_LEFT || keycode == KeyEvent.KEYCODE_DPAD_UP){
					    		return true;
					    	} else
					    		return false;
					    }
					});
	   			
	   			// The clear button consumes right and down, so D-pad focus cannot move off it that
	   			// way.
	   			holder.clearbutton.setOnKeyListener(new OnKeyListener() {
				    @Override
				    public boolean onKey(View v, int keycode, KeyEvent event) {
				    	if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT || keycode == KeyEvent.KEYCODE_DPAD_DOWN)
				    		return true;
				    	else
				    		return false;
				    }
				});
				
				// The upload button consumes left and down.
				holder.uploadbutton.setOnKeyListener(new OnKeyListener() {
				    @Override
				    public boolean onKey(View v, int keycode, KeyEvent event) {
				    	if (keycode == KeyEvent.KEYCODE_DPAD_LEFT || keycode == KeyEvent.KEYCODE_DPAD_DOWN )
				    		return true;
				    	else
				    		return false;
				    }
				});
	   		}	   		
	   		
		    // Records the grid position on the shared upload record so other code can find its
		    // cell.
		    myupload.position=position;   
	   		
	   		// The background is a ClipDrawable whose level runs from 0 (empty) to 10000 (full),
	   		// which draws the progress bar.
	   		ClipDrawable drawable = (ClipDrawable) holder.uploadinglayout2.getBackground(); 
	   		if (myupload.progress!=null && !myupload.progress.equals("")){
	   			String mypros="0";
	   			// For "42%" the text before the last percent sign is "42", giving level 4200; with
	   			// no percent sign mypros stays "0". Text such as "42.5%" makes Integer.parseInt
	   			// throw NumberFormatException.
	   			int endindex = myupload.progress.lastIndexOf("%"); //Returns -1 on no match
				if (endindex!=-1)
					mypros = myupload.progress.substring(0, endindex);
		   		drawable.setLevel(Integer.parseInt(mypros)*100);
	   		} else {
	   			drawable.setLevel(0);
	   		}
			// An uploaded or processed status always shows a full bar, whatever the progress text
			// says.
			if(myupload.status.equals(context.getString(R.string.upload_uploaded)) || myupload.status.equals(context.getString(R.string.upload_processed))){
		   		drawable.setLevel(10000);
		   	}
	   		// The record is written back under its file path key, which the queue operations below
	   		// also use.
	   		Globals.home_uploadCache.put(myupload.filepath, myupload);
	    	
	   		holder.uploadbutton.setClickable(true);
	   		holder.uploadbutton.setOnClickListener(new View.OnClickListener() {
			    @Override
		        public void onClick(View v) {
	    			// Status is read when the click happens, not at bind time, so the toggle
	    			// follows any changes made since the cell was drawn.
	    			String status=Globals.home_uploadCache.get(videohash).status;
		    		upload myup=Globals.home_uploadCache.get(videohash);
		    		// Uploading becomes paused: the record leaves the queue, the running task is
		    		// paused, and Globals.start_upload runs 2000 ms later.
		    		if (status.equals(context.getString(R.string.upload_uploading))){
		    			if (Globals.UploadQueue!=null && !Globals.UploadQueue.isEmpty())
		    	    		Globals.UploadQueue.remove(myup.filepath);
		    			UploadService.pauseAsynctask();
		    			myup.status=context.getString(R.string.upload_pause);
		    			Globals.home_uploadCache.put(myup.filepath, myup);
		    			
		    			Handler myhand=new Handler();
		    			myhand.postDelayed(new Runnable() {
				          public void run() {
				        	  Globals.start_upload(context);
				          }
				        }, 2000);
		    		} else if (status.equals(context.getString(R.string.upload_pause))){
		    			myup.status=context.getString(R.string.upload_ready);
		    			myup.uploading=false;
		    			Globals.home_uploadCache.put(myup.filepath, myup);
		    			Globals.start_upload(context);
		    		} else if (status.equals(context.getString(R.string.upload_ready))){
		    			myup.status=context.getString(R.string.upload_pause);
		    			myup.uploading=false;
		    			Globals.home_uploadCache.put(myup.filepath, myup);
		    			Globals.UploadQueue.remove(myup.filepath);
		    			Globals.start_upload(context);
		    		}
		    		// The label shows the new status at once, without waiting for a grid rebuild.
		    		holder.progress.setText(myup.status);
		   		}
		    });
	   	} else if (Globals.home_uploadCache_temp.containsKey(videohash)){
   	        	
	   		holder.uploadinglayout.setVisibility(View.VISIBLE);
	   		holder.normallayout.setVisibility(View.GONE);
	   		
	   		if (holder.item_image!=null){
	   			Globals.Image_SlowCache.loadBitmap(videohash, holder.item_image, null, null,"thumbnail", holder.loading,"");
	   		} 
	   		
	   		if (holder.progress!=null){
	   			holder.progress.setText(context.getString(R.string.upload_uploaded));
	   		}
	   		
	   		if (holder.clearbutton!=null){
		   		holder.clearbutton.setOnClickListener(new View.OnClickListener() {
		   			@Override
			    	public void onClick(View v) {
		   				// Same removal sequence as the active-upload clear button, but against the
		   				// temporary cache.
		   				if (Globals.home_uploadCache_temp.containsKey(videohash))
		   					Globals.home_uploadCache_temp.remove(videohash);
		   				if (Globals.UploadQueue.contains(videohash))
		   					Globals.UploadQueue.remove(videohash);
		   				videohashes.remove(videohash);
		   				Home.recreate_gridview(videohashes);
		   				if (Globals.isTV || Globals.isMagicbox){
		   					Home.repair_homescreen();
		   				}
			        }
		   				        	
		   		});
	   		}
	   		
	   		holder.playbutton.setOnClickListener(new View.OnClickListener()
	   		{
			   	@Override
			   	public void onClick(View v)
			   	{
			   		if (Globals.isTV || Globals.isMagicbox){
	   					Home.repair_homescreen();
	   				}
			   		if (holder!=null && holder.item_video!=null){
			   			 holder.item_video.setMediaController(null);
				         holder.item_video.requestFocus(); 
					     holder.item_video.setVideoURI(Uri.parse(videohash));
					     holder.item_video.start();
					     holder.item_video.setVisibility(View.VISIBLE);
					     holder.item_image.setVisibility(View.GONE);
					     holder.playbutton.setVisibility(View.GONE);
			   		}
				}
	   		});
	   		
	   		holder.item_video.setOnCompletionListener(new OnCompletionListener(){
	   			@Override
	   			public void onCompletion(MediaPlayer mp) {
	   				holder.item_video.stopPlayback();
   					holder.item_video.clearFocus();
   					holder.item_video.setVisibility(View.GONE);
   					holder.item_image.setVisibility(View.VISIBLE);
   					holder.playbutton.setVisibility(View.VISIBLE);
	   			}
	   		});
	   		
	   		holder.item_video.setOnTouchListener(new OnTouchListener()
	   		{
				   public boolean onTouch(View v, MotionEvent event)
				   {
					   if (holder.item_video.isPlaying()){
						   holder.item_video.stopPlayback();
	   					   holder.item_video.clearFocus();
	   					   holder.item_video.setVisibility(View.GONE);
	   					   holder.item_image.setVisibility(View.VISIBLE);
	   					   holder.playbutton.setVisibility(View.VISIBLE);
		   					   
					   }
					   return false;
				   }
	   		}); 
	   		
	   		if (Globals.isTV || Globals.isMagicbox){
	   			holder.frame.setOnKeyListener(new OnKeyListener() {
					    @Override
					    public boolean onKey(View v, int keycode, KeyEvent event) {
					    	if (keycode == KeyEvent.KEYCODE_DPAD_CENTER || keycode == KeyEvent.KEYCODE_ENTER){
					    		
					    		final Handler myHandler = new Handler();
					    		Home.numclicks2++;
						        myHandler.postDelayed(new Runnable() {
						          @Override
						          public void run() {
						    		     if (Home.numclicks2==2) {
						    		    	 
						    		    	    holder.frame.setSelected(true);
											 	holder.frame.requestFocus();
						    		    	 
						    		    	    if (holder.item_video.isPlaying()){
						    		    	    	holder.item_video.stopPlayback();
						    		   					   holder.item_video.clearFocus();
						    		   					   holder.item_video.setVisibility(View.GONE);
						    		   					   holder.item_image.setVisibility(View.VISIBLE);
						    		   					   holder.playbutton.setVisibility(View.VISIBLE);
						    		   				} else {
						    		   					holder.item_video.setMediaController(null);
												         holder.item_video.requestFocus(); 
												         holder.item_video.setVideoURI(Uri.parse(videohash));
												         holder.item_video.start();
												         holder.item_video.setVisibility(View.VISIBLE);
												         holder.item_image.setVisibility(View.GONE);
												         holder.playbutton.setVisibility(View.GONE);
						    		   					
						    		   				}
				    		      		  }
				    		      		  Home.numclicks2=0;
						          }
						        }, 200); // presses counted within this delay decide the action
					    		
					    		return false;
					    	} else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT || keycode == KeyEvent.KEYCODE_DPAD_LEFT || keycode == KeyEvent.KEYCODE_DPAD_UP){
					    		return true;
					    	} else
					    		return false;
					    }
					});
	   			
	   			holder.clearbutton.setOnKeyListener(new OnKeyListener() {
				    @Override
				    public boolean onKey(View v, int keycode, KeyEvent event) {
				    	if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT || keycode == KeyEvent.KEYCODE_DPAD_DOWN)
				    		return true;
				    	else
				    		return false;
				    }
				});
				
				holder.uploadbutton.setOnKeyListener(new OnKeyListener() {
				    @Override
				    public boolean onKey(View v, int keycode, KeyEvent event) {
				    	if (keycode == KeyEvent.KEYCODE_DPAD_LEFT || keycode == KeyEvent.KEYCODE_DPAD_DOWN )
				    		return true;
				    	else
				    		return false;
				    }
				});
	   		}	   		
	   		
	   		// The record is read from the temporary cache here; only its position is updated.
	   		upload myup=Globals.home_uploadCache_temp.get(videohash);
		    myup.position=position;   
	   		
	   		ClipDrawable drawable = (ClipDrawable) holder.uploadinglayout2.getBackground(); 
	   		
			// Only uploaded or processed sets the bar to full; otherwise the level is not touched,
			// so a recycled view keeps its previous level.
			if(myup.status.equals(context.getString(R.string.upload_uploaded)) || myup.status.equals(context.getString(R.string.upload_processed))){
		   		drawable.setLevel(10000);
		   	}
	    	
	   		holder.uploadbutton.setClickable(true);
	   		// In this state the button only rewrites the uploaded label; it starts no transfer.
	   		holder.uploadbutton.setOnClickListener(new View.OnClickListener() {
			    @Override
		        public void onClick(View v) {
		    		upload myup=Globals.home_uploadCache_temp.get(videohash);
		    		holder.progress.setText(context.getString(R.string.upload_uploaded));
		   		}
		    });
	   	} else if (!isFlinging && Globals.home_viwindowCache!=null && Globals.home_viwindowCache.containsKey(videohash)){
	   	        	
	   		// Shared items use the normal layout with author, date and duration.
	   		holder.uploadinglayout.setVisibility(View.GONE);
	   		holder.normallayout.setVisibility(View.VISIBLE);
	   		
	   		localviwindow=check_localviwindow(videohash);
	   		localvideo=check_localvideo(videohash);
	   		
	   		// Badge mapping: local viwindow only uses localvideos_icon, both use the combined
	   		// icon, local video only uses the original-video icon, neither hides the badge.
	   		if (!localviwindow && !localvideo){
	   			holder.localvideos.setVisibility(View.INVISIBLE);
	   		} else {
	   			if (localviwindow && !localvideo)
	   				holder.localvideos.setImageResource(R.drawable.localvideos_icon);
	   			else if (localviwindow && localvideo)
	   				holder.localvideos.setImageResource(R.drawable.localoriginalandviwindows_icon);
	   			else if (!localviwindow && localvideo)
	   				holder.localvideos.setImageResource(R.drawable.localoriginalvideo_icon);
	   			holder.localvideos.setVisibility(View.VISIBLE);
	   		}
	   		
	   		// The date and thumbnail are set only when the image loader exists.
	   		if (Globals.Image_SlowCache!=null){
	   			String mdate=Globals.home_viwindowCache.get(videohash).read_date();
	   			if (mdate!=null)
	   				holder.date.setText(GlobalFunctions.get_date(context, mdate));

	   			// processed and lastcached default to empty strings when the record lacks them,
	   			// and are passed to the loader together with the type string.
	   			String processed="", lastcached="", viwindow_image_type="viwindow";
	   			Log.i("mylogs", "VIDEOHASH!!!: "+videohash);
	   			if (Globals.home_viwindowCache.get(videohash).processed!=null)
	   				processed=Globals.home_viwindowCache.get(videohash).processed;
	   			if (Globals.home_viwindowCache.get(videohash).lastcached!=null)
	   				lastcached=Globals.home_viwindowCache.get(videohash).lastcached;	   				
	   			
	   			// Medium columns, tablets, TVs and Magicboxes load the key with "-original"
	   			// appended; small columns on other devices load the plain key.
	   			if (holder.item_image!=null)
	   				if (Globals.column_width==Globals.MEDIUM_COLUMN || (Globals.tablet!=null && Globals.tablet==true) || (Globals.isTV!=null && Globals.isTV==true) || (Globals.isMagicbox!=null && Globals.isMagicbox==true)){
	   					Globals.Image_SlowCache.loadBitmap(videohash+"-original", holder.item_image, processed, lastcached, viwindow_image_type, holder.loading,"");
	   				} else {
	   					Globals.Image_SlowCache.loadBitmap(videohash, holder.item_image, processed, lastcached, viwindow_image_type, holder.loading,"");
	   				}
	   		}
	   		   		
	   		viwindow myviwin=Globals.home_viwindowCache.get(videohash);
			
			// The row's author is the user for own items and the sender (rcvfrom) otherwise; this
			// sets the shared authorhash field.
			if (myviwin.read_author().equals(Globals.user_hash)){
				authorhash=Globals.user_hash;
			} else {
				authorhash=myviwin.rcvfrom;
			}
			
			if (authorhash!=null){
    			Globals.Image_SlowCache.loadBitmap(authorhash, holder.owner_image, null, null,"photo", null,"");
    		}
		    
		    // Own items read as "you" and never show the reshared mark.
		    if (Globals.user_hash.equals(authorhash)){
		    	holder.owner.setText(context.getString(R.string.home_you));
		    	holder.isreshared.setVisibility(View.GONE);
		    } else {
	    		// If the cached user's name is null, the label is left unchanged, so a recycled
	    		// view can still show the previous row's name.
	    		if (Globals.home_userCache!=null && Globals.home_userCache.containsKey(authorhash)) {
	    			if (Globals.home_userCache.get(authorhash).get_name()!=null)
			    		holder.owner.setText(Globals.home_userCache.get(authorhash).get_name());
	    		} else {
		    		holder.owner.setText("");
		    	}
	    		if (myviwin.is_reshared())
	    			holder.isreshared.setVisibility(View.VISIBLE);
	    		else 
	    			holder.isreshared.setVisibility(View.GONE);
		    }
		    
		    // The duration comes from the first stop time and is formatted by
		    // GlobalFunctions.update_videoduration.
		    if (myviwin.read_stoptime_original(0)!=null){
		    	String dur=myviwin.read_stoptime_original(0);
	   			holder.duration.setText(GlobalFunctions.update_videoduration(dur));
	   		}
		    
		    holder.frame.setClickable(true);
		    holder.frame.setEnabled(true);
		    
		    // A 400 ms window with its own counts: four presses start PlayLongVideo, two or three
		    // toggle the inline preview, one only resets, and five or more do nothing.
		    if (Globals.isTV || Globals.isMagicbox){
	   			holder.frame.setOnKeyListener(new OnKeyListener() {
					    @Override
					    public boolean onKey(View v, int keycode, KeyEvent event) {
					    	if (keycode == KeyEvent.KEYCODE_DPAD_CENTER || keycode == KeyEvent.KEYCODE_ENTER){
					    		final Handler myHandler = new Handler();
					    		Home.numclicks2++;
						        myHandler.postDelayed(new Runnable() {
						          @Override
						          public void run() {
						    		     if (Home.numclicks2==4) {
						    		    	 	Player.PlayLongVideo task = new Player.PlayLongVideo(context,videohash,0, "", authorhash);
										    	task.execute();
				    		      		  }		
						    		     	else if (Home.numclicks2>1 && Home.numclicks2<4){
						    		    	  holder.frame.setSelected(true);
											  holder.frame.requestFocus();
											  if (holder.item_video.isPlaying()){
					    		   					holder.item_video.stopPlayback();
					    		   					// Cancels the Player.attention_vibit_stop runnable
					    		   					// if it is still pending on the video view, then
					    		   					// restores the idle cell.
					    		   					holder.item_video.removeCallbacks(Player.attention_vibit_stop);
					    		   					myOnTouchListener.status_initial(holder.item_image, holder.item_video, holder.playbutton, holder.loading, holder.frame);
					    		   			} else {
		    		   							// Calls the go-play click handler directly, as if
		    		   							// the play button had been clicked.
		    		   							new Home.myOnClickGoPlay(Globals.home_viwindowCache.get(videohash), holder.localvideos).onClick(holder.playbutton);
		    		   						}
				    		      		  }
				    		      		  Home.numclicks2=0;
						          }
						        }, 400); // presses counted within this delay decide the action
					    		
					    		return false;
					    	} else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT || keycode == KeyEvent.KEYCODE_DPAD_LEFT || keycode == KeyEvent.KEYCODE_DPAD_UP){
					    		return true;
					    	} else
					    		return false;
					    }
					});
	   			
	   			// More-info consumes right and down; the author image consumes left and down,
	   			// keeping D-pad focus inside the cell.
	   			holder.moreinfo.setOnKeyListener(new OnKeyListener() {
				    @Override
				    public boolean onKey(View v, int keycode, KeyEvent event) {
				    	if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT || keycode == KeyEvent.KEYCODE_DPAD_DOWN)
				    		return true;
				    	else
				    		return false;
				    }
				});
				
				holder.owner_image.setOnKeyListener(new OnKeyListener() {
				    @Override
				    public boolean onKey(View v, int keycode, KeyEvent event) {
				    	if (keycode == KeyEvent.KEYCODE_DPAD_LEFT || keycode == KeyEvent.KEYCODE_DPAD_DOWN )
				    		return true;
				    	else
				    		return false;
				    }
				});	   			
	   		}
		    
		    // The touch listener gets the cached item and the cell's views; every other optional
		    // argument is null.
		    holder.frame.setOnTouchListener(new myOnTouchListener(Globals.home_viwindowCache.get(videohash),holder.item_video, holder.item_image, 
					 holder.playbutton, holder.localvideos, null, null, null, null, null, null, null, null, null, null, 
					 null, null, null, null, null, null, context,""));
		    
		    // Clicks within 200 ms are counted in Home.numclicks: one click runs the inline
		    // go-play handler and two or more start PlayLongVideo, after which the count resets.
		    holder.playbutton.setOnClickListener(new View.OnClickListener()
	   		{
			   	@Override
			   	public void onClick(View v)
			   	{
			   		if (Globals.isTV || Globals.isMagicbox){
	   					Home.repair_homescreen();
	   				}
			   		final Handler myHandler = new Handler();
		    		Home.numclicks++;
			        myHandler.postDelayed(new Runnable() {
			          @Override
			          public void run() {
			    		     if (Home.numclicks>1) {
			    		    	 	Player.PlayLongVideo task = new Player.PlayLongVideo(context,videohash,0, "", authorhash);
							    	task.execute();
	    		      		  }		else if (Home.numclicks==1){
	    		      			new Home.myOnClickGoPlay(Globals.home_viwindowCache.get(videohash), holder.localvideos).onClick(holder.playbutton);	    		      		  }
			    		      		  Home.numclicks=0;
			          }
			        }, 200); // clicks counted within this delay decide the action
			   	}
	   		});
	   		
	   		// More-info opens through GlobalFunctions.myOnClickGoPlayer for the cached item.
	   		holder.moreinfo.setOnClickListener(new GlobalFunctions.myOnClickGoPlayer(Globals.home_viwindowCache.get(videohash), context));
	   		
	   		// A long press vibrates for 50 ms and starts PlayLongVideo; returning true consumes
	   		// the long click, so the normal click handler does not also run.
	   		holder.playbutton.setOnLongClickListener(new View.OnLongClickListener(){
			      @Override
			      public boolean onLongClick(View v) {
				      Vibrator vi = (Vibrator) Home.context.getSystemService(Context.VIBRATOR_SERVICE);
	           		  vi.vibrate(50);
					  
			    	  Player.PlayLongVideo task = new Player.PlayLongVideo(context,videohash, 0, "", authorhash);
				      task.execute();
				      
				      return true;
			      }
		    });
		    
		    // Only when this adapter uses the Home context itself and the item is someone else's
		    // do the author image and name open FriendsVideos for the sender.
		    if (context==Home.context && !Globals.home_viwindowCache.get(videohash).read_author().equals(Globals.user_hash)){
	    		holder.owner_image.setPadding(2, 2, 2, 2);
	    		holder.owner_image.setBackgroundResource(R.drawable.focusablebackground_vodafone);
	    		holder.owner_image.setOnClickListener(new View.OnClickListener() {
				    @Override
			        public void onClick(View v) {
				    	Intent i = new Intent(context, FriendsVideos.class);
				    	i.putExtra("hash", Globals.home_viwindowCache.get(videohash).rcvfrom);
						context.startActivity(i);		
					}	    		
	    		});
	    		holder.owner.setOnClickListener(new View.OnClickListener() {
				    @Override
			        public void onClick(View v) {
				    	Intent i = new Intent(context, FriendsVideos.class);
				    	i.putExtra("hash", Globals.home_viwindowCache.get(videohash).rcvfrom);
						context.startActivity(i);
					  }
	    		});
	    	}
	   	}
        }
	    
        // Returns the view, either inflated here or recycled and rebound.
        return rowView;
    }
    
    /**
     * True only when the video slow cache holds the key.
     */
    public Boolean check_localviwindow(String hash){
    	Boolean ret;
    	if (Globals.Video_SlowCache.containsKey(hash))
    		ret=true;
    	else
    		ret=false;
    	return ret;
    }
    
    /**
     * True only when the item is in the viwindow cache, its video_path is non-empty, and that file
     * exists on disk when this is called.
     */
    public Boolean check_localvideo(String hash){
    	Boolean ret=false;
    	String filename;
    	if (Globals.home_viwindowCache!=null && Globals.home_viwindowCache.containsKey(hash)){
    		filename=Globals.home_viwindowCache.get(hash).video_path;
    		if (filename!=null && !filename.equals("")) {
    			File f = new File(filename);
			    if(f.exists())
			    	ret=true;
    		}
    	}
    	return ret;
    }
    
}
