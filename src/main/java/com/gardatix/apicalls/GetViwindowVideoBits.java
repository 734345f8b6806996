/*
 * Downloads a video through HTTPCalls on a background thread and reports to a handler by messages.
 * onPreExecute signals loading and records the URL in Globals.VideoDownloadsList. doInBackground
 * fetches the video unless Globals.Video_SlowCache already holds its hash, then posts either an
 * update carrying time, stoptime, hash and vibit, or an error. onPostExecute removes the URL
 * again.
 */
package com.gardatix.apicalls;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

//download a video and tell the handler when it is ready or failed

public class GetViwindowVideoBits extends AsyncTask<Void, Void, Void> {
	String video_url, hash;
	String type, token;
	int time, stoptime;
	int vibit;
	Boolean download_only;
	File mfile;
	Handler handler;

	public GetViwindowVideoBits(String mhash, String mvideo_url, int time, int stoptime, int vibit, String type, MessageHandler handler, Boolean download_only, String token) {
		video_url = mvideo_url;
		mfile = null;
		this.hash = mhash;
		this.time = time;
		this.stoptime = stoptime;
		this.type = type;
		this.download_only = download_only;
		this.handler = handler;
		this.vibit = vibit;
		this.token = token;
		Log.i("GetViwindowVideoBits", "video_url: " + mvideo_url);
		Log.i("GetViwindowVideoBits", "hash: " + mhash);
		Log.i("GetViwindowVideoBits", "stoptime: " + stoptime);
		Log.i("GetViwindowVideoBits", "time: " + time);
		Log.i("GetViwindowVideoBits", "type: " + type);
		Log.i("GetViwindowVideoBits", "download_only: " + download_only);
		Log.i("GetViwindowVideoBits", "handler: " + handler);
		Log.i("GetViwindowVideoBits", "vibit: " + vibit);
		Log.i("GetViwindowVideoBits", "token: " + (token != null ? "<set>" : "null"));
		
	}

	private static final int UPDATE_VIDEOVIEW = 0, PUT_LOADINGSTATE = 1, UPDATE_DATE = 2, ERROR = 3;
	@Override
	protected void onPreExecute() {
		Message msg = handler.obtainMessage();
		msg.what = PUT_LOADINGSTATE;
		handler.sendMessage(msg);
		// Added here on the UI thread and removed in onPostExecute, so the list holds URLs whose
		// download is still under way.
		Globals.VideoDownloadsList.add(video_url);
		Log.e("GetViwindowVideoBits","GetViwindowVideoBits. LOADING STATE");
	}

	@Override
	protected Void doInBackground(Void... params) {

		// Starts at 200 so a hash already in the slow cache takes the success branch and still
		// posts UPDATE_VIDEOVIEW without any request.
		HTTPCalls.HTTPResponse myresp = new HTTPCalls.HTTPResponse(200, "");
		Log.d("GetViwindowVideoBits", "myresp: " + myresp.responsecode);


		if (Globals.Video_SlowCache != null && Globals.Video_SlowCache.containsKey(hash)){
			Log.d("GetViwindowVideoBits","we already have the video");
		}
		else{
			Log.d("GetViwindowVideoBits", "to getvideos. Hash: " + hash + ", video_url: " + video_url + ", type: " + type + ", token: " + (token != null ? "<set>" : "null"));
			// A null or empty token takes the session path with the login retry; a set token is
			// sent as is and gets no retry.
			if ((token == null) || (token.equals(""))){
				// 449 means the session expired: log in again and retry
				myresp = HTTPCalls.get_video(hash, video_url, type, "");
				// Retried once.
				if (myresp.responsecode == 449){
					// Logs in with the stored credentials; whether that worked is judged only by
					// the response to the second get_video.
					HTTPCalls.request_login(Globals.user_username,  Globals.user_password, null);
					myresp = HTTPCalls.get_video(hash, video_url, type, "");
				}
			}
			else
				myresp = HTTPCalls.get_video(hash, video_url, type, token);

		}

		// Any code other than 200, including a second 449, ends in ERROR.
		if (myresp.responsecode == 200) {
			Message msg = handler.obtainMessage();
			msg.what = UPDATE_VIDEOVIEW; 
			msg.arg1 = time;
			msg.arg2 = stoptime;
			msg.obj = hash;

			// vibit travels in the bundle because arg1 and arg2 already carry the start and stop
			// times.
			Bundle b = new Bundle();
			b.putInt("vibit", vibit);
			msg.setData(b);

			handler.sendMessage(msg);
			Log.d("GetViwindowVideoBits", "time " + time + ", stoptime " + stoptime);

			Log.d("GetViwindowVideoBits","GetViwindowVideoBits. Download video at " + this.video_url + "num vibit: " + vibit);
		} 
		else {
			Log.e("GetViwindowVideoBits","Obtained responsecode while downloading video" + myresp.responsecode + " with message" + myresp.response);
			Message msg = handler.obtainMessage();
			msg.what = ERROR;
			handler.sendMessage(msg);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused){
		Log.d("GetViwindowVideoBits", "onPostExecute. Globals.VideoDownloadsList: " + Globals.VideoDownloadsList);
		// Runs on the UI thread after doInBackground, so the result message has already been sent
		// by then.
		Globals.VideoDownloadsList.remove(this.video_url);
	}	
}
