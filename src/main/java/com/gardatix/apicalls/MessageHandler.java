/*
 * Drives one grid video cell from the messages posted to this Handler. A what of 0 loads a cached
 * clip into the VideoView and plays it from arg1, 1 shows the loading state, and 3 restores the
 * thumbnail and shows a download-failed toast. The constructor keeps the cell's views, the
 * viwindow and sixteen player_vibit image views; these are passed to Player.getAttention_vibit
 * only when context is Player.context. Playback is cut by stop_video, which is posted after arg2
 * minus arg1 ms and re-posted every 100 ms until the position is within a second of arg2; reaching
 * the end of the clip also restores the thumbnail and play button.
 */
package com.gardatix.apicalls;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler extends Handler {
	RelativeLayout grid_loading;
	FrameLayout grid_frame;
	VideoView grid_video;
	ImageView grid_image;
	Button grid_playbutton;
	/**
	 * End position in ms, taken from arg2 of the latest what 0 message and read by stop_video; a
	 * value of 0 turns off the position check.
	 */
	int stop_time;
	ImageView localvideos;
	Context context;
	viwindow myvideo;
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

	// Stops playback once the current position gets close to stop_time
	Runnable stop_video = new Runnable() {
		public void run() {
			// Once the video is no longer playing, the runnable does nothing and is not posted
			// again.
			if (grid_video.isPlaying()){
				Log.e("GetViwindowVideoBits","stop_video. is playing");
				// On Magicbox the stop happens without a position check, because there the
				// runnable is posted after a fixed 5400 ms.
				if(Globals.isMagicbox != null && Globals.isMagicbox){
					grid_video.stopPlayback();
					grid_video.setVisibility(View.GONE);
					grid_image.setVisibility(View.VISIBLE);
					grid_playbutton.setVisibility(View.VISIBLE);
				}
				else{
					// Stops within the last second before stop_time or past it, and a stop_time of
					// 0 never stops. For example, with stop_time 8000, positions from 7001 on stop
					// and earlier ones only log.
					if ((stop_time != 0) && (stop_time - grid_video.getCurrentPosition()< 1000)){
						Log.d("Callback", "Current position: " + grid_video.getCurrentPosition() + " Stop time was: " + stop_time);
						Log.d("GetViwindowVideoBits", "Current position: " + grid_video.getCurrentPosition() + " Stop time was: " + stop_time);
						grid_video.stopPlayback();
						grid_video.setVisibility(View.GONE);
						grid_image.setVisibility(View.VISIBLE);
						grid_playbutton.setVisibility(View.VISIBLE);
			
					}
					else {
						Log.d("Callback", "Doing nothing. Stop time is " + stop_time + " and current position is " + grid_video.getCurrentPosition());
						Log.d("GetViwindowVideoBits", "Doing nothing. Stop time is " + stop_time + " and current position is " + grid_video.getCurrentPosition());
						// Checks again every 100 ms until the position crosses the threshold or
						// playback stops.
						grid_video.postDelayed(this, 100);
					}
				}
			}
		}                
	};


	MessageHandler (Context mcontext, VideoView mgrid_video, ImageView mgrid_image, RelativeLayout mgrid_loading, 
			FrameLayout mgrid_frame, Button mplay_button, viwindow mmyvideo, ImageView mlocalvideos, ImageView play_vibit1,
			ImageView play_vibit2, ImageView play_vibit3, ImageView play_vibit4, ImageView play_vibit5, ImageView play_vibit6,
			ImageView play_vibit7, ImageView play_vibit8, ImageView play_vibit9, ImageView play_vibit10, ImageView play_vibit11,
			ImageView play_vibit12, ImageView play_vibit13, ImageView play_vibit14, ImageView play_vibit15, ImageView play_vibit16) {
		grid_video = mgrid_video;
		grid_image = mgrid_image;
		grid_loading = mgrid_loading; 
		grid_frame = mgrid_frame;
		grid_playbutton = mplay_button;
		player_vibit1 = play_vibit1;
		player_vibit2 = play_vibit2;
		player_vibit3 = play_vibit3;
		player_vibit4 = play_vibit4;
		player_vibit5 = play_vibit5;
		player_vibit6 = play_vibit6;
		player_vibit7 = play_vibit7;
		player_vibit8 = play_vibit8;
		player_vibit9 = play_vibit9;
		player_vibit10 = play_vibit10;
		player_vibit11 = play_vibit11;
		player_vibit12 = play_vibit12;
		player_vibit13 = play_vibit13;
		player_vibit14 = play_vibit14;
		player_vibit15 = play_vibit15;
		player_vibit16 = play_vibit16;
		myvideo = mmyvideo;
		context = mcontext;
		localvideos = mlocalvideos;
	}

	public void handleMessage(Message msg){
		Log.d("Home", "Handling message " + msg.what);
		if (msg.what == 0){
			//0 means the video is in the cache and can be played
			if (grid_video != null){
				Log.e("GetViwindowVideoBits","RECEIVED UPDATE VIDEOVIEW WITH PARAMETERS start "+ msg.arg1+" and stop: "+msg.arg2);
				grid_video.setMediaController(null);
				grid_video.requestFocus();
				// obj carries the cache key, which selects both the home_viwindowCache entry used
				// for the local-file check and the file in Video_SlowCache.
				String video_hash = (String) msg.obj;
				stop_time = msg.arg2;
		    	Boolean localviwindow = true;
		    	Boolean localvideo = false;
		    	// If a localvideos icon view was supplied, its icon shows whether the entry's
		    	// video_path file exists on disk; otherwise should_update_localicons is set
		    	// instead.
		    	if(localvideos!=null){
		    		String video_path = Globals.home_viwindowCache.get(video_hash).video_path;
		    		if(video_path != null && !video_path.equals("")){
		    			String file = video_path;
		    			Log.d("GetViwindowVideoBits", file.toString());

		    			File f = new File(file);
		    			if(f.exists()){
		    				localvideo=true;
		    			}
		    		}

		    		if(localviwindow && !localvideo){
		    			localvideos.setImageResource(R.drawable.localvideos_icon);
		    		}
		    		else if(localviwindow &&localvideo){
		    			localvideos.setImageResource(R.drawable.localoriginalandviwindows_icon);
		    		}
		    		else if (!localviwindow && localvideo){
		    			localvideos.setImageResource(R.drawable.localoriginalvideo_icon);
		    		}
		    		localvideos.setVisibility(View.VISIBLE);
		    	}
		    	else {
		    		Globals.should_update_localicons = true;
		    	}

				if (grid_video != null) {
					Log.e("GetViwindowVideoBits","grid_video!=null");
					try{
						// A NullPointerException here is only logged, and the rest of the playback
						// setup still runs.
						grid_video.setVideoURI(Uri.fromFile((Globals.Video_SlowCache.getFile(video_hash))));
						Log.e("GetViwindowVideoBits","grid_video.setVideoURI: "+Uri.fromFile((Globals.Video_SlowCache.getFile(video_hash))));
					}catch (NullPointerException e){
						Log.e("mylogs", "Null pointer in MessageHandler");
					}
					// arg1 is the start offset in ms; a value of 0 plays from the beginning
					// without seeking.
					if(msg.arg1!=0){
						Log.e("GetViwindowVideoBits","seekTo: "+msg.arg1);
						grid_video.seekTo(msg.arg1);
					}

					// The vibit index travels in the message's data bundle under the key vibit.
					int vibit = msg.getData().getInt("vibit");
					Log.e("GetViwindowVideoBits", "num vibit: " + vibit);
					if(Player.context !=null && context == Player.context){
						Log.e("GetViwindowVideoBits", "are we on player?");
						Player.getAttention_vibit(vibit, myvideo, player_vibit1,  player_vibit2,  player_vibit3,  player_vibit4,  player_vibit5,
								player_vibit6,  player_vibit7,  player_vibit8,  player_vibit9,  player_vibit10,  player_vibit11, 
								player_vibit12,  player_vibit13,  player_vibit14,  player_vibit15,  player_vibit16);
					}

					// Undoes the loading state set by what 1: the video becomes visible, the frame
					// takes taps again and the loading layout is hidden.
					grid_video.setZOrderOnTop(false);
					grid_video.setVisibility(View.VISIBLE);
					grid_frame.setEnabled(true);
					grid_frame.setClickable(true);
					grid_loading.setVisibility(View.GONE);
					grid_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

						@Override
						public void onPrepared(MediaPlayer mp) {
							// Only TV or Magicbox builds resize the view; elsewhere the callback
							// just hides the thumbnail. The size is a dp cap scaled by
							// densityDpi/160, with the other side set to 3/4 of it. For a
							// landscape clip in the medium column at 320 dpi, width is 280*2 = 560
							// and height is ceil(560*3/4) = 420. A portrait or square clip on
							// another screen at 240 dpi gets height 400*1.5 = 600 and width 450.
							if(Globals.isTV || Globals.isMagicbox){
								int videowidth = mp.getVideoWidth();
								int videoheight = mp.getVideoHeight();
								DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

								int maxheight = 400;
								int maxwidth = 400;
								if(context == Home.context || context == FriendsVideos.context){
									if (Globals.column_width == Globals.MEDIUM_COLUMN){
										maxwidth = 280;
										maxheight = 210;
									}else{
										maxwidth = 210;
										maxheight = 157;
									}
								}
								if(videowidth > videoheight){
									videowidth = (int) (maxwidth * (displayMetrics.densityDpi / 160f));
									videoheight = (int) Math.ceil((float)videowidth*3 / 4);
								}
								else{
									videoheight = (int)(maxheight * (displayMetrics.densityDpi / 160f)); 
									videowidth = (int) Math.ceil((float)videoheight*3 / 4);
									Log.d("mylogs", "Videoheight is "+videoheight+" and width is "+videowidth);
								}

								((MyAspectRatioVideoView) grid_video).setVideoSize(videowidth, videoheight);
							}
							grid_image.setVisibility(View.GONE);
						}

					});
					grid_video.start();
					Log.e("GetViwindowVideoBits","gridvideo "+grid_video.toString());

					try {
						// Records a Play Vibit analytics event, tagged Self when the viwindow's
						// author equals Globals.user_hash and Other for anyone else.
						if(myvideo.read_author().equals(Globals.user_hash)){
							Globals.mMixpanel.track("Play Vibit", new JSONObject().put("Owner", "Self"));
						}
						else{
							Globals.mMixpanel.track("Play Vibit", new JSONObject().put("Owner", "Other"));
						}
					} catch (JSONException e) {
						Globals.mMixpanel.track("Play Vibit", null );
						throw new RuntimeException(e);
					}

					try {
						if(Globals.isMagicbox != null && Globals.isMagicbox){
							grid_video.postDelayed(stop_video, 5400L);
						}
						else{
							// The delay is arg2 minus arg1. For start 2000 and stop 8000, the
							// first check runs after 6000 ms, and stop_video then polls until the
							// position passes 7000.
							grid_video.postDelayed(stop_video, (msg.arg2 - msg.arg1));
							int grr = msg.arg2 - msg.arg1;
							Log.e("GetViwindowVideoBits", "stop_video delay "+grr);
						}
						if(Player.context !=null && context == Player.context){
							// On the Player screen, Player.attention_vibit_stop is scheduled with
							// the same delay.
							grid_video.postDelayed(Player.attention_vibit_stop, (msg.arg2 - msg.arg1));
						}
						// If the clip ends before stop_video fires, this restores the thumbnail
						// and play button and puts the video surface back on top.
						grid_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								Log.e("GetViwindowVideoBits","Video Completion");

								grid_image.setVisibility(View.VISIBLE);
								grid_video.setVisibility(View.GONE);
								grid_video.setZOrderOnTop(true);
								grid_playbutton.setVisibility(View.VISIBLE);
								grid_video.stopPlayback();
								grid_video.clearFocus();
							}
						});
					} catch (Exception e) {
						Log.e("mylogs", "Error getting videoview" + e.getMessage());
					}

				}
			}
		}

		if (msg.what == 1){
			//1 means we are fetching the video to cache
			grid_playbutton.setVisibility(View.GONE);
			grid_loading.setVisibility(View.VISIBLE);
			grid_video.setZOrderOnTop(true);	
			grid_frame.setClickable(false);
			grid_frame.setEnabled(false);
		}
		if (msg.what == 3){
			//3 means we couldn't fetch the video. 
			grid_loading.setVisibility(View.GONE);
			grid_video.setVisibility(View.GONE);
			grid_image.setVisibility(View.VISIBLE);
			grid_playbutton.setVisibility(View.VISIBLE);

			Toast toast = Toast.makeText(context, context.getString(R.string.home_downloadvideo_ko), Toast.LENGTH_LONG);
			toast.show();

			grid_frame.setClickable(true);
			grid_frame.setEnabled(true);
		}

		super.handleMessage(msg);
	}

	/**
	 * Static helper that puts a cell's views into the playing state without a handler instance.
	 * Unlike what 0, it puts the video surface on top and hides the thumbnail at once.
	 */
	public static void status_playing(VideoView grid_video, ImageView grid_image, Button grid_playbutton, RelativeLayout grid_loading, FrameLayout grid_frame){
		grid_video.setZOrderOnTop(true);
		grid_video.setVisibility(View.VISIBLE);
		grid_image.setVisibility(View.GONE);
		grid_loading.setVisibility(View.GONE);	
		grid_playbutton.setVisibility(View.GONE);
		grid_frame.setEnabled(true);
	}

	private float dpFromPx(final float px) {
		return px / context.getResources().getDisplayMetrics().density;      	
	}      	

	private float pxFromDp(final float dp) {      	
		return dp * context.getResources().getDisplayMetrics().density;      	
	}  

}
