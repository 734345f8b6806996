/*
 * Turns touches on a grid tile into video playback. onTouch feeds every event to Globals.detector,
 * and on each finger lift it counts a click and posts a mytask 200 ms later. When mytask runs, it
 * sees how many lifts have arrived, treats two or more as a double click by setting
 * Home.onlongpress, and calls do_everything. do_everything either stops the tile's running video
 * and restores its idle look, or maps the touch point onto the viwindow's character grid to pick a
 * vibit. It then starts the long video through Player.PlayLongVideo or the vibit clip through
 * GetViwindowVideoBits. The click counter and the Home flags are used on the thread that delivers
 * touches, since the Handler is created there.
 */
package com.gardatix.apicalls;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

public class myOnTouchListener implements View.OnTouchListener {
      viwindow viwin = null;
      /**
       * Set by the constructor, but replaced on every finger lift by the children of the touched
       * frame.
       */
      VideoView grid_video;
      ImageView grid_image;
      Button grid_playbutton;
      RelativeLayout grid_loading;
      FrameLayout grid_frame;
      /**
       * The sixteen vibit views are only carried through to do_everything, MessageHandler and
       * Player.getAttention_vibit.
       */
      ImageView player_vibit1;
      ImageView player_vibit2;
      ImageView player_vibit3;
      ImageView player_vibit4;
      ImageView player_vibit5;
      ImageView player_vibit6;
      ImageView player_vibit7;
      ImageView player_vibit8;
      ImageView player_vibit9;
      ImageView player_vibit10;
      ImageView player_vibit11;
      ImageView player_vibit12;
      ImageView player_vibit13;
      ImageView player_vibit14;
      ImageView player_vibit15;
      ImageView player_vibit16;
      Context context;
      ImageView localvideos;
      String token;
      private Handler myHandler;
      /**
       * Finger lifts counted since the last mytask ran; mytask resets it to 0.
       */
      int numclicks;
      
      /**
       * Stores the window, the vibit views, the context and the token for later touches; the grid
       * views given here are overwritten on the first finger lift.
       */
      public myOnTouchListener(viwindow mviwin, 
                                VideoView video_ind,
                                ImageView image_ind,
                                Button button_ind,
                                ImageView mlocalvideos,
                                ImageView vibit1,
                                ImageView vibit2,
                                ImageView vibit3,
                                ImageView vibit4,
                                ImageView vibit5,
                                ImageView vibit6,
                                ImageView vibit7,
                                ImageView vibit8,
                                ImageView vibit9,
                                ImageView vibit10,
                                ImageView vibit11,
                                ImageView vibit12,
                                ImageView vibit13,
                                ImageView vibit14,
                                ImageView vibit15,
                                ImageView vibit16,
                                Context mcontext, 
                                String mtoken){
        viwin = mviwin;
        player_vibit1 = vibit1;
        player_vibit2 = vibit2;
        player_vibit3 = vibit3;
        player_vibit4 = vibit4;
        player_vibit5 = vibit5;
        player_vibit6 = vibit6;
        player_vibit7 = vibit7;
        player_vibit8 = vibit8;
        player_vibit9 = vibit9;
        player_vibit10 = vibit10;
        player_vibit11 = vibit11;
        player_vibit12 = vibit12;
        player_vibit13 = vibit13;
        player_vibit14 = vibit14;
        player_vibit15 = vibit15;
        player_vibit16 = vibit16;
        grid_video = video_ind;
        grid_image = image_ind;
        grid_playbutton = button_ind;
        context = mcontext;
        localvideos = mlocalvideos;
        token = mtoken;
        context = mcontext;
      }
       
