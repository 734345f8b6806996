/*
 * Runs the sharing screen for one cached video, looked up by the "hash" extra, and lets the user
 * share it with all friends, chosen friends, contacts, Facebook or Twitter, or switch re-sharing
 * on or off. onCreate fills the views from the cached video and attaches click handlers. Most
 * handlers confirm in a dialog and then start one of three AsyncTask inner classes, which call
 * HTTPCalls off the UI thread and log in again once on a 449. On a 200 they update the shared
 * video object, the status icons, Globals.home_viwindowCache and Globals.db so that other screens
 * see the new state. The message draft is kept in the cached video's message_share field between
 * screens.
 */
package com.gardatix.apicalls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Share extends BaseActivity{
	/**
	 * The cached video being shared, taken from Globals.home_viwindowCache in onCreate; the inner
	 * tasks and listeners read and change it.
	 */
	viwindow myvideo;
	static ActionBar actionbar;
	/**
	 * Share targets as returned by myvideo.read_share(). The code treats an entry "2" as shared
	 * with all friends, and the user's own hash as the re-share marker.
	 */
	List<String> video_sharing_status = new ArrayList<String>();
	RelativeLayout share_allfriends;
	RelativeLayout share_friends;
	RelativeLayout share_facebook;
	RelativeLayout share_twitter;
	RelativeLayout share_contacts;
	RelativeLayout share_reshare;
	ImageView share_image;
	ImageView share_allfriends_status;
	ImageView share_authorimage;
	ImageView share_facebook_status;
	ImageView share_twitter_status;
	ImageView share_reshare_status;
	EditText message;
	TextView share_author;
	TextView counter;
	/**
	 * Updates the counter on each edit with a budget of 100 characters, so 30 typed characters
	 * show "70 characters remaining".
	 */
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
		
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) {
	    }
	
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
	            int count) {
	        //This sets a textview to the current length
	    	long result; 
	        result = 100-s.length();
	    	counter.setText(String.valueOf(result)+" characters remaining");
	    }
	
	    @Override
	    public void afterTextChanged(Editable s) {
	    }
	};

	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// TV and box devices get their own layout. Both layouts must hold every id looked up
		// below, or the casts and later calls fail.
		if(!Globals.isTV && !Globals.isMagicbox)
			setContentView(R.layout.share_layout);
		else
			setContentView(R.layout.share_layout_tv);
		
		// Applies the app font to every TextView under the root view with id "parent", before any
		// text is set.
		ViewGroup vg = (ViewGroup)findViewById(R.id.parent);
		Globals.setFontForAllTextViewsInHierarchy(vg);
		actionbar = getSupportActionBar();
		if(actionbar!=null){
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowTitleEnabled(true);
		openOptionsMenu();
		
		share_image = (ImageView)findViewById(R.id.share_image);
		share_allfriends = (RelativeLayout)findViewById(R.id.share_allfriends);
		share_allfriends_status = (ImageView)findViewById(R.id.share_allfriends_status);		
		share_friends = (RelativeLayout)findViewById(R.id.share_friends);
		share_facebook = (RelativeLayout)findViewById(R.id.share_facebook);
		share_twitter = (RelativeLayout)findViewById(R.id.share_twitter);
		share_contacts = (RelativeLayout)findViewById(R.id.share_contacts);
		share_reshare = (RelativeLayout)findViewById(R.id.share_reshare);
		message = (EditText)findViewById(R.id.share_message);
		counter = (TextView)findViewById(R.id.counter);
		share_facebook_status = (ImageView)findViewById(R.id.share_facebook_status);
		share_twitter_status = (ImageView)findViewById(R.id.share_twitter_status);
		share_reshare_status = (ImageView)findViewById(R.id.share_reshare_status);
		
		Intent i= getIntent();
		String hash = i.getStringExtra("hash");
		// All later code depends on this lookup, so the caller must have put the video in the
		// cache under the hash it passes.
		myvideo = Globals.home_viwindowCache.get(hash);
		
		share_facebook.setVisibility(View.VISIBLE);
		share_twitter.setVisibility(View.VISIBLE);
		// A public video has no all-friends or selected-friends rows. Facebook and Twitter stay
		// visible for every video.
		if(myvideo.is_public()){
			share_allfriends.setVisibility(View.GONE);
			share_friends.setVisibility(View.GONE);
		}
		
		// Only the owner's videos show the re-share toggle.
		if(!myvideo.is_mine()){
			share_reshare.setVisibility(View.GONE);
		}else{
			share_reshare.setVisibility(View.VISIBLE);
		}
		
		
		// Restores a draft message saved earlier, for example by the contacts screen, and sets the
		// counter to match. An empty or null draft leaves the box empty.
		if(myvideo.message_share!=null && !myvideo.message_share.equals("")){
			message.setText(myvideo.message_share);
	    	long result; 
	        result = 100-message.length();
			counter.setText(String.valueOf(result)+getString(R.string.sharevideo_charactersremaining));
		}
		message.addTextChangedListener(mTextEditorWatcher);
		
		Player.get_videodate(myvideo.read_date(),"day");
		Player.get_videodate(myvideo.read_date(),"month");
		Player.get_videodate(myvideo.read_date(),"year");
		String viwindow_image_type = "viwindow";
		
		// Tablets load the image stored under the hash plus "-original"; other devices use the
		// plain hash key.
		if(Globals.tablet!=null && Globals.tablet){
			Globals.Image_SlowCache.loadBitmap(myvideo.read_hash() + "-original", share_image, myvideo.processed, myvideo.lastcached, viwindow_image_type, null, "");
		}else{
			Globals.Image_SlowCache.loadBitmap(myvideo.read_hash(), share_image, myvideo.processed, myvideo.lastcached, viwindow_image_type, null, "");
		}

		// The author's photo and name are loaded only if the user cache holds entries, and the
		// name only if that cache has the author.
		if(!Globals.home_userCache.isEmpty()){
			Globals.Image_SlowCache.loadBitmap(myvideo.read_author(), share_authorimage, null, null, "photo", null, "");
			if(Globals.home_userCache.containsKey(myvideo.read_author())){
				share_author.setText(Globals.home_userCache.get(myvideo.read_author()).get_name());
			}
		}
		
		// Each status icon gets a check or no image, based on the video's current state. While "2"
		// is shared, the selected-friends row is disabled, so the two all-friends states are
		// mutually exclusive in the UI.
		video_sharing_status = myvideo.read_share();
		if(video_sharing_status.contains("2")){
			share_allfriends_status.setImageResource(R.drawable.check_icon);
			share_friends.setEnabled(false);
		}else{
			share_allfriends_status.setImageResource(0);
			share_friends.setEnabled(true);
		}
		if(myvideo.facebook_shares>0){
			share_facebook_status.setImageResource(R.drawable.check_icon);
		}else{
			share_facebook_status.setImageResource(0);
		}
		if(myvideo.twitter_shares>0){
			share_twitter_status.setImageResource(R.drawable.check_icon);
		}else{
			share_twitter_status.setImageResource(0);
		}
		
		if(myvideo.is_reshareable()){
			share_reshare_status.setImageResource(R.drawable.check_icon);
		}else{
			share_reshare_status.setImageResource(0);
		}
		Log.d("mylogs","Myvideo auth is " + myvideo.allauth.toString());

		// Toggles re-sharing by sending the opposite of the current flag: a reshareable video
		// starts make_reshareable(false), any other starts make_reshareable(true).
		share_reshare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(myvideo.is_reshareable()){
					make_reshareable mytask = new make_reshareable(false);
					mytask.execute();
				}else{
					make_reshareable mytask = new make_reshareable(true);
					mytask.execute();
				}
			}
		});
		
		// The current share list picks the dialog. Without "2" it offers to share with all
		// friends; with "2" it offers to unshare. Only the positive button starts the task.
		share_allfriends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!myvideo.read_share().contains("2")){
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(Share.this);
					myAlertDialog.setTitle(getString(R.string.sharevideo_all_dialogtitle));
					myAlertDialog.setMessage(getString(R.string.sharevideo_all_dialogmessage));
					myAlertDialog.setPositiveButton(getString(R.string.dialog_accept), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {  
									share_unshare_allfriends_async mytask =new Share.share_unshare_allfriends_async("share");
									mytask.execute();
								}
							});	    
					myAlertDialog.setNegativeButton(getString(R.string.dialog_cancel), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							});
					myAlertDialog.show();
					
				}else{
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(Share.this);
					myAlertDialog.setTitle(getString(R.string.unsharevideo_all_dialogtitle));
					myAlertDialog.setMessage(getString(R.string.unsharevideo_all_dialogmessage));
					myAlertDialog.setPositiveButton("Accept", 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {  
									share_unshare_allfriends_async mytask =new Share.share_unshare_allfriends_async("unshare");
									mytask.execute();
								}
							});	    
					myAlertDialog.setNegativeButton("Cancel", 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							});
					myAlertDialog.show();
				}
			}
		});
		
		// Both listeners keep the video object, so the screens they open get its hash.
		share_friends.setOnClickListener(new onClickGoShareSelected(myvideo));
		share_contacts.setOnClickListener(new onClickGoShareContacts(myvideo));

		share_twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sharing to Twitter only runs if the Twitter status is "valid". Otherwise the
				// dialog offers to open ViewSocial.
				if(Globals.user_twitterstatus.state.equals("valid")){
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(Share.this);
					myAlertDialog.setTitle(getString(R.string.sharevideo_twitter_dialogtitle));
					String ok_button;
					// A video with a Twitter share count above zero gets the "already shared"
					// message and the "again" button, so sharing again stays possible.
					if(myvideo.twitter_shares>0){
						myAlertDialog.setMessage(getString(R.string.sharevideo_twitter_dialogmessage_already));
						ok_button = getString(R.string.sharevideo_button_again);
					}else{
						myAlertDialog.setMessage(getString(R.string.sharevideo_twitter_dialogmessage));
						ok_button = getString(R.string.sharevideo_button_ok);
					}
					myAlertDialog.setPositiveButton(ok_button, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {  
									// The message box text is read when the user confirms, not
									// when the dialog opens, so later edits are sent.
									sharesocial_async mytask =new Share.sharesocial_async("twitter",message.getText().toString()); 
									mytask.execute();
								}
							});	    
					myAlertDialog.setNegativeButton(getString(R.string.sharevideo_button_no), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							});
					myAlertDialog.show();
					
				}else{
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(Share.this);
					myAlertDialog.setTitle(getString(R.string.sharevideo_notwitter_dialogtitle));
					myAlertDialog.setMessage(R.string.sharevideo_notwitter_dialogmessage);
					myAlertDialog.setPositiveButton(getString(R.string.dialog_ok), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {  
									Intent i = new Intent(Share.this,ViewSocial.class);
									startActivity(i);
								}
							});	    
					myAlertDialog.setNegativeButton(getString(R.string.dialog_cancel), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							});
					myAlertDialog.show();
				}
			}
		});
		
		share_facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the Twitter handler, but it checks the Facebook status and count
				// and sends type "facebook".
				if(Globals.user_facebookstatus.state.equals("valid")){
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(Share.this);
					myAlertDialog.setTitle(getString(R.string.sharevideo_facebook_dialogtitle));
					String ok_button;
					if(myvideo.facebook_shares>0){
						myAlertDialog.setMessage(getString(R.string.sharevideo_facebook_dialogmessage_already));
						ok_button = getString(R.string.sharevideo_button_again);
					}else{
						myAlertDialog.setMessage(getString(R.string.sharevideo_facebook_dialogmessage));
						ok_button = getString(R.string.sharevideo_button_ok);
					}
					myAlertDialog.setPositiveButton(ok_button, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {  
									sharesocial_async mytask =new Share.sharesocial_async("facebook",message.getText().toString()); 
									mytask.execute();
								}
							});	    
					myAlertDialog.setNegativeButton(getString(R.string.sharevideo_button_no), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							});
					myAlertDialog.show();
					
				}else{
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(Share.this);
					myAlertDialog.setTitle(getString(R.string.sharevideo_nofacebook_dialogtitle));
					myAlertDialog.setMessage(R.string.sharevideo_nofacebook_dialogmessage);
					myAlertDialog.setPositiveButton(getString(R.string.dialog_ok), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {  
									Intent i = new Intent(Share.this,ViewSocial.class);
									startActivity(i);
								}
							});	    
					myAlertDialog.setNegativeButton(getString(R.string.dialog_cancel), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									return;
								}
							});
					myAlertDialog.show();
				}
			}
		});
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the share menu. The author photo and name views are found inside the action
		// view of the first menu item, so the menu layout must keep that item first.
		int menuId = R.layout.share_menu;
		getSupportMenuInflater().inflate(menuId, menu);
		share_authorimage = (ImageView)menu.getItem(0).getActionView().findViewById(R.id.player_authorimage);
		share_author = (TextView)menu.getItem(0).getActionView().findViewById(R.id.player_author);
		return true;
	}


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // Up navigation closes the screen with the same slide animation as back. Every other item
      // goes to the base class.
      boolean result = true;
      switch (item.getItemId()) {
      	case android.R.id.home:
    		finish();
    		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
          break;
          default:
          result =  super.onOptionsItemSelected(item);
      }
      return result;
  }

	/**
	 * Back, the up button and onClickGoBack all finish with the same slide-left and fade-out
	 * transition.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
	}
	public void onClickGoBack(View button){
		finish();
	    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
	}
	/**
	 * Opens ShareContacts for the video. The current message is first written into the cached
	 * video's message_share, so the draft is still there when this screen is rebuilt.
	 */
	public class onClickGoShareContacts implements View.OnClickListener {
		viwindow viwindow;
		public onClickGoShareContacts(viwindow mviwindow) {
			viwindow = mviwindow;
		}
		public void onClick(View v) {
			Intent i = new Intent(Share.this,ShareContacts.class);
			i.putExtra("hash", this.viwindow.read_hash());
			Globals.home_viwindowCache.get(this.viwindow.read_hash()).message_share = message.getText().toString();
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
		}
	}
	
	/**
	 * Opens ShareSelectedFriends with the video hash. Unlike the contacts listener, it does not
	 * save the message draft.
	 */
	public class onClickGoShareSelected implements View.OnClickListener {
		viwindow viwindow;
		public onClickGoShareSelected(viwindow mviwindow) {
			viwindow = mviwindow;
		}
		public void onClick(View v) {
			Intent i = new Intent(Share.this,ShareSelectedFriends.class);
			i.putExtra("hash", this.viwindow.read_hash());
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
		}
	}
	
	  /**
	   * Shares the video to one social network. The type is "twitter" or "facebook", which sets
	   * the matching flag, and the message is sent as the share text.
	   */
	  public class sharesocial_async extends AsyncTask<Void, Void, Void> {
		  	Boolean twitter = false;
		  	Boolean facebook = false;
		  	String smessage = "";
		  	String type = "";
			ProgressDialog mydialog;
			HTTPCalls.HTTPResponse myresp;
			sharesocial_async(String type,String rsmessage){
				if(type.equals("twitter")){
					twitter = true;
				}else if(type.equals("facebook")){
					facebook=true;
				}
				this.type=type;
				// A null message leaves smessage empty. The draft goes into the cache only if the
				// video already has a non-null message_share.
				if(rsmessage!=null){
					smessage = rsmessage;
					if(myvideo.message_share!=null)
						Globals.home_viwindowCache.get(myvideo.read_hash()).message_share = rsmessage;
				}
			}
			
	     @Override
	     protected void onPreExecute() {
			     // A non-cancelable progress dialog blocks the screen during the request. Its text
			     // depends on the type, and myresp is cleared so the result of an earlier run is
			     // never read.
			     mydialog = new ProgressDialog(Share.this);
		         mydialog.setCancelable(false);
		         if(type.equals("twitter")){
		        	 mydialog.setMessage(getString(R.string.sharevideo_twitter_dialogmessage_waiting));
		     	 }
		     	 if(type.equals("facebook")){
		     		mydialog.setMessage(getString(R.string.sharevideo_facebook_dialogmessage_waiting));
		     	 }
		     	 if(mydialog!=null)
		     		 mydialog.show();
		     		 
		         myresp = null;
	     }
	     @Override
	     protected Void doInBackground(Void... params) {
	    	 String myid;
	    	 // The account id sent is the Twitter one when the twitter flag is set; any other type
	    	 // uses the Facebook id.
	    	 if(twitter)
	    		 myid=Globals.user_twitterstatus.id;
	    	 else
	    		 myid=Globals.user_facebookstatus.id;
	    	 
		     // Blocking network call, allowed here because doInBackground runs off the UI thread.
		     myresp = HTTPCalls.do_share_video_service(myvideo.read_hash(), myid, smessage, "",type);
	         // A 449 logs in again and resends once, as the other two tasks in this class do.
	         if(myresp.responsecode==449){
		    	 HTTPCalls.request_login(Globals.user_username,Globals.user_password,mydialog);
				 myresp = HTTPCalls.do_share_video_service(myvideo.read_hash(), myid, smessage, "",type);
		     }
	         return null;
	     }
	    
	     @Override
	     protected void onPostExecute(Void params) {
	         if (mydialog!=null) mydialog.dismiss();
	         // On 200 the network's share count goes up by one, so 0 becomes 1 and the icon shows
	         // a check. The count is copied into the cached entry, which is then saved to the
	         // database. Codes other than 200, -2 and 400 show nothing.
	         if(myresp.responsecode==200){
	        	 if(facebook){
		        	 Globals.mMixpanel.track("Share by Facebook", null);
		     		Toast.makeText(Share.this, getString(R.string.sharevideo_facebook_ok), Toast.LENGTH_LONG).show();
		     		myvideo.facebook_shares = myvideo.facebook_shares + 1;
		     		share_facebook_status.setImageResource(R.drawable.check_icon);
		     		Globals.home_viwindowCache.get(myvideo.read_hash()).facebook_shares = myvideo.facebook_shares;
		     		Globals.db.addViwindow(Globals.home_viwindowCache.get(myvideo.read_hash()));
	        	 }else if(twitter){
		        	 Globals.mMixpanel.track("Share by Twitter", null);
		     		Toast.makeText(Share.this, getString(R.string.sharevideo_twitter_ok), Toast.LENGTH_LONG).show();
		     		myvideo.twitter_shares = myvideo.twitter_shares + 1;
		     		share_twitter_status.setImageResource(R.drawable.check_icon);
		     		Globals.home_viwindowCache.get(myvideo.read_hash()).twitter_shares = myvideo.twitter_shares;
		     		Globals.db.addViwindow(Globals.home_viwindowCache.get(myvideo.read_hash()));
	        	 }
	         }else if(myresp.responsecode==-2){
	     		Toast.makeText(Share.this, getString(R.string.connection_ko), Toast.LENGTH_LONG).show();	        	 
	         }
	         else if(myresp.responsecode==400){
	        	 if(facebook){
	     	 		Toast.makeText(Share.this, getString(R.string.sharevideo_facebook_ko), Toast.LENGTH_LONG).show();
	        	 }else if(twitter){
	        		Toast.makeText(Share.this, getString(R.string.sharevideo_twitter_ko), Toast.LENGTH_LONG).show();
	        	 }else{
 					Toast.makeText(Share.this, myresp.response, Toast.LENGTH_LONG).show();
	        	 }
			}
	     }
	 }
	  

	
	  /**
	   * Shares the video with all friends or removes that share. The type string "share" or
	   * "unshare" sets the flag, and the current re-share setting is sent unchanged.
	   */
	  public class share_unshare_allfriends_async extends AsyncTask<Void, Void, Void> {
		  	Boolean share = false;
		  	Boolean unshare = false;
			ProgressDialog mydialog;
			HTTPCalls.HTTPResponse myresp;
			share_unshare_allfriends_async(String type){
				if(type.equals("share")){
					share = true;
				}else if(type.equals("unshare")){
					unshare=true;
				}
			}
			
	     @Override
	     protected void onPreExecute() {
			     mydialog = new ProgressDialog(Share.this);
		         mydialog.setCancelable(false);
		     	 mydialog.show();
		         myresp = null;
	     }
	     @Override
	     protected Void doInBackground(Void... params) {
	    	 // To share, the request list is just "2". To unshare, an empty list is sent.
	    	 List<String> mshare = new ArrayList<String>();
	    	 if(share)
	    		 mshare.add("2");
		     myresp = HTTPCalls.share_video(myvideo.read_hash(), mshare, myvideo.is_reshareable());
	         if(myresp.responsecode==449){
		    	 HTTPCalls.request_login(Globals.user_username,Globals.user_password,mydialog);
				 myresp = HTTPCalls.share_video(myvideo.read_hash(), mshare, myvideo.is_reshareable());
		     }
	         return null;
	     }
	    
	     @Override
	     protected void onPostExecute(Void params) {
	         if (mydialog!=null) mydialog.dismiss();
	         // On success the local share list is rebuilt from scratch: the user's hash first if
	         // the video is reshareable, then "2" when sharing. So a reshareable share gives
	         // [user_hash, "2"], and a non-reshareable unshare gives an empty list.
	         if(myresp.responsecode==200){
	         	 ArrayList<String> sharelist = new ArrayList<String>();
        		 if(myvideo.is_reshareable())
        			 sharelist.add(0,Globals.user_hash);
	        	 if(share){
	            	Globals.mMixpanel.track("Share with All Friends", null);
	        		Toast.makeText(Share.this, getString(R.string.sharevideo_all_ok), Toast.LENGTH_LONG).show();
	        		sharelist.add("2");
	        		myvideo.write_share(sharelist,myvideo.is_reshareable());
	        		share_allfriends_status.setImageResource(R.drawable.check_icon);
	        		share_friends.setEnabled(false);
	        		if(myvideo.is_reshareable()){
		            	Globals.mMixpanel.track("Re-share with Selected Friends", null);
	        		}
	        	 }else if(unshare){
	     			Toast.makeText(Share.this, getString(R.string.unsharevideo_all_ok), Toast.LENGTH_LONG).show();
	        		myvideo.write_share(sharelist,myvideo.is_reshareable());
	        		share_allfriends_status.setImageResource(0);
	        		share_friends.setEnabled(true);
	        	 }
	     		// The updated video is put back in the cache under its hash and saved, so other
	     		// screens read the new state.
	     		Globals.home_viwindowCache.put(myvideo.read_hash(), myvideo);
	    		Globals.db.addViwindow(myvideo);
	         }else if(myresp.responsecode==-2){
	     		Toast.makeText(Share.this, getString(R.string.connection_ko), Toast.LENGTH_LONG).show();	        	 
	         }
	         else{
					Log.e("mylogs","Error"+myresp.responsecode+" myresposne "+myresp.response);
					if(share)
						Toast.makeText(Share.this, getString(R.string.sharevideo_all_ko), Toast.LENGTH_LONG).show();
					if(unshare)
						Toast.makeText(Share.this, getString(R.string.unsharevideo_all_ko), Toast.LENGTH_LONG).show();
			}
	     }
	 }
	  
	  /**
	   * Sets whether the video may be re-shared. The flag passed in is the new state, and the
	   * current share list is sent unchanged.
	   */
	  public class make_reshareable extends AsyncTask<Void, Void, Void> {
		  	Boolean make;
			ProgressDialog mydialog;
			HTTPCalls.HTTPResponse myresp;
			make_reshareable(Boolean type){
				make = type;
			}
			
	     @Override
	     protected void onPreExecute() {
			     mydialog = new ProgressDialog(Share.this);
		         mydialog.setCancelable(false);
		     	 mydialog.setMessage(getString(R.string.sharevideo_reshareable_wait));
		     	 
		     	 mydialog.show();
		         myresp = null;
	     }
	     @Override
	     protected Void doInBackground(Void... params) {
	    	 // The same share list is used for the first request and for the retry after a login.
	    	 List<String> shared_with = myvideo.read_share();
			 myresp = HTTPCalls.share_video(myvideo.read_hash(),shared_with, make);
	         if(myresp.responsecode==449){
		    	 HTTPCalls.request_login(Globals.user_username,Globals.user_password,mydialog);
				 myresp = HTTPCalls.share_video(myvideo.read_hash(),shared_with, make);
		     }
	         return null;
	     }
	    
	     @Override
	     protected void onPostExecute(Void params) {
	         if (mydialog!=null) mydialog.dismiss();
	         if(myresp.responsecode==200){
	        	 if(make){
	     			Toast.makeText(Share.this, getString(R.string.sharevideo_reshareable_ok), Toast.LENGTH_LONG).show();
	         	 	ArrayList<String> sharelist = new ArrayList<String>();
	         	 	sharelist.addAll(myvideo.read_share());
	         	 	// Turning re-sharing on puts the user's hash at the front if it is missing, so
	         	 	// ["2"] becomes [user_hash, "2"]. A hash already in the list is not added
	         	 	// twice.
	         	 	if(!sharelist.contains(Globals.user_hash))
	         	 		sharelist.add(0,Globals.user_hash);
	        		myvideo.write_share(sharelist,true);
	        		share_reshare_status.setImageResource(R.drawable.check_icon);

					try {
						Globals.mMixpanel.track("Re-sharing", new JSONObject("{\"value\":\"allow\"}"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	 }else{
		     		Toast.makeText(Share.this, getString(R.string.sharevideo_reshareable_cancel_ok), Toast.LENGTH_LONG).show();
	        		ArrayList<String> sharelist = new ArrayList<String>();
	        		sharelist.addAll(myvideo.read_share());
	        		// Turning it off removes the first copy of the user's hash, so [user_hash,
	        		// "2"] becomes ["2"]. A list without it stays the same.
	        		if(sharelist.contains(Globals.user_hash))
	        			sharelist.remove(Globals.user_hash);
	        		myvideo.write_share(sharelist,false);
	        		share_reshare_status.setImageResource(0);

		     		JSONObject props;
					try {
						props = new JSONObject("{\"value\":\"disallow\"}");
						Globals.mMixpanel.track("Re-sharing", props);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	 }
	     		// The cached entry is replaced with this object and saved to the database, as the
	     		// all-friends task does.
	     		Globals.home_viwindowCache.put(myvideo.read_hash(), myvideo);
	    		Globals.db.addViwindow(myvideo);
	         }else if(myresp.responsecode==-2){
	     		Toast.makeText(Share.this, getString(R.string.connection_ko), Toast.LENGTH_LONG).show();
	         }
	         else{
					Log.e("mylogs","Error"+myresp.responsecode+" myresposne "+myresp.response);
			}
	     }
	 }
	  
	
	
}
