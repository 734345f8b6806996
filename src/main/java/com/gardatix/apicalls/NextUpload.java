/*
 * Runs on the IntentService's worker thread: waits five seconds, then starts the global upload
 * unless the cloud has been flagged as full; it offers no binding.
 */
package com.gardatix.apicalls;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class NextUpload extends IntentService {

	public NextUpload() {
		super("NextUpload");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("mylogs", "NextUpload. Started onHandleIntent");
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!Globals.CloudFull) Globals.start_upload(Globals.context);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
