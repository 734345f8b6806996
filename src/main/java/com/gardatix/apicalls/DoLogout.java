/*
 * Logs the user out as soon as the screen opens. A background task calls the server's logout;
 * then, whatever it returns, the task stops pending uploads, wipes the user's data held in Globals
 * and both cookie stores, broadcasts a logout action and starts DoLogin. The screen sets no layout
 * and only shows the progress dialog while the request runs.
 */
package com.gardatix.apicalls;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

public class DoLogout extends BaseActivity {

	static Context context;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);		
		context = this;
		async_do_logout mytask = new async_do_logout();
		mytask.execute();
	}
	
	/**
	 * Clears the shared HTTP client's cookie store and the WebView store; the CookieSyncManager
	 * instance is created before CookieManager is used, and only session cookies are removed from
	 * the WebView store.
	 */
	public void clean_cookies(){
		Globals.httpclient.getCookieStore().clear();
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookie();
	}
	
	/**
	 * Resets login fields, lists and caches, and replaces every cloud account with an empty,
	 * disconnected cloudaccount. save_prefs runs before user_hash and home_uploadCache are
	 * cleared, so whatever it stores still sees those two values.
	 */
	public void clean_userdata(){
		Globals.user_logged_in = false;
		Globals.user_username = "";
		Globals.user_password = "";
		Globals.CloudFull = false;
		Globals.user_friends.clear();
		Globals.user_friendinvites.clear();
		Globals.user_friendrequests.clear();
		Globals.user_groups.clear();
		Globals.home_viwindows_my.clear();
		Globals.home_viwindows_friends.clear();
		Globals.home_viwindows_gardatix.clear();
		Globals.home_viwindows_friends_temp.clear();
		Globals.home_viwindows_my_temp.clear();
		Globals.home_viwindows_gardatix_temp.clear();
		Globals.home_viwindowCache.clear();
		Globals.home_userCache.clear();
		Globals.user_vilynxstatus = new cloudaccount("", "", "", "", false, "", "", "");
		Globals.user_dropboxstatus = new cloudaccount("", "", "", "", false, "", "", "");
		Globals.user_boxstatus = new cloudaccount("", "", "", "", false, "", "", "");
		Globals.user_facebookstatus = new cloudaccount("", "", "", "", false, "", "", "");
		Globals.user_youtubestatus = new cloudaccount("", "", "", "", false, "", "", "");
		Globals.user_googledrivestatus = new cloudaccount("", "", "", "", false, "", "", "");
		Globals.user_skydrivestatus = new cloudaccount("", "", "", "", false, "", "", "");
		Globals.user_pogoplugstatus = new cloudaccount("", "", "", "", false, "", "", "");
		Log.d("mylogs","DoLogout, clean_userdata. MainActivity.save_prefs"); 
		MainActivity.save_prefs(this);
		Globals.user_hash = "";
		Globals.home_uploadCache.clear();
	}

	public class async_do_logout extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Created along with the task, from the DoLogout activity.
		 */
		private ProgressDialog Dialog = new ProgressDialog(DoLogout.this);

		protected void onPreExecute() {
			Log.d("This is my username", Globals.user_username);

			Dialog.setMessage(getString(R.string.logout_waiting));
			Dialog.setCancelable(false);
			Dialog.show();
		}

		protected Boolean doInBackground(Void... param) {
			Boolean result = HTTPCalls.logout();
			return result;
		}

		/**
		 * The result of HTTPCalls.logout is ignored: the local logout and the success toast happen
		 * even when the server call failed.
		 */
		protected void onPostExecute(Boolean result) {
			if (Dialog != null && Dialog.isShowing()) {
				try {
					Dialog.dismiss();
				} catch (Exception e) {
				}
			}

			Toast.makeText(DoLogout.this, getString(R.string.logout_ok),
					Toast.LENGTH_LONG).show();
			
			Globals.user_logged_in = false;
			// Cancels the alarm registered for Globals.pendingIntent, when an alarm manager
			// exists.
			if (Globals.alarmManager != null)
				Globals.alarmManager.cancel(Globals.pendingIntent);
			// Only the head of the queue is treated as in progress: its cache entry goes back to
			// the ready status, then the queue is emptied and the upload task and service are
			// stopped.
			if (Globals.UploadQueue != null && Globals.UploadQueue.size() > 0) {
				String myup = Globals.UploadQueue.getFirst();
				Globals.UploadQueue.clear();
				if (Globals.home_uploadCache.containsKey(myup)) {
					upload m = Globals.home_uploadCache.get(myup);
					m.status = getString(R.string.upload_ready);
					Globals.home_uploadCache.put(myup, m);
				}
				UploadService.pauseAsynctask();
				if (Globals.file_upload != null) {
					stopService(Globals.file_upload);
				}
			}
			// Runs after the upload handling because clean_userdata empties home_uploadCache,
			// including the status just reset.
			clean_userdata();
			clean_cookies();
			Intent broadcastIntent = new Intent();
			// Lets any component registered for this action react to the logout.
			broadcastIntent.setAction("com.package.ACTION_LOGOUT");
			context.sendBroadcast(broadcastIntent);
			Intent i = new Intent(DoLogout.this, DoLogin.class);
			// NEW_TASK with CLEAR_TOP starts the login screen without animation, and finish closes
			// this screen so back does not return to it.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			finish();
		}

	}
	
	

}
