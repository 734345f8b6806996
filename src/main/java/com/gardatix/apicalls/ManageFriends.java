/*
 * Shows the friends menu and sends each of its buttons to another screen. Back, the home arrow and
 * onClickGoBack all close this screen with a slide-in-left exit. The view-friends and
 * send-requests paths finish this screen after starting the next one, while the groups and search
 * paths leave it on the back stack.
 */
package com.gardatix.apicalls;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

public class ManageFriends extends BaseActivity{
	/**
	 * Static, so it holds the action bar of whichever instance of this screen was created last.
	 */
	static ActionBar actionbar;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.managefriends_layout);
		ViewGroup vg = (ViewGroup)findViewById(R.id.parent);
		// Must follow setContentView, so that the parent layout and every text view under it exist
		// when the app font is applied to them.
		Globals.setFontForAllTextViewsInHierarchy(vg);

		actionbar = getSupportActionBar();
		if(actionbar!=null){
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			// This comes right after finish so the closing screen uses these animations instead of
			// the platform default.
			overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.fade_out);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onClickGoBack(View button){
		finish();	
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.fade_out);
	}
	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.fade_out);
	}

	public void onClickViewFriends(View button){
		Intent i = new Intent(this, ViewFriends.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right,android.R.anim.fade_out);
		// Because this screen is finished, going back from ViewFriends does not return to this
		// menu.
		finish();
	}

	public void onClickViewGroups(View button){
		Intent i = new Intent(this, ManageGroups.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right,android.R.anim.fade_out);
	}

	public void onClickSearchFriends(View button){
		Intent i = new Intent(this, SearchFriends.class);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right,android.R.anim.fade_out);
	}

	public void onClickSendFriendRequests(View button){

		// Asks for confirmation first. Only the positive button opens SendFriendRequests and
		// finishes this screen; the negative listener is empty, so that button just closes the
		// dialog.
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
		myAlertDialog.setTitle(getString(R.string.sendrequest_contact_dialogtitle));
		myAlertDialog.setMessage(getString(R.string.sendrequest_contact_dialogmessage));
		myAlertDialog.setPositiveButton(getString(R.string.sendrequest_contact_dialogok), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {	
				Intent i = new Intent(ManageFriends.this, SendFriendRequests.class);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right,android.R.anim.fade_out);
				ManageFriends.this.finish();
			}
		});
		myAlertDialog.setNegativeButton(getString(R.string.sendrequest_contact_dialogcancel),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		myAlertDialog.show();		
	}	
}
