/*
 * Plays one video URL from the intent in a full-screen VideoView, starting at the given seek
 * offset. onCreate sets up the view and its controller, begins loading and shows a wait dialog.
 * onPrepared records a "Play Full Video" event tagged by whether the viewer owns the video, starts
 * playback and dismisses the dialog. The end of playback or the back key closes the activity.
 */
package com.gardatix.apicalls;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayer extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {	

	private int seekto;
	private String path;
	private VideoView videoView;
	private MediaController mediaController;
	private String authorhash;
	ProgressDialog mydialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.mediaplayer_layout);
		Log.d("PlayLongVideo", "onCreate");
		
		Intent i = getIntent();
		path = i.getStringExtra("url");
		// Start offset in milliseconds, 0 when absent; applied through seekTo before preparation
		// completes.
		seekto = i.getIntExtra("seek", 0);
		authorhash = i.getStringExtra("authorhash");
		
		videoView = (VideoView) findViewById(R.id.videoview);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				finish();
			}
		});
		mediaController = new MediaController(this);

		mediaController.setAnchorView(videoView);

		playVideo();

		// The user cannot cancel the dialog; it stays until onPrepared dismisses it.
		mydialog = new ProgressDialog(this); 
		mydialog.setCancelable(false);
		mydialog.setMessage(getString(R.string.videoplayer_wait));
		mydialog.show(); 


	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The position is stored under "pos" only while the video is playing.
		if (videoView.isPlaying()) {
			outState.putInt("pos",videoView.getCurrentPosition());
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void playVideo() {
		try {
			Log.d("streaming", "THis is my url"+ path);
			Uri video = Uri.parse(path);
			videoView.setMediaController(mediaController);
			videoView.setVideoURI(video);
			Log.e("PlayLongVideo", "seekto " + seekto);
			videoView.seekTo(seekto);
			videoView.setOnPreparedListener(this);
		} catch (Exception e) { Log.e("VideoPlayer", "error: " + e.getMessage(), e);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The back key finishes directly and returns true, so the default key handling does not
		// run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d("PlayLongVideo", "Pressed back button");
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

	}
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		try {			
			// Owner is "Self" when authorhash matches the logged-in user's hash, otherwise
			// "Other".
			if(authorhash.equals(Globals.user_hash)) {
				Globals.mMixpanel.track("Play Full Video", new JSONObject().put(
		        "Owner", "Self"));   
			} else {
				Globals.mMixpanel.track("Play Full Video", new JSONObject().put(
		        "Owner", "Other")); 
			}
		} catch (JSONException e){			
			// A JSON error still tracks the event without properties, and the rethrow then skips
			// the start and the dismiss below.
			Globals.mMixpanel.track("Play Full Video", null);
			throw new RuntimeException(e);
		}
		videoView.start();
		if (mydialog != null){
			mydialog.dismiss();
		}



	}

}
