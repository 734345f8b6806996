/*
 * Login screen that checks a username and password with the server and then loads the user's
 * profile before moving on. Either the intent supplies both credentials, which are sent at once
 * with no layout shown, or the user types them into the form. Both paths run async_request_login;
 * its success starts async_request_userinfo, whose success saves the login and opens the next
 * screen. Both tasks share the inherited Dialog and publish their results through static Globals
 * fields.
 */
package com.gardatix.apicalls;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class DoLogin extends BaseActivity {
	String username_str, password_str;
	EditText username, password;
	/**
	 * Set to the current DoLogin in onCreate before the ProgressDialog is built from it.
	 */
	static Context context;
	@Override
	public void onCreate(Bundle icicle) {
		Log.d("mylogs", "Moving to DoLogin. (DoLogin.java)");
		super.onCreate(icicle);
		context = this;
		Dialog = new ProgressDialog(context);
		Intent i = getIntent();
		// Both extras must be non-null; an intent with only one of them falls through to the
		// manual form. In the automatic path setContentView is never called, so the EditText
		// fields stay null.
		if (i.getStringExtra("username")!=null && i.getStringExtra("password")!=null){
			Log.d("mylogs", "Came from register. (DoLogin.java)");
			username_str = i.getStringExtra("username");
			password_str = i.getStringExtra("password");
			async_request_login task = new async_request_login();
			String[] params = {username_str, password_str};
			task.execute(params);
		}else{
			Log.d("mylogs", "Came from normal login. (DoLogin.java)");
			setContentView(R.layout.dologin_layout);
			ViewGroup vg = ((ViewGroup) findViewById(R.id.parent));
			Globals.setFontForAllTextViewsInHierarchy(vg);
			username = (EditText) findViewById(R.id.dologin_username);
			password = (EditText) findViewById(R.id.dologin_password);				
		}
	}
	
	/**
	 * finish removes the login screen, so going back from registration does not return here.
	 */
	public void onClickGoRegister(View button) {
		Intent i = new Intent(DoLogin.this, DoRegister.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
		finish();
	}

	/**
	 * No check is made here; an empty field is sent as an empty string.
	 */
	public void onClickDoLogin(View button) throws InterruptedException, ExecutionException {
		username_str = username.getText().toString();
		password_str = password.getText().toString();
		async_request_login task = new async_request_login();
		String[] params = {username_str, password_str};
		task.execute(params);
	}
	
	public void ForgotYourPassword(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"+Globals.domain+":"+Globals.server_port+"/reset.php"));
		startActivity(browserIntent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing here keeps the dialog from outliving the activity's window; a running task
		// carries on and dismisses it again in onPostExecute.
		if (Dialog != null) {
			Dialog.dismiss();
		}
	}
	
	/**
	 * Takes the username then the password; both are kept in fields so onPostExecute stores
	 * exactly the values that were sent.
	 */
	public class async_request_login extends AsyncTask<String, String, HTTPCalls.HTTPResponse> {
		String username="";
		String password="";
		protected void onPreExecute() {
			Dialog.setMessage(getString(R.string.login_waiting));
			Dialog.setCancelable(false);
			Dialog.show();
		}
	
		public HTTPCalls.HTTPResponse doInBackground(String... param) {
			username = param[0];
			password = param[1];
			HTTPCalls.HTTPResponse result = HTTPCalls.request_login(username, password, Dialog);
			return result;
		}
	
		protected void onPostExecute(HTTPCalls.HTTPResponse result) {
			
			if (Dialog != null) {
				Dialog.dismiss();
			}			
			
			// A 200 response carries the session hash as its body. Intro progress and the
			// seen-request list are looked up by that hash, defaulting to 0 and an empty list, so
			// a first login on this device counts as never having seen the intro.
			if (result.responsecode == 200) {
				Globals.user_logged_in = true;
				Globals.user_password = password;
				Globals.user_username = username;
				Globals.user_hash = result.response;
				Globals.intro_seen = Globals.user_seenintro.containsKey(Globals.user_hash) ? Globals.user_seenintro.get(Globals.user_hash) : 0;
				Globals.user_hasseen = Globals.user_seenrequests.containsKey(Globals.user_hash) ? Globals.user_seenrequests.get(Globals.user_hash) : new ArrayList<String>();
				Globals.mMixpanel.identify(Globals.user_username);
				Globals.mMixpanel.getPeople().identify(Globals.user_username);
				
				// If building the JSON property fails, the Login event is still tracked, with no
				// properties.
				try {
					Globals.mMixpanel.track("Login", new JSONObject().put("type", "Acme"));
					Globals.mMixpanel.getPeople().set("$email", Globals.user_email);
					Globals.mMixpanel.getPeople().set("$username", Globals.user_username);
					Globals.mMixpanel.getPeople().set("$last_login", MixpanelUtils.mixpanelDateStringForNow());
					if(!Globals.user_fullname.equals(""))
						Globals.mMixpanel.getPeople().set("name", Globals.user_fullname);
					else
						Globals.mMixpanel.getPeople().set("$name", Globals.user_username);
				} catch (JSONException e) {
					Globals.mMixpanel.track("Login", null);
					e.printStackTrace();
				}
				
				Log.i("mylogs", "User logged in (DoLogin.java)");
				
				MainActivity.restore_upload_prefs(DoLogin.this);
				
            	// Chained here so user info is fetched only after a successful login; the dialog
            	// dismissed above is shown again by this task's onPreExecute.
            	async_request_userinfo task_userinfo = new async_request_userinfo();
            	String[] params = {};
            	task_userinfo.execute(params);
			} else {
				// An API-update response is only logged: no toast appears and the screen stays as
				// it is.
				if (result.responsecode==Globals.HTTPResponseUpdateAPI){
					Log.d("mylogs", "Found that I should update when logging into the app. (DoLogin.java)"); 
				}else{
					Toast.makeText(DoLogin.this, result.response,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	public class async_request_userinfo extends
			AsyncTask<String, String, HTTPCalls.HTTPResponse> {
		protected void onPreExecute() {
			Dialog.setMessage(getString(R.string.login_readinginfo));
			Dialog.setCancelable(false);
			Dialog.show();
		}

		public HTTPCalls.HTTPResponse doInBackground(String... param) {
			HTTPCalls.HTTPResponse result = HTTPCalls.get_userinfo();
			return result;
		}

		protected void onPostExecute(HTTPCalls.HTTPResponse result) {
			// read_userinfo runs before the analytics profile fields are set and the login prefs
			// are saved, so both see whatever it read from the response.
			if (result.responsecode == 200) {
				ReadResponse.read_userinfo(result.response);
				Globals.user_logged_in = true;
				Globals.mMixpanel.getPeople().set("$email", Globals.user_email);
				Globals.mMixpanel.getPeople().set("$username", Globals.user_username);
				if(Globals.user_fullname!=null && !Globals.user_fullname.equals(""))
					Globals.mMixpanel.getPeople().set("$name", Globals.user_fullname);
				
				String myversion = null;
				try {
					// If the package lookup fails, myversion stays null and the version property
					// is skipped.
					myversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if(myversion!=null&&!myversion.equals(""))
					Globals.mMixpanel.getPeople().set("Android App Version String", myversion);

				
				MainActivity.save_login_prefs(Globals.context);

				if (Dialog != null) {
					Dialog.dismiss();
				}
				
				// from defaults to an empty string so the comparison below also works when the
				// extra is missing.
				String from="";
				Intent intent = getIntent();
				if (intent!=null&&intent.hasExtra("from"))
					from = intent.getStringExtra("from");
				if (from.equals("JustRegistered")){
					Intent i = new Intent(DoLogin.this, OnBoarding2.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	startActivity(i);
	            	overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
					finish();
				}else{
					// The intro is shown until intro_seen reaches 4; for example a new user hash
					// gives 0 and goes to Intro, while 4 or more goes to Home.
					if (Globals.intro_seen<4){
						Intent i = new Intent(DoLogin.this, Intro.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("from", "DoLogin");
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
						finish();
					}else{
						Intent i = new Intent(DoLogin.this, Home.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
						finish();
					}
				}
				
			} else {
				if (Dialog != null) {
					Dialog.dismiss();
				}
				// On failure the server's response body is shown as the message and the user stays
				// on the login screen.
				Toast.makeText(DoLogin.this, result.response,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	

	@Override
	public void onBackPressed() {
		finish();
	}

}