      public boolean onTouch(View v, MotionEvent event) {
        // A fresh Handler is made for each event; it binds to the looper of the calling thread, so
        // posted tasks run on the thread that delivers touches.
        myHandler = new Handler();
        if (Globals.isTV || Globals.isMagicbox){
            // Let the grid's children take focus before the grid itself
            if (Home.context != null && Home.gridView != null && Home.gridView.getDescendantFocusability()==ViewGroup.FOCUS_AFTER_DESCENDANTS){
                Home.gridView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            }
        }
        Globals.detector.onTouchEvent(event);        
		Globals.detector.setIsLongpressEnabled(true);
        if(event.getAction() == MotionEvent.ACTION_UP){
              // Count clicks, reusing the position of the previous event
              event = Home.last_event;
              numclicks = numclicks +1;
              ViewGroup vg = (ViewGroup) v;
              // The touched view must be a FrameLayout whose children are, in order, the video,
              // the thumbnail, the play button and the loading panel; any other layout makes these
              // casts fail.
              grid_video = (VideoView) vg.getChildAt(0);
              grid_image = (ImageView) vg.getChildAt(1);
              grid_playbutton = (Button) vg.getChildAt(2);
              grid_loading = (RelativeLayout) vg.getChildAt(3);
              grid_frame = (FrameLayout) v;
              // Delay handling so a second click can be counted
              float touch_x = event.getX(); 
              float touch_y = event.getY();
              mytask task = new mytask(v,event,myHandler,grid_video,grid_image,grid_playbutton,grid_loading,grid_frame,viwin,touch_x,touch_y);
              // Worked example: lifts at 0 ms and 150 ms post tasks due at 200 ms and 350 ms. The
              // first task sees numclicks 2, runs as a double click and resets the counter, so the
              // second sees 0 and does nothing. A single lift leaves numclicks at 1 when its task
              // runs.
              myHandler.postDelayed(task, 200);
        }
        // On a lift, event was replaced by Home.last_event above, so this stores the same earlier
        // event again; only the other actions update it.
        Home.last_event = event;
        // Returning true consumes every event, so the view gets no other touch or click handling.
        return true;
      }
      

      /**
       * A snapshot of the touched views, the window and the touch point taken at the lift, so the
       * delayed run uses them even if a later lift changes the listener's fields.
       */
      class mytask implements Runnable {
        View m;
        MotionEvent e;
        Handler h;
        VideoView mgridvideo;
        ImageView mgridimage;
        Button mgridbutton;
        RelativeLayout mgridloading;
        FrameLayout mgridframe;
        viwindow myviwin;
        float mtouch_x;
        float mtouch_y;
       
        mytask(View mm,MotionEvent em, Handler hm, VideoView sgrid_video,
                ImageView sgrid_image,Button sgrid_playbutton,
                RelativeLayout sgrid_loading,FrameLayout sgrid_frame,viwindow svi,
                float stouch_x, float stouch_y){
           m = mm;
           e = em;
           h = hm;
           mgridvideo = sgrid_video;
           mgridimage = sgrid_image;
           mgridbutton = sgrid_playbutton;
           mgridframe = sgrid_frame;
           mgridloading = sgrid_loading;
           myviwin = svi;
           mtouch_x = stouch_x;
           mtouch_y = stouch_y; 
        }
       
        @Override
        public void run() {
            if (numclicks > 1){
              // Double click
              Log.d("mylogs","Double click" + numclicks);
              // Home.onlongpress steers do_everything towards the original start time and the long
              // video; it is cleared again right after the call.
              Home.onlongpress = true;
              do_everything(m,mgridvideo,mgridimage,mgridbutton,mgridloading,mgridframe,myviwin,player_vibit1,player_vibit2,player_vibit3,player_vibit4,player_vibit5,player_vibit6,player_vibit7,player_vibit8,player_vibit9,player_vibit10,player_vibit11,player_vibit12,player_vibit13,player_vibit14,player_vibit15,player_vibit16,context,token,localvideos,mtouch_x,mtouch_y);
              Home.onlongpress = false;
                
            }else if (numclicks == 1){
              // Short click
              Log.d("mylogs","Single click" + numclicks);
              do_everything(m,mgridvideo,mgridimage,mgridbutton,mgridloading,mgridframe,myviwin,player_vibit1,player_vibit2,player_vibit3,player_vibit4,player_vibit5,player_vibit6,player_vibit7,player_vibit8,player_vibit9,player_vibit10,player_vibit11,player_vibit12,player_vibit13,player_vibit14,player_vibit15,player_vibit16,context,token,localvideos,mtouch_x,mtouch_y);
            }
            // Remove pending callbacks
            h.removeCallbacks(this);
          // Reinitialize numclicks
          numclicks = 0;
        }
      }

