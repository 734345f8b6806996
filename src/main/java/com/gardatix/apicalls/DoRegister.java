/*
 * Collects a username, full name, password and email from a form and validates them on the UI
 * thread. Valid input is then sent to the server by a background task. TV and box builds use a
 * layout with no password confirmation field, so those builds compare the password with itself.
 * The task shows a progress dialog that cannot be cancelled, calls HTTPCalls.request_register, and
 * turns the response code into a toast or a move to the login screen.
 */
package com.gardatix.apicalls;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class DoRegister extends BaseActivity {

	EditText username;
	EditText fullname;
	EditText password;
	EditText password2;
	EditText email;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The TV/box layout is inflated here, and the same flags decide below whether a
		// confirmation field exists to look up.
		if(Globals.isTV || Globals.isMagicbox) {
			setContentView(R.layout.doregister_layout_tv);
		}
		else {
			setContentView(R.layout.doregister_layout);
		}

		// CHANGE TYPEFACE
		ViewGroup vg = (ViewGroup) findViewById(R.id.parent);
		Globals.setFontForAllTextViewsInHierarchy(vg);

		username = (EditText) findViewById(R.id.doregister_username);
		fullname = (EditText) findViewById(R.id.doregister_fullname);
		password = (EditText) findViewById(R.id.doregister_password);
		// On TV/box layouts password2 is left null, so onClickDoRegister must not read it under
		// those flags.
		if(Globals.isTV || Globals.isMagicbox) {}
		else {
			password2 = (EditText) findViewById(R.id.doregister_password2);
		}
		email = (EditText) findViewById(R.id.doregister_email);
	}

	@Override
	public void onBackPressed() {
		// Back always goes to the login screen instead of popping the activity stack.
		onClickGoLogin(null);
	}

	public void onClickDoRegister(View button) {
		String username_str = username.getText().toString();
		String password_str = password.getText().toString();
		String fullname_str = fullname.getText().toString();
		String password2_str;
		if(Globals.isTV || Globals.isMagicbox) {
			// With no confirmation field the copy makes the match check below always pass.
			password2_str = password_str;
		}
		else {
			password2_str = password2.getText().toString();
		}
		String email_str = email.getText().toString();

		// sanity checks
		if (username_str.equals("") || username_str.length() < 4 || username_str.length() > 32) {
			// A username must be 4 to 32 characters inclusive, and the empty check is already
			// covered by the length test.
			Toast.makeText(DoRegister.this, getString(R.string.register_error1), Toast.LENGTH_LONG).show(); //displays error msg if username is blank or not 4 to 32 characters long
		} else if (!password_str.equals(password2_str)) {
			// Checks run in order and only the first failing rule is shown, e.g. a 3-character
			// username plus mismatched passwords reports only register_error1.
			Toast.makeText(DoRegister.this, getString(R.string.register_error2), Toast.LENGTH_LONG).show();  //displays error msg if password 1 and 2 are not the same
		} else if (password_str.equals("") || password_str.length() < Globals.minPasswordLength) {
			// Any password shorter than Globals.minPasswordLength is rejected here, after the
			// match check.
			Toast.makeText(DoRegister.this, getString(R.string.register_error3), Toast.LENGTH_LONG).show(); //displays error msg if password is blank or too short
		} else if (email_str.equals("")) {
			Toast.makeText(DoRegister.this, getString(R.string.register_error4), Toast.LENGTH_LONG).show(); //displays error msg if email box is left blank
		} else {
			// lauch async register
			async_register task_register = new async_register();
			// The array order must match the indexes doInBackground reads: username, fullname,
			// password, email.
			task_register.execute(new String[] { username_str, fullname_str, password_str, email_str });
		}
	}

	// GO TO LOGIN ACTIVITY
	public void onClickGoLogin(View button) {
		Intent i = new Intent(DoRegister.this, com.gardatix.apicalls.DoLogin.class);
		// CLEAR_TOP reuses a login activity already in the task and drops the activities above it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear history stack
		startActivity(i);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
		finish();
	}

	// DONT ANIMATE WHEN PAUSING
	@Override
	public void onPause() {
		super.onPause();
		// Zero resources turn off the transition animation when this activity pauses.
		overridePendingTransition(0, 0);
	}

	// ASYNC REGISTER REQUEST
	public class async_register extends AsyncTask<String, String, HTTPCalls.HTTPResponse> {
		/**
		 * These fields are filled in doInBackground and read again in onPostExecute to pass the
		 * credentials on.
		 */
		String username_str;
		String fullname_str;
		String password_str;
		String email_str;

		/**
		 * The dialog is built when the task is constructed, so the task must be created on the UI
		 * thread while the activity is alive.
		 */
		private ProgressDialog Dialog = new ProgressDialog(DoRegister.this);

		@Override
		protected void onPreExecute() {
			Dialog.setMessage(getString(R.string.register_waiting));
			Dialog.setCancelable(false);
			Dialog.show();
		}

		@Override
		public HTTPCalls.HTTPResponse doInBackground(String... params) {

			// get parameters from main
			username_str = params[0];
			fullname_str = params[1];
			password_str = params[2];
			email_str = params[3];

			// request register to server
			HTTPCalls.HTTPResponse myresp = HTTPCalls.request_register(username_str, fullname_str, password_str, password_str, email_str);

			// The request above sends the password as both password and confirmation, since the
			// form already matched them.
			return myresp;
		}

		@Override
		protected void onPostExecute(HTTPCalls.HTTPResponse result) {
			Dialog.dismiss();

			// A 200 response means success, a 400 shows the server's response text as the message,
			// and -1 shows the lost-connection text. Any other code gets a generic failure
			// message.
			if (result.responsecode == 200) {
				Toast.makeText(DoRegister.this, getString(R.string.register_ok), Toast.LENGTH_SHORT).show();

				// identify runs before track so the Register event is tied to the new username.
				Globals.mMixpanel.identify(username_str);
				try {
					Globals.mMixpanel.track("Register", new JSONObject().put("type", "Gardatix"));
				} catch (JSONException e) {
					// If building the properties fails, the event is still tracked, just without
					// properties.
					Globals.mMixpanel.track("Register", null);
					e.printStackTrace();
				} //Tracks the registration in mixpanel
				Globals.mMixpanel.getPeople().set("$created", MixpanelUtils.mixpanelDateStringForNow());

				Intent i = new Intent(DoRegister.this, com.gardatix.apicalls.DoLogin.class);
				// The login screen receives the fresh credentials and a "JustRegistered" marker in
				// these extras.
				i.putExtra("username", username_str);
				i.putExtra("password", password_str);
				i.putExtra("from", "JustRegistered");
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // clear history stack
				startActivity(i);
				finish();
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);

			} else if (result.responsecode == 400) {
				Toast.makeText(DoRegister.this, result.response, Toast.LENGTH_LONG).show();
			} else if (result.responsecode == -1) {
				Toast.makeText(DoRegister.this, getString(R.string.register_lostinternet), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(DoRegister.this, getString(R.string.register_ko), Toast.LENGTH_LONG).show();
			}
		}
	}
}
