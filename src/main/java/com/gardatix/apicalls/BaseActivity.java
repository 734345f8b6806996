/*
 * Base screen that other activities, such as DefaultClouds, extend to share lifecycle handling. It
 * registers two broadcast receivers per instance, so a logout or forced-update broadcast reaches
 * every open screen. It also runs one analytics session per visible period and creates the shared
 * Mixpanel client once. Globals.isVisible is set true in onResume and false in onPause; onStop
 * reads it to tell a move to the background from a switch between screens. Only on a move to the
 * background does it flush analytics, cancel the alarm and save preferences. The back key on the
 * task root either asks before closing or just finishes, depending on Globals flags.
 */
package com.gardatix.apicalls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class BaseActivity extends SherlockFragmentActivity {
	
	/**
	 * Progress dialog a subclass may show; onPause dismisses it so it is not left showing over a
	 * paused window.
	 */
	protected ProgressDialog Dialog;
	/**
	 * Set in onStart to this activity; the receivers and their dialogs use it as their Context.
	 */
	Context mycon;
	private LogoutReceiver logoutReceiver;
	private UpdateReceiver updateReceiver;
	
	/**
	 * Handles only the back key on the root of the task; every other key, and back on a screen
	 * that is not the root, falls through to the default handling.
	 */
	public boolean onKeyDown(int keycode, KeyEvent e) {
	    switch(keycode) {
	        case KeyEvent.KEYCODE_BACK:
	        	// With Globals.isMagicbox set, back on the root asks for confirmation instead of
	        	// closing; returning true consumes the key, so the screen stays until Yes calls
	        	// finish.
	        	if (isTaskRoot() && Globals.isMagicbox)
	        	  {
			        new AlertDialog.Builder(this)
			            .setTitle(getString(R.string.closevilynx_dialogtitle))
			            .setMessage(getString(R.string.closevilynx_dialogmessage))
			            .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			             	   finish();
			                }
			            })
			            .setNegativeButton(getString(R.string.dialog_no), null)
			            .show();
	        	   return(true);
	        	  }
	        	else if (isTaskRoot() && Home.context!=null)
	        	  {
	        		 // Otherwise, when Home.context is non-null, the root finishes at once;
	        		 // returning false leaves the key marked as not consumed.
	        		 finish();
	        	     return(false);
	        	  }
	    }

	    return super.onKeyDown(keycode, e);
	}
	
	@Override
    public void onResume()
      {
		 
        super.onResume();
        Globals.isVisible=true;
      }
	
	@Override
    public void onPause()
      {
		Globals.isVisible=false;
        if (Dialog != null) Dialog.dismiss();
        super.onPause();
      }
	
	@Override
	protected void onStop()
      {
		super.onStop();
		
		// On a switch between screens, the next screen's onResume runs before this onStop and sets
		// the flag back to true, so false here means no screen of the app came to the front.
		if(!Globals.isVisible)
           {
			Log.e("background", "BaseActivity. onStop. Activity in background. Saved prefs. Globals.lastUpdated= " + Globals.lastUpdated + ", Globals.activity_last_uploaded= " + Globals.activity_last_uploaded);
			if (Globals.mMixpanel!=null) Globals.mMixpanel.flush();
			// Cancelling and then nulling the manager stops the repeating work while in the
			// background and leaves Globals.alarmManager null until something sets it again.
			if (Globals.alarmManager!=null) Globals.alarmManager.cancel(Globals.pendingIntent);
			Globals.alarmManager=null;		
	      	Log.d("mylogs", "BaseActivity. onStop. MainActivity.save_prefs");
			MainActivity.save_prefs(this);
           }
		
		// Ends the analytics session started in onStart, so each visible period gets one start and
		// one end.
		FlurryAgent.onEndSession(this);
      }
	
	@Override
	protected void onStart()
      {
		mycon = this;	   
		super.onStart();
		
		// Testing builds report under a separate key, so their sessions stay apart from the
		// regular ones.
		if (Globals.isTesting) FlurryAgent.onStartSession(this, Globals.FLURRY_API_TEST);
		else FlurryAgent.onStartSession(this, Globals.FLURRY_API);
		
		// If we are running on Android TV but the TV does not have Google TV, we need to warn and exit
		if (Globals.isTV && !getPackageManager().hasSystemFeature("com.google.android.tv"))
		  {
          	AlertDialog.Builder builder = new AlertDialog.Builder(mycon);
			builder.setTitle(R.string.not_googletv_title).setMessage(R.string.not_googletv_message);
		    builder.setPositiveButton(R.string.dialog_accept, new DialogInterface.OnClickListener() 
          	{
	         public void onClick(DialogInterface dialog, int id) 
	  			{
	   	 		finish();
	         	}
	      	});
          	builder.create();
          	builder.show();
		  }
		
      }
	
	@Override
    protected void onDestroy() {
		Log.d("destroy", "Destroying activity");
		// Matches the registrations made in onCreate; without this a receiver would stay
		// registered against a destroyed activity.
		if (logoutReceiver != null) unregisterReceiver(logoutReceiver);
		if (updateReceiver != null) unregisterReceiver(updateReceiver);
		super.onDestroy();
      }
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        // Every live instance has its own receiver, so a single broadcast reaches all open
        // activities. Only senders holding the app's signature permission reach them.
        if (logoutReceiver==null)
          {
        	logoutReceiver = new LogoutReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.package.ACTION_LOGOUT");
            registerReceiver(logoutReceiver, intentFilter, "com.gardatix.apicalls.permission.BROADCAST", null);
          }
       
        if (updateReceiver==null)
          {
        	updateReceiver = new UpdateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.package.ACTION_UPDATE");
            registerReceiver(updateReceiver, intentFilter, "com.gardatix.apicalls.permission.BROADCAST", null);
          }
        
        // The Mixpanel client lives in Globals, so only the first activity created makes it and
        // later ones reuse it.
        if (Globals.mMixpanel==null) 
          {
           if (Globals.isTesting)   Globals.mMixpanel = MixpanelAPI.getInstance(this, Globals.MIXPANEL_API_TEST);
           else Globals.mMixpanel = MixpanelAPI.getInstance(this, Globals.MIXPANEL_API);
          }
         
    }
	
	/**
	 * One instance per activity; on a logout broadcast it closes its own enclosing activity, not
	 * the one that sent the broadcast.
	 */
	public class LogoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) 
          {
        	if(intent.getAction().equals("com.package.ACTION_LOGOUT")) 
              {
                  // Every activity but the login screen finishes.
                  if (DoLogin.context==null || (DoLogin.context!=null && !BaseActivity.this.equals(DoLogin.context))) finish();
              }
          }
    }
	
	/**
	 * On an update broadcast, if the Context passed to onReceive equals DoLogin.context, it offers
	 * the app's store listing. Any other screen clears the stored credentials, sets
	 * Globals.force_api_upgrade and restarts at DoLogin.
	 */
	public class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) 
          {
        	if(intent.getAction().equals("com.package.ACTION_UPDATE")) 
              {
        		if (DoLogin.context != null && context.equals(DoLogin.context))
        		{
                new AlertDialog.Builder(mycon)
                  .setTitle(getString(R.string.update_dialogtitle))
                  .setMessage(getString(R.string.update_dialogmessage))
                  .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {

                          
                          final Uri marketUri = Uri.parse("market://details?id=com.gardatix.apicalls");
                          Intent myIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                          // NEW_TASK opens the store listing in a task of its own.
                          myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                          startActivity(myIntent);
                      }
                  })
                     .show();
        		} else {
        			Intent i = new Intent(mycon, DoLogin.class);
        			Globals.force_api_upgrade = true;
        			Globals.user_username = "";
        			Globals.user_password = "";
                    // CLEAR_TOP closes the screens above an existing DoLogin in the task before
                    // showing it, and this screen then finishes itself as well.
                    i.addFlags (
                    		Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
        			finish();
        			
        		}
              }
          }
    }
	
}
