/*
 * Lists people from the device's contacts who are users and not yet linked to the current user,
 * and sends a friend request to the one tapped. onCreate starts async_request_contactlist, which
 * reads contact emails, searches the server for them, and filters the results. On success it
 * installs an adapter over the resulting hashes and starts GetUserInfo. The static listhashes
 * holds the shown hashes; the click handler and sendrequest_async index into it by list position,
 * so it has to match the adapter's list. Friend data is saved on every pause.
 */
package com.gardatix.apicalls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SendFriendRequests extends BaseActivity {

	MyUserAdapter adapter;
	ListView listView;
	
	/**
	 * Static, so it outlives any one activity instance. It is replaced by the search task's list
	 * once a search succeeds.
	 */
	static List<String> listhashes = new ArrayList<String> ();
	
	@Override
	public void onPause() {
		super.onPause();
		// Saving on each pause persists request hashes that sendrequest_async added while the
		// screen was open.
		MainActivity.save_friends_prefs(this);
	}
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
        setContentView(R.layout.sendfriendrequests_layout);
        
        // Set font face for the whole layout
        ViewGroup vg = (ViewGroup )findViewById(R.id.parent);
        Globals.setFontForAllTextViewsInHierarchy(vg);
                
        listView = (ListView) findViewById(R.id.sendfriendrequests_mylist);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {                
            		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(SendFriendRequests.this);
            		myAlertDialog.setTitle(getString(R.string.sendrequest_dialogtitle));
            		// The lookup needs a cache entry for the hash; the search task puts one in the
            		// cache before it lists any hash.
            		myAlertDialog.setMessage(getString(R.string.sendrequest_message1)+Globals.home_userCache.get(listhashes.get(position)).get_name()+getString(R.string.sendrequest_message2));          
            		myAlertDialog.setPositiveButton(getString(R.string.sendrequest_dialogsend), 
                		new DialogInterface.OnClickListener() { 
            		    public void onClick(DialogInterface dialog, int which) { 
            		    	sendrequest_async mytask = new sendrequest_async(position);
            		    	mytask.execute();
           		    	}});
            		myAlertDialog.setNegativeButton(getString(R.string.sendrequest_dialogcancel), 
           		    	new DialogInterface.OnClickListener() { 
            		    	public void onClick(DialogInterface dialog, int which) { 	
            		    	}});
            		myAlertDialog.show();            		
            		
            }
        });   
        
        // Set the adapter
		adapter = new MyUserAdapter(this, listhashes, null, null, true);
		async_request_contactlist mytask = new async_request_contactlist();
		mytask.execute(adapter);
    }
    
	
	public void onClickGoBack(View button) {
		// Finish activity
		this.finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);		
	}	
	
	@Override
	public void onBackPressed() {
		// Back opens ManageFriends explicitly, while onClickGoBack only finishes this screen.
		Intent intent = new Intent(this, ManageFriends.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
		this.finish();
	}


    
	/**
	 * Called from doInBackground, off the UI thread. Empties Globals.user_contactemails and
	 * refills it with each distinct email address from the contacts provider; a null cursor leaves
	 * the list empty. Reading it needs the contacts-read permission.
	 */
	public void get_contactlist() {    		
		
		Globals.user_contactemails.clear();
		final String[] PROJECTION = { 
			    ContactsContract.CommonDataKinds.Email.DATA
			};
		
		ContentResolver  cr = getContentResolver();
		Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,    
		        PROJECTION,
		        null, 
		        null, 
		        null);
		if (cursor != null) {
		    try {
		    	int emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);		        
		    	
		        while (cursor.moveToNext()) {		        	
		            String email  = cursor.getString(emailIndex);
		            if (! Globals.user_contactemails.contains(email)) {
		            	Globals.user_contactemails.add(email);
		            }
		        }

		    } finally {
		        // The finally block closes the cursor even if reading a row throws.
		        cursor.close();
		    }
		}		
	}	
	
	
	// Background function to retrieve contact list and search them
	public class async_request_contactlist extends AsyncTask<MyUserAdapter, String, HTTPCalls.HTTPResponse> {
		/**
		 * Created along with the task, which happens on the UI thread in onCreate, so it can be
		 * shown from onPreExecute.
		 */
		private ProgressDialog Dialog = new ProgressDialog(SendFriendRequests.this);
		List<String> myhashes = new ArrayList<String> ();
		String hash;
		MyUserAdapter myadapter;
		
	    @Override
	    protected void onPreExecute() {
	    	Dialog.setMessage(getString(R.string.searchfriends_waiting));
	        Dialog.setCancelable(false);
	        Dialog.show();	        
	    }

	    @Override
		public HTTPCalls.HTTPResponse doInBackground(MyUserAdapter... params) {	
	    	myadapter = params[0];
	    	listhashes.clear();
	    	myhashes.clear();
	    	get_contactlist();
	    	String mysubstr = Globals.user_contactemails.toString().replace("[","").replace("]","").replace(", ","\n");		        		        
	        HTTPCalls.HTTPResponse myresp = HTTPCalls.search_vilynxusers(mysubstr, "email");
	        
	        // A 449 status triggers a re-login and a single retry.
	        if (myresp.responsecode == 449) {
				// The progress dialog is passed to request_login here.
				HTTPCalls.request_login(Globals.user_username, Globals.user_password, Dialog);
				myresp = HTTPCalls.search_vilynxusers(mysubstr, "email");
			}
	        
	        if (myresp.responsecode == 200) {
		        // Read search response  
	        	List<user> userlist = ReadResponse.read_searchkeyresponse(myresp.response, "email", true);
				Iterator<user> myit = userlist.iterator();
				while (myit.hasNext()) {
					user onefriend = myit.next();
					if (!onefriend.hash.equals(Globals.user_username)) {
						if (Globals.user_contactemails.contains(onefriend.email)) {		
							if (!onefriend.email.equals(Globals.user_email)) {
								if (! Globals.user_friendinvites.contains(onefriend.email)) {
									if (! Globals.user_friendrequests.contains(onefriend.hash)) {
										if (! Globals.user_friends.contains(onefriend.hash)) {
											if (!Globals.user_friendinvites.contains(onefriend.hash)) {
												if (! Globals.home_userCache.containsKey(onefriend.hash)) {
													Globals.home_userCache.put(onefriend.hash, onefriend);													
												} 
												myhashes.add(onefriend.hash);
											}
										}
									}
								}
							}
						}				
					}
				}		
	        }
	        return myresp;
		}

		@Override
		protected void onPostExecute(HTTPCalls.HTTPResponse result) {		
			if (result.responsecode == 200) {
				// Points the static list at the new one so that click positions index the data now
				// shown.
				listhashes = myhashes;
				MyUserAdapter adapter = new MyUserAdapter(SendFriendRequests.this, myhashes, null, null, true);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();				
				
				// Get username of people
				GetUserInfo mytask = new GetUserInfo(adapter, myhashes);
				mytask.execute();		
				
			} else {
				Toast toast = Toast.makeText(SendFriendRequests.this, getString(R.string.connection_ko), Toast.LENGTH_LONG);
				toast.show();
				// On failure the screen closes after the toast; the dialog is dismissed on both
				// paths.
				SendFriendRequests.this.finish();
			}
		   
		    
        	if (Dialog != null)
        		Dialog.dismiss();	  
	    }   	    
	    
	}
	
	
	public class sendrequest_async extends AsyncTask<Void, Void, Void> {
		HTTPCalls.HTTPResponse myresp;
		int position;
		
		sendrequest_async(int position) {
			this.position = position;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// position was captured when the item was clicked, and the same hash is passed as both
			// arguments.
			myresp = HTTPCalls.send_friendrequest(listhashes.get(position), listhashes.get(position));
			// Retries the same way as the search, but without a dialog.
			if (myresp.responsecode == 449) {
				HTTPCalls.request_login(Globals.user_username, Globals.user_password, null);
				myresp = HTTPCalls.send_friendrequest(listhashes.get(position), listhashes.get(position));
        	}
			return null;
		}
		 
	    protected void onPostExecute(Void param) {   
	    	if (myresp.responsecode == 200) {
        		Toast toast = Toast.makeText(SendFriendRequests.this, getString(R.string.sendrequest_ok1)+Globals.home_userCache.get(listhashes.get(position)).get_name()+getString(R.string.sendrequest_ok2), Toast.LENGTH_LONG);
                toast.show();              		
        		// Adding the hash means the next search filters this person out, and onPause saves
        		// it.
        		Globals.user_friendrequests.add(listhashes.get(position));
        	} else {
        		// On failure the server's response text is shown as the toast.
        		Toast toast = Toast.makeText(SendFriendRequests.this, myresp.response, Toast.LENGTH_LONG);
                toast.show();        		                		
        	}		    	
	    }
	}		
	
	
}
