/*
 * Screen where the user picks which linked cloud account is the default for storage (request type
 * "default") and which for streaming (type "sharing"). onStart calls update_defaultcloud_status.
 * It shows rows only for providers whose Globals status state is "valid", and puts a check beside
 * the account whose id matches Globals.user_defaultcloudaccount or user_defaultsharingaccount.
 * Each row's click handler starts an async_change_defaultclouds task with the provider name, that
 * provider's account id and the type. On a 200 response the task writes the id back into Globals
 * and redraws the checks.
 */
package com.gardatix.apicalls;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

public class DefaultClouds extends BaseActivity {
      
    /**
     * Check-mark images, one per provider and purpose; update_defaultcloud_status clears all of
     * them, then sets at most one per column.
     */
    ImageView box_storage;
    ImageView dropbox_storage;
    ImageView googledrive_storage;
    ImageView skydrive_storage;
    ImageView pogoplug_storage;
    
    ImageView box_streaming;
    ImageView dropbox_streaming;
    ImageView youtube_streaming;
    ImageView googledrive_streaming;
    ImageView skydrive_streaming;
    ImageView pogoplug_streaming;
    
    /**
     * Whole rows, hidden when the matching account's state is not "valid"; the youtube provider
     * has only a streaming row.
     */
    RelativeLayout box_storage_row;
    RelativeLayout dropbox_storage_row;
    RelativeLayout googledrive_storage_row;
    RelativeLayout skydrive_storage_row;
    RelativeLayout pogoplug_storage_row;
    
    RelativeLayout box_streaming_row;
    RelativeLayout dropbox_streaming_row;
    RelativeLayout youtube_streaming_row;
    RelativeLayout googledrive_streaming_row;
    RelativeLayout skydrive_streaming_row;
    RelativeLayout pogoplug_streaming_row;
    
    /**
     * Static, so it holds the action bar of the most recently created instance.
     */
    static ActionBar actionbar;
    
   
    @Override
    public void onCreate(Bundle icicle) {
       super.onCreate(icicle);
       setContentView(R.layout.defaultclouds_layout);
       
       // Applies the shared Globals font to every text view under R.id.parent.
       ViewGroup vg=(ViewGroup) findViewById(R.id.parent);
	   Globals.setFontForAllTextViewsInHierarchy(vg);
       
       box_storage=(ImageView)findViewById(R.id.defaultclouds_box_storagestatus);
       dropbox_storage=(ImageView)findViewById(R.id.defaultclouds_dropbox_storagestatus);
       googledrive_storage=(ImageView)findViewById(R.id.defaultclouds_googledrive_storagestatus);
       skydrive_storage=(ImageView)findViewById(R.id.defaultclouds_skydrive_storagestatus);
       pogoplug_storage=(ImageView)findViewById(R.id.defaultclouds_pogoplug_storagestatus);
       
       box_streaming=(ImageView)findViewById(R.id.defaultclouds_box_streamingstatus);
       dropbox_streaming=(ImageView)findViewById(R.id.defaultclouds_dropbox_streamingstatus);
       googledrive_streaming=(ImageView)findViewById(R.id.defaultclouds_googledrive_streamingstatus);
       youtube_streaming=(ImageView)findViewById(R.id.defaultclouds_youtube_streamingstatus);
       skydrive_streaming=(ImageView)findViewById(R.id.defaultclouds_skydrive_streamingstatus);
       pogoplug_streaming=(ImageView)findViewById(R.id.defaultclouds_pogoplug_streamingstatus);
       
       box_storage_row=(RelativeLayout)findViewById(R.id.defaultclouds_box_storage_row);
       dropbox_storage_row=(RelativeLayout)findViewById(R.id.defaultclouds_dropbox_storage_row);
       googledrive_storage_row=(RelativeLayout)findViewById(R.id.defaultclouds_googledrive_storage_row);
       skydrive_storage_row=(RelativeLayout)findViewById(R.id.defaultclouds_skydrive_storage_row);
       pogoplug_storage_row=(RelativeLayout)findViewById(R.id.defaultclouds_pogoplug_storage_row);
       
       box_streaming_row=(RelativeLayout)findViewById(R.id.defaultclouds_box_streaming_row);
       dropbox_streaming_row=(RelativeLayout)findViewById(R.id.defaultclouds_dropbox_streaming_row);
       googledrive_streaming_row=(RelativeLayout)findViewById(R.id.defaultclouds_googledrive_streaming_row);
       youtube_streaming_row=(RelativeLayout)findViewById(R.id.defaultclouds_youtube_streaming_row);
       skydrive_streaming_row=(RelativeLayout)findViewById(R.id.defaultclouds_skydrive_streaming_row);
       pogoplug_streaming_row=(RelativeLayout)findViewById(R.id.defaultclouds_pogoplug_streaming_row);
    
       
     	// Up is enabled only when an action bar is present; onOptionsItemSelected handles the
     	// resulting home item.
     	actionbar = getSupportActionBar();
    	if (actionbar!=null) 
          {		
    	   actionbar.setDisplayHomeAsUpEnabled(true);  
          }	
    	

    }
    