     /**
      * Idle look of a tile: the video is hidden, the thumbnail and play button are shown, and the
      * frame is enabled again so it accepts touches.
      */
     public static void status_initial(ImageView mgrid_image, VideoView mgrid_video, 
     Button mgrid_playbutton, RelativeLayout mgrid_loading,
     FrameLayout mgrid_frame){
          mgrid_video.setVisibility(View.GONE);
          mgrid_loading.setVisibility(View.GONE);
          mgrid_image.setVisibility(View.VISIBLE);
          mgrid_playbutton.setVisibility(View.VISIBLE);
          mgrid_frame.setEnabled(true);
          mgrid_video.setZOrderOnTop(true);
          mgrid_video.clearFocus();
     }
    public static void status_loading(Button mgrid_playbutton,
                                FrameLayout mgrid_frame,
                                RelativeLayout mgrid_loading){
          //In case we are loading a new video
          mgrid_playbutton.setVisibility(View.GONE);
          mgrid_loading.setVisibility(View.VISIBLE);
          // Disabling the frame while loading keeps it from taking more clicks until
          // status_initial enables it again.
          mgrid_frame.setClickable(false);
          mgrid_frame.setEnabled(false);
    }

    public static void do_everything(  View v,
        VideoView grid_video,
        ImageView grid_image,
        Button grid_playbutton,
        RelativeLayout grid_loading,
        FrameLayout grid_frame,
        viwindow viwin,
        ImageView player_vibit1,
       ImageView player_vibit2,
       ImageView player_vibit3,
       ImageView player_vibit4,
       ImageView player_vibit5,
       ImageView player_vibit6,
       ImageView player_vibit7,
       ImageView player_vibit8,
       ImageView player_vibit9,
       ImageView player_vibit10,
       ImageView player_vibit11,
       ImageView player_vibit12,
       ImageView player_vibit13,
       ImageView player_vibit14,
       ImageView player_vibit15,
       ImageView player_vibit16,
       Context context, 
       String token , 
       ImageView localvideos, 
       float xindex, 
       float yindex){
       
       // Stop previous playback
       if (grid_video.isPlaying()){
          // A touch on a playing tile only stops it; no new vibit is chosen for that touch.
          grid_video.stopPlayback();
          // Remove pending stop callbacks for this video
          grid_video.removeCallbacks(Player.attention_vibit_stop);

          status_initial(grid_image, grid_video, grid_playbutton, grid_loading, grid_frame);
          
          // If running inside Player, reset its vibit state
          if (Player.context != null && context == Player.context){
              // The vibit display is reset through getAttention_vibit only when the listener's
              // context is Player's own context.
              Player.getAttention_vibit(0,viwin,player_vibit1,player_vibit2,player_vibit3,player_vibit4,player_vibit5,player_vibit6,
                 player_vibit7,player_vibit8,player_vibit9,player_vibit10,player_vibit11,player_vibit12,player_vibit13,player_vibit14,
                 player_vibit15,player_vibit16);
          }

       }else{   
          int width    = v.getWidth();
          int height    = v.getHeight();
          int max_width   = viwin.read_imagewidth();
          int max_height  = viwin.read_imageheight();
          // Convert damnit. It's pixels at the end of it anyways.
          float x_index  = xindex;  
          float y_index  = yindex;
          // this value is out of 10;
          int x_array = (int) (max_width * x_index/ width / 10);
          int y_array = (int) (max_height * y_index / height / 10);
          
          String mappingrow = viwin.read_mapping(y_array); // this value is out of 10

          // initialize ViBit to start video
          int ViBit = 100;
          
          // The length and non-negative checks keep substring inside the row. If they fail, or the
          // row is null, ViBit stays 100, and nothing plays unless the window has more than 100
          // vibits.
          if (mappingrow != null && mappingrow.length() >= x_array + 1 && x_array >= 0){
            Log.d("GetViwindowVideoBits","mappingrow " + mappingrow );
            Log.d("GetViwindowVideoBits","mappingrow.substring(x_array,x_array+1) " + mappingrow.substring(x_array,x_array+1));
            String aux = mappingrow.substring(x_array,x_array + 1);
            // Subtracting 48, the code of '0', turns a digit character into its value, so '7'
            // gives vibit 7.
            ViBit = aux.codePointAt(0)-48;
            Log.d("GetViwindowVideoBits","ViBit " + ViBit);               
          }
          if (ViBit < viwin.read_vibits()){
              Float timefl = 0.0f;
              if (Home.onlongpress){                
                // Start times are parsed as floats and multiplied by 1000, so "2.5" becomes 2500.0
                // and is rounded to 2500 below. A double click uses the original start time and a
                // single click the regular one, while the stop time always comes from
                // read_stoptime.
                timefl = 1000*Float.parseFloat(viwin.read_starttime_original(ViBit));  
                Log.v("GetViwindowVideoBits", "GetViwindowVideoBits. onlongpress timefl: " + timefl);
              }else{
                timefl = 1000*Float.parseFloat(viwin.read_starttime(ViBit));
                Log.v("GetViwindowVideoBits", "GetViwindowVideoBits. shortpress timefl: " + timefl);
              }
              int time = Math.round(timefl);
              int timestop = Math.round(1000*Float.parseFloat(viwin.read_stoptime(ViBit)));
              Log.v("GetViwindowVideoBits", "GetViwindowVideoBits. time: " + time + ", stoptime: "  + timestop);
              MessageHandler myhandler = new MessageHandler(context,
                                grid_video,
                                grid_image,
                                grid_loading,
                                grid_frame,
                                grid_playbutton,
                                viwin,
                                localvideos,
                                player_vibit1,
                                player_vibit2,
                                player_vibit3,
                                player_vibit4,
                                player_vibit5,
                                player_vibit6,
                                player_vibit7,
                                player_vibit8,
                                player_vibit9,
                                player_vibit10,
                                player_vibit11,
                                player_vibit12,
                                player_vibit13,
                                player_vibit14,
                                player_vibit15,
                                player_vibit16);
              // Long-press? Show long video
              if (Home.onlongpress){
                  // The long video is identified by the window's hash and author and starts at the
                  // chosen vibit's time, with the user's token.
                  Player.PlayLongVideo task = new Player.PlayLongVideo(context, 
                      viwin.read_hash(),
                      time,
                      token,
                      viwin.read_author());
                  task.execute();                
              } else {
                  // Short press? Show only vibit

                //If the video is still downloading, show a waiting message
                String video_url = Globals.VIDEOSTORAGEURL + viwin.read_hash()+".mp4";     
                    if (!Globals.VideoDownloadsList.contains(video_url)){
                        Log.v("TVfunctions", "myOnTouchListener to GetViwindowVideoBits" + time );
                        String viwindow_type = "viwindow";
                        // The vibit request carries the start and stop times, the vibit number and
                        // myhandler, which holds the tile views and the vibit views.
                        GetViwindowVideoBits myget = new GetViwindowVideoBits(viwin.read_hash(), 
                                                                        video_url, 
                                                                        time, 
                                                                        timestop, 
                                                                        ViBit,
                                                                        viwindow_type,
                                                                        myhandler, 
                                                                        false, 
                                                                        token);
                        myget.execute();
                    }else{
                        Toast.makeText(context, 
                                        Globals.context.getString(R.string.home_downloadvideo_waiting),
                                        Toast.LENGTH_LONG).show();                                            
                    }
              }
         } 
       }
       // Cleared on every path, including the stop branch and an out-of-range touch, so the next
       // call counts as a single click unless mytask sets the flag again.
       Home.onlongpress = false;
     }
}
