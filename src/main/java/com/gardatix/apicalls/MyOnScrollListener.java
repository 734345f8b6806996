/*
 * Remembers how many rows a list shows and, whenever its scroll state changes, stops every playing
 * video among those rows, shows each row's thumbnail and play button again and resets the global
 * playing counter. It also tells the shared adapter whether the list is flinging.
 */
package com.gardatix.apicalls;

import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

public class MyOnScrollListener implements AbsListView.OnScrollListener {
	/**
	 * Static, so all instances share the adapter passed to the latest constructor.
	 */
	static ImageAdapter myadapter;
	
	int visibleitemcount = 0;

	public MyOnScrollListener(ImageAdapter madapter){
		myadapter = madapter;
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		visibleitemcount = visibleItemCount;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		final AbsListView myview = view;
		Log.d("video", "This is my videoplayingcounter: "+Globals.VideoPlayingCounter);
		Thread x = new Thread(new Runnable(){
			AbsListView view = myview;
			@Override
			public void run() {
				for (int i = 0; i < visibleitemcount; i++) {
					View rowview = view.getChildAt(i);
					if (rowview != null) {
						final VideoView myvideo = (VideoView) rowview.findViewById(R.id.grid_item_video);
						if (myvideo != null && myvideo.isPlaying() ) {
							Log.d("video", "Destroying video because scrolling "+myvideo.toString());
							final ImageView myimage = (ImageView) rowview.findViewById(R.id.grid_item_image);
							final Button mybutton = (Button) rowview.findViewById(R.id.home_videoplay);
							// The view changes are posted to the video view so they run on the UI
							// thread.
							myvideo.post(new Runnable() {
			                    @Override
			                    public void run() {
			                    	myvideo.stopPlayback();
									myvideo.setVisibility(View.GONE);
									myimage.setVisibility(View.VISIBLE);
									mybutton.setVisibility(View.VISIBLE);
			                    }
			                });
						}
					}
				}
				Globals.VideoPlayingCounter = 0;
			}
		});
		// x is never started, so isAlive() is false and run() performs the scan on the calling
		// thread before the fling flag is set.
		if (!x.isAlive()) x.run(); 
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			myadapter.isFlinging = false;
			Log.d("mylogs", "scrollState: "+scrollState);
		}
		else {
			myadapter.isFlinging = true;
		}
	}
}
