/*
 * Shows whether the user's Facebook and Twitter accounts are linked, drawing a check icon for each
 * account whose state in Globals is "valid". Every onStart runs async_update_clouds, which fetches
 * the user info from the server and then redraws the icons. Tapping a linked account asks for
 * confirmation and runs async_unlink, which asks the server to drop it and marks the local state
 * "disabled". Tapping an unlinked account opens MyWebViewRegistration with a registration URL and
 * a pattern. Both tasks log in again once with the stored credentials when the server answers 449,
 * and the up, toolbar and device back actions all finish with the same slide-in transition.
 */
package com.gardatix.apicalls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

public class ViewSocial extends BaseActivity{
	/**
	 * Status icons for the two accounts, looked up in onCreate; update_cloud_status needs them
	 * set, so it must not run before onCreate has finished.
	 */
	ImageView facebook_view;
	ImageView twitter_view;

    static ActionBar actionbar;
	Boolean oncreate = false;

    @Override
    public void onCreate(Bundle icicle){
        super.onCreate(icicle);
        oncreate = true;
        // The layout must be set before any findViewById call, and the font is applied to every
        // text view under R.id.parent.
        setContentView(R.layout.viewsocial_layout);
		ViewGroup vg =(ViewGroup)findViewById(R.id.parent);
		Globals.setFontForAllTextViewsInHierarchy(vg);
        facebook_view = (ImageView)findViewById(R.id.viewclouds_facebook_status);
        twitter_view = (ImageView)findViewById(R.id.viewclouds_twitter_status);  
        actionbar = getSupportActionBar();
        // getSupportActionBar can return null, for example when the theme has no action bar, so
        // the up arrow is only enabled when one exists.
        if(actionbar != null){
	        actionbar.setDisplayHomeAsUpEnabled(true);
        }    
    } 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled here and reports true; any other item goes to the
        // superclass, and its answer is returned.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
				finish();
                // The transition has to be set right after finish() to replace the default exit
                // animation; every exit path in this class uses the same pair.
                overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.fade_out);            
            break;
            default:
                result = super.onOptionsItemSelected(item);
            break;            
        }        
        return (result);
    }
    
    @Override
    public void onStart(){
        super.onStart();
        // A new task is built each time because an AsyncTask instance can be executed only once.
        // Running it from onStart rather than onCreate refreshes the icons whenever the activity
        // becomes visible again, such as after returning from the registration web view it opens.
        async_update_clouds task = new async_update_clouds();
        task.execute();		
    }
    
    
    /**
     * Handle back button in toolbar
     */
    public void onClickGoBack(View button){
		finish();
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.fade_out);            
    }
    
    /**
     * Handle the device back button
     */
    @Override
    public void onBackPressed() {
		finish();
        overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.fade_out);            
        return;
    } 


	@Override
	public void onPause(){
		super.onPause();
	}


    /**
     * Update the views according to Globals.user_*status.state
     * Change the source accordingly.    
     */
    public void update_cloud_status(){  
        // Any state other than exactly "valid", including the "disabled" set by async_unlink,
        // clears the icon; passing 0 to setImageResource leaves the view with no image. The state
        // must not be null here, or equals cannot be called.
        if (Globals.user_facebookstatus.state.equals("valid")){
          facebook_view.setImageResource(R.drawable.check_icon);
        }else{
          facebook_view.setImageResource(0);
        }
        if (Globals.user_twitterstatus.state.equals("valid")){
          twitter_view.setImageResource(R.drawable.check_icon);
        }else{
          twitter_view.setImageResource(0);
        }
    } 
    
    
    /**
     * If the account is valid and we click on it, 
     * a popup asks whether we want to unlink.
     * If not valid and we click on it, it goes to cas_login register the account
     */    
    public void onClickRegisterTwitter(View button){  
        // A linked account gets a confirmation dialog. Only the positive button starts the unlink,
        // and the account id is read when that button is pressed; the negative button just closes
        // the dialog.
        if (Globals.user_twitterstatus.state.equals("valid")){
          AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ViewSocial.this);
          myAlertDialog.setTitle(getString(R.string.clouds_unlinktwitter_dialogtitle));
          myAlertDialog.setMessage(getString(R.string.clouds_unlinktwitter_dialogmessage));
          myAlertDialog.setPositiveButton(getString(R.string.clouds_unlink), new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface arg0, int arg1){
                        async_unlink mytask = new async_unlink(Globals.user_twitterstatus.id,"twitter");
                        mytask.execute();
                    }});
          myAlertDialog.setNegativeButton(getString(R.string.clouds_keep), new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface arg0, int arg1){ }});
          myAlertDialog.show();
        }else{
          // An unlinked account opens MyWebViewRegistration with a URL built from Globals.domain
          // and Globals.server_port, plus a regular expression under "mypattern" and the service
          // name as extras.
          String url = "https://"+Globals.domain+":"+Globals.server_port+"/set_info.php?type=account&id&name=Twitter&authenticate=1&account=twitter&mobile=1";
          String pattern = "^.*:\\/\\/.*\\/cas_login.php\\?([^&]*&)*o*auth_token=[^&]*(&[^&]*)*$";
          Intent i = new Intent(ViewSocial.this, MyWebViewRegistration.class);
          i.putExtra("url",url);
          i.putExtra("mypattern",pattern);
          i.putExtra("service","twitter");
          startActivity(i);          
        }
    } 
    
    /**
     * If the account is valid and we click on it, 
     * a popup asks whether we want to unlink.
     * If not valid and we click on it, it goes to cas_login register the account
     */    
    public void onClickRegisterFacebook(View button){  
		if(Globals.user_facebookstatus.state.equals("valid")){
          AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ViewSocial.this);
          myAlertDialog.setTitle(getString(R.string.clouds_unlinkfacebook_dialogtitle));
          myAlertDialog.setMessage(getString(R.string.clouds_unlinkfacebook_dialogmessage));
          myAlertDialog.setPositiveButton(getString(R.string.clouds_unlink), new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface arg0, int arg1){
						async_unlink mytask = new async_unlink(Globals.user_facebookstatus.id,"facebook");
						mytask.execute();
						}});
          myAlertDialog.setNegativeButton(getString(R.string.clouds_keep), new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface arg0, int arg1){}});
          myAlertDialog.show();
        }else{
          // Same flow as Twitter, with its own URL and a pattern that matches a cas_login_end.php
          // address whose query starts with state=valid.
          String url = "https://"+Globals.domain+":"+Globals.server_port+"/set_info.php?type=account&id&name=Facebook&authenticate=1&account=facebook";
          String pattern = "^.*:\\/\\/.*\\/cas_login_end.php\\?state=valid.*$";
          Intent i = new Intent(ViewSocial.this, MyWebViewRegistration.class);
          i.putExtra("url",url);
          i.putExtra("mypattern",pattern);
          i.putExtra("service","facebook");
          startActivity(i);          
        }
    } 


    /**
     * Try to read cloud information once this activity is launched
     * In case the session expires, request a new one.
     * In case there is an error on server side, 
     * display it with a dialog
     */
    public class async_update_clouds extends AsyncTask<String,String,HTTPCalls.HTTPResponse >{
            /**
             * Holds the latest response so doInBackground can replace it after a re-login;
             * onPostExecute receives the same object as its parameter.
             */
            HTTPCalls.HTTPResponse myresp;
            ProgressDialog mydialog;
            
            @Override
            protected void onPreExecute(){
				// The dialog is built on the UI thread in onPreExecute and cannot be cancelled, so
				// the user waits for the request; it is also handed to request_login during a
				// re-login.
				mydialog = new ProgressDialog(ViewSocial.this);
				mydialog.setMessage(getString(R.string.viewsocial_update));
				mydialog.setCancelable(false);
				mydialog.show();
            }
            
            @Override
            public HTTPCalls.HTTPResponse doInBackground(String... params){
	            myresp = HTTPCalls.get_userinfo();
                // A 449 means the session expired: log in again with the stored credentials and
                // repeat the request once.
                if (myresp.responsecode == 449){
                  HTTPCalls.request_login(Globals.user_username, Globals.user_password, mydialog);
                  myresp = HTTPCalls.get_userinfo();
                }                                               
                return myresp;
            }
            
            @Override
            protected void onPostExecute(final HTTPCalls.HTTPResponse myresp){
				if(mydialog != null){
					mydialog.dismiss();
				}
				// A 449 that outlives the one retry above is shown as any other failure.
				if(myresp.responsecode == 200){            
					// Only a 200 body is parsed. The icons are redrawn from the Globals statuses
					// only after read_userinfo returns.
					ReadResponse.read_userinfo(myresp.response);
					update_cloud_status();
				}else{
                    // Not a session expired problem
                    AlertDialog.Builder builder = new AlertDialog.Builder(ViewSocial.this);
                    // The dialog cannot be cancelled, so the only way out is OK, which closes this
                    // activity.
                    builder.setTitle(getString(R.string.cloud_ko_alerttitle))
                    .setMessage(getString(R.string.cloud_ko_alertmessage))
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ViewSocial.this.finish();
                        }
                    });
                    AlertDialog alert = builder.create();
                    if (alert != null){
                        alert.show();
                    }
				}
            }            
    }
    
    public class async_unlink extends AsyncTask<Void,Void,Void > {
        HTTPCalls.HTTPResponse myresp;
        /**
         * Created when the task is constructed, which happens inside a dialog click listener on
         * the UI thread, so the ProgressDialog is built on that thread.
         */
        ProgressDialog mydialog = new ProgressDialog(ViewSocial.this);
        /**
         * Server id of the account to unlink, and the lower-case service name that picks which
         * Globals status is reset.
         */
        String id;
        String type;
        
        async_unlink(String id, String type){
            this.id = id;
            this.type = type;
        }
        
        @Override
        protected void onPreExecute(){
			mydialog.setCancelable(false);
			mydialog.show();
        }
        
        @Override
        protected Void doInBackground(Void... arg0) {
            // The result type is Void, so the response is kept in myresp for onPostExecute to
            // read.
            myresp = HTTPCalls.unregistercloud(this.id);
            // Same re-login as async_update_clouds: a 449 logs in again and resends the unlink
            // once.
            if (myresp.responsecode == 449){
				HTTPCalls.request_login(Globals.user_username, 
                                        Globals.user_password, 
                                        mydialog);
                myresp = HTTPCalls.unregistercloud(this.id);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(final Void params){
			if(mydialog != null){
				mydialog.dismiss();
			}
			if (myresp.responsecode == 200){
                // Update local information about the cloud account
				if (this.type.equals("box")){
					  Globals.user_boxstatus.state = "disabled";
				}else if (this.type.equals("dropbox")){
					  Globals.user_dropboxstatus.state = "disabled";
				}else if (this.type.equals("facebook")){
					  Globals.user_facebookstatus.state = "disabled";
				}else if (this.type.equals("googledrive")){
					  Globals.user_googledrivestatus.state = "disabled";
				}else if (this.type.equals("youtube")){
					  Globals.user_youtubestatus.state = "disabled";
				}else if (this.type.equals("twitter")){
					  Globals.user_twitterstatus.state = "disabled";
				}
				update_cloud_status();
			}else{
				// On failure the server's response body is shown as the message and the local
				// state is left as it was, so the check icon stays.
				Toast.makeText(ViewSocial.this, 
                                myresp.response,
                                Toast.LENGTH_LONG).show();
			}
        }            
    }
}