   @Override
 	public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
         // Respond to the action bar's Up/Home button
         case android.R.id.home:
        	
             // Finishing with the slide-in and fade-out pair makes Up look like a step back;
             // onClickGoBack uses the same transition.
             finish();
             overridePendingTransition(android.R.anim.slide_in_left, 
            		 android.R.anim.fade_out);
         	
         	return true;
         default:
             return super.onOptionsItemSelected(item);
         }
     }
   
   @Override
   public void onStart()
    {
    	super.onStart();
    	// Redrawn on each start, so changes made to the Globals status while this screen was
    	// stopped show when it returns.
    	update_defaultcloud_status();
    }
    
    public void onClickGoBack(View button) {
        finish();
        overridePendingTransition(android.R.anim.slide_in_left, 
       		 android.R.anim.fade_out);
     }
    
    public void onPause(View button) {   
       
     }
    
    /**
     * Each handler reads the provider's account id at click time and passes provider, id and type
     * in that order; doInBackground unpacks them by position, and only id and type reach the
     * server call.
     */
    public void onClickSetDefaultStorageBox(View button) {		
		String mid=Globals.user_boxstatus.id;
		async_change_defaultclouds task=new async_change_defaultclouds();
		task.execute(new String[]{"box",mid,"default"});
	 }
	
	    
    public void onClickSetDefaultStoragePogoplug(View button) {		
		String mid=Globals.user_pogoplugstatus.id;
		async_change_defaultclouds task=new async_change_defaultclouds();
		task.execute(new String[]{"pogoplug",mid,"default"});
	 }
	
	 public void onClickSetDefaultStorageSkyDrive(View button) {		
		String mid=Globals.user_skydrivestatus.id;
		async_change_defaultclouds task=new async_change_defaultclouds();
		task.execute(new String[]{"skydrive",mid,"default"});
	 }
	
	 public void onClickSetDefaultStorageDropbox(View button) {		
		String mid=Globals.user_dropboxstatus.id;
		async_change_defaultclouds task=new async_change_defaultclouds();
		task.execute(new String[]{"dropbox",mid,"default"});
	 }
	
	 public void onClickSetDefaultStorageGoogleDrive(View button) {		
		String mid=Globals.user_googledrivestatus.id;
		async_change_defaultclouds task=new async_change_defaultclouds();
		task.execute(new String[]{"googledrive",mid,"default"});
	 }
	 
	 /**
	  * Streaming handlers send type "sharing", which onPostExecute stores in
	  * Globals.user_defaultsharingaccount instead of the storage default.
	  */
	 public void onClickSetDefaultStreamingBox(View button) {		
			String mid=Globals.user_boxstatus.id;
			async_change_defaultclouds task=new async_change_defaultclouds();
			task.execute(new String[]{"box",mid,"sharing"});
		 }
		
		    
	    public void onClickSetDefaultStreamingPogoplug(View Button) {		
			String mid=Globals.user_pogoplugstatus.id;
			async_change_defaultclouds task=new async_change_defaultclouds();
			task.execute(new String[]{"pogoplug",mid,"sharing"});
		 }
		
		 public void onClickSetDefaultStreamingSkyDrive(View button) {		
			String mid=Globals.user_skydrivestatus.id;
			async_change_defaultclouds task=new async_change_defaultclouds();
			task.execute(new String[]{"skydrive",mid,"sharing"});
		 }
		
		 public void onClickSetDefaultStreamingDropbox(View button) {		
			String mid=Globals.user_dropboxstatus.id;
			async_change_defaultclouds task=new async_change_defaultclouds();
			task.execute(new String[]{"dropbox",mid,"sharing"});
		 }
		
		 public void onClickSetDefaultStreamingYoutube(View button) {		
			String mid=Globals.user_youtubestatus.id;
			async_change_defaultclouds task=new async_change_defaultclouds();
			task.execute(new String[]{"youtube",mid,"sharing"});
		 }
		
		 public void onClickSetDefaultStreamingGoogleDrive(View button) {		
			String mid=Globals.user_googledrivestatus.id;
			async_change_defaultclouds task=new async_change_defaultclouds();
			task.execute(new String[]{"googledrive",mid,"sharing"});
		 }
		
		/**
		 * Rebuilds the screen from Globals alone, so it can be rerun after any change to them; it
		 * touches views, so it runs on the UI thread (from onStart and onPostExecute).
		 */
		public void update_defaultcloud_status()
	     {
	    	
	    	String storage=Globals.user_defaultcloudaccount;
	    	String streaming=Globals.user_defaultsharingaccount;
	    	
	    	Log.d("mylogs", "Streaming:"+streaming+" storage:"+storage);
	    	
	    	// Each provider's status object and its state must be set before this runs, since
	    	// state is compared directly with the literal "valid".
	    	if(Globals.user_boxstatus.state.equals("valid"))
			 {
	    		box_storage_row.setVisibility(View.VISIBLE);
	    		box_streaming_row.setVisibility(View.VISIBLE);
			 }
	   	 else 
	   		 {
	   		  box_storage_row.setVisibility(View.GONE);
	   		  box_streaming_row.setVisibility(View.GONE);
	   		 }		
	    	
	    	if(Globals.user_dropboxstatus.state.equals("valid"))
			 {
	    		dropbox_storage_row.setVisibility(View.VISIBLE);
	    		dropbox_streaming_row.setVisibility(View.VISIBLE);
			 }
	   	 else 
	   		 {
	   		  dropbox_storage_row.setVisibility(View.GONE);
	   		  dropbox_streaming_row.setVisibility(View.GONE);
	   		 }
	    	
	    	if(Globals.user_googledrivestatus.state.equals("valid"))
			 {
	    		googledrive_storage_row.setVisibility(View.VISIBLE);
	    		googledrive_streaming_row.setVisibility(View.VISIBLE);
			 }
	   	 else 
	   		 {
	   		  googledrive_storage_row.setVisibility(View.GONE);
	   		  googledrive_streaming_row.setVisibility(View.GONE);
	   		 }
	    	
	    	if(Globals.user_youtubestatus.state.equals("valid"))
			 {
	    		youtube_streaming_row.setVisibility(View.VISIBLE);
			 }
	   	 else 
	   		 {
	   		  youtube_streaming_row.setVisibility(View.GONE);
	   		 }
	    	
	    	if(Globals.user_skydrivestatus.state.equals("valid"))
			 {
	    		skydrive_storage_row.setVisibility(View.VISIBLE);
	    		skydrive_streaming_row.setVisibility(View.VISIBLE);
			 }
	   	 else 
	   		 {
	   		 skydrive_storage_row.setVisibility(View.GONE);
	   		 skydrive_streaming_row.setVisibility(View.GONE);		  
	   		 }
	    	
	    	if(Globals.user_pogoplugstatus.state.equals("valid"))
			 {
	    		pogoplug_storage_row.setVisibility(View.VISIBLE);
	    		pogoplug_streaming_row.setVisibility(View.VISIBLE);
			 }
	   	 else 
	   		 {
	   		  pogoplug_storage_row.setVisibility(View.GONE);
	   		  pogoplug_streaming_row.setVisibility(View.GONE);
	   		 }	
		  
		 // Resource 0 clears the image, so a check left from an earlier choice disappears before
		 // the new one is set.
		 dropbox_storage.setImageResource(0);
		 box_storage.setImageResource(0);
		 googledrive_storage.setImageResource(0);
		 skydrive_storage.setImageResource(0);
		 pogoplug_storage.setImageResource(0);
		 
		 box_streaming.setImageResource(0);
		 dropbox_streaming.setImageResource(0);
		 youtube_streaming.setImageResource(0);
		 googledrive_streaming.setImageResource(0);
		 skydrive_streaming.setImageResource(0);
		 pogoplug_streaming.setImageResource(0);
		 

		 Log.d("mylogs","Here");
		 
		
		 
		 // The else-if chain marks at most one storage account; if two providers had the same id,
		 // the first in the order box, dropbox, googledrive, skydrive, pogoplug wins. Example:
		 // storage equal to user_dropboxstatus.id checks only dropbox_storage.
		 if(storage.equals(Globals.user_boxstatus.id))
			 box_storage.setImageResource(R.drawable.check_icon);
		 else  if(storage.equals(Globals.user_dropboxstatus.id))
			 dropbox_storage.setImageResource(R.drawable.check_icon);
		 else  if(storage.equals(Globals.user_googledrivestatus.id))
			 googledrive_storage.setImageResource(R.drawable.check_icon);
	
		 else if(storage.equals(Globals.user_skydrivestatus.id))
			 skydrive_storage.setImageResource(R.drawable.check_icon);
			 
		 else  if(storage.equals(Globals.user_pogoplugstatus.id))
			 pogoplug_storage.setImageResource(R.drawable.check_icon);
			
		 // The same for streaming, with youtube third in the order; an id that matches no account
		 // leaves every check in that column cleared.
		 if(streaming.equals(Globals.user_boxstatus.id))
			 box_streaming.setImageResource(R.drawable.check_icon);
		 else if(streaming.equals(Globals.user_dropboxstatus.id))
			 dropbox_streaming.setImageResource(R.drawable.check_icon);
		 else if(streaming.equals(Globals.user_youtubestatus.id))
			 youtube_streaming.setImageResource(R.drawable.check_icon);
		 else if(streaming.equals(Globals.user_googledrivestatus.id))
			 googledrive_streaming.setImageResource(R.drawable.check_icon);
		 else if(streaming.equals(Globals.user_skydrivestatus.id))
			 skydrive_streaming.setImageResource(R.drawable.check_icon);
		 else if(streaming.equals(Globals.user_pogoplugstatus.id))
			 pogoplug_streaming.setImageResource(R.drawable.check_icon);

		 Log.d("mylogs","Finishing defaultcloudsupdate");
		 
	   }		
	    
	    /**
	     * Runs one default-cloud change: onPreExecute blocks the screen with a dialog that cannot
	     * be cancelled, doInBackground calls the server, and onPostExecute updates Globals and
	     * dismisses the dialog on the UI thread.
	     */
	    public class async_change_defaultclouds extends AsyncTask<String,String,HTTPCalls.HTTPResponse> {
 	    	
 	    	String account; 
 	    	String id; 
 	    	String type; 
 	    	/**
 	    	 * Shadows BaseActivity's Dialog, so BaseActivity.onPause does not dismiss this one;
 	    	 * only onPostExecute does.
 	    	 */
 	    	private ProgressDialog Dialog; 
 	    	
 	    	@Override
 	    	protected void onPreExecute()
 	    	{
 	    		Dialog = new ProgressDialog(DefaultClouds.this);
 	    		Dialog.setMessage(getString(R.string.defaultclouds_waiting));
 	    		Dialog.setCancelable(false); 
 	    		Dialog.show();
 	    		
 	    	}
 			
 	    	@Override
 	    	public HTTPCalls.HTTPResponse doInBackground(String... params)
 	    	 {	
 	    		
 	    		// Kept in fields because onPostExecute receives only the response but needs type
 	    		// and id to update Globals.
 	    		account=params[0];
 	    		id=params[1];
 	    		type=params[2];
 	    		
 	    		HTTPCalls.HTTPResponse myresult=HTTPCalls.setdefaultcloud(id,type);
 	    		
 	    		// 449: session expired, log in again and retry
 	    		if(myresult.responsecode==449)
 	    	     {
 	    		   // Logs in again with the stored credentials and retries once; whatever the
 	    		   // retry returns is passed on, even another 449.
 	    		   HTTPCalls.request_login(Globals.user_username,Globals.user_password,Dialog);
 	    		   myresult=HTTPCalls.setdefaultcloud(id,type);
 	    	     }
 	    		
 	    		Log.d("mylogs", "Got result: "+myresult.responsecode);
 	    		
 	    		return myresult;
 	    	 }
 	    	
 	        @Override
 	        protected void onPostExecute(HTTPCalls.HTTPResponse result) 
 	    	 {           
 	        	
 	        	// A -2 result carries a message in response that is shown to the user as is; codes
 	        	// other than -2 and 200 are only logged.
 	        	if(result.responsecode==-2)
 	        	  {
 	        		Toast toast= Toast.makeText(DefaultClouds.this,result.response, Toast.LENGTH_LONG);
 	        		toast.show();
 	        	  }
 	        	else if(result.responsecode==200)
 	        	  {
 					// Globals changes only after a 200 response, so the redrawn checks show only a
 					// choice the server accepted.
 					if(type.equals("sharing")) Globals.user_defaultsharingaccount=id;
 					else if(type.equals("default")) Globals.user_defaultcloudaccount=id;
 					Log.d("mylogs", "Updating default cloud status");
 					update_defaultcloud_status();
 	        	  }
 				else 
 					{
 				     Log.e("gardatix", "There's been an error changing the default clouds");	
 					}
 				
 				
 				
 				// Dismissed on every outcome, because the user has no way to cancel it.
 				Dialog.dismiss();
 				
 	        }
 	    	
 	    }
	    
	 
	
}
