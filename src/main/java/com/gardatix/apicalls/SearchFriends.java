/*
 * Runs a friend search screen: typed text goes to onClickDoSearch, which clears the result lists
 * and starts get_server_list. That task queries the server by email or by name and fills
 * listhashes_gardatix and listvalues_gardatix; for a name search it then chains into
 * get_contacts_list. get_contacts_list reads device contacts whose name starts with the text, asks
 * the server which of those emails belong to users, and splits them between the found lists and
 * the listhashes_notvilynx invite lists. onClickFindContacts runs the same contacts task over
 * every contact with no cap. The shared lists are handed to two MySearchFriendsAdapter instances,
 * and each task changes them and then calls notifyDataSetChanged; a row tap confirms with a
 * dialog, and a successful request or invite adds the entry to the matching check list.
 */
package com.gardatix.apicalls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFriends extends BaseActivity {
	LinearLayout MainLayout;
	public LayoutInflater layoutInflater;
	Button findfriends;
	TextView mytext, addfriendstitle, invitefriendstitle, inviteemailtitle, inviteemailnew ;
	ListView listViewGardatix, listViewNotGardatix, listEmail;
	ExpandableListView mylist;
	static ActionBar actionbar;
	MySearchFriendsAdapter adaptervilynx, adapternotvilynx;
	LinearLayout inviteemaillayout;
	View gardatix, notvilynx;
	/**
	 * These lists are parallel: index i of the hashes, values and the clicked row position all
	 * refer to one user. Values hold display names from get_name(), and the checks list holds
	 * hashes that are already friends or have a pending request.
	 */
	List<String> listvalues_gardatix = new ArrayList<String>();
	List<String> listhashes_gardatix = new ArrayList<String>();
	List<String> listchecks_gardatix = new ArrayList<String>();
	/**
	 * Parallel lists for contacts without a matching user: hashes hold contact emails, values hold
	 * contact names, and checks holds emails already invited.
	 */
	List<String> listvalues_notvilynx = new ArrayList<String>();
	List<String> listhashes_notvilynx = new ArrayList<String>();
	List<String> listchecks_notvilynx = new ArrayList<String>();
	/**
	 * Both adapters receive this same list object. Unlike the other lists, it is not cleared by
	 * onClickDoSearch or onClickFindContacts.
	 */
	List<String> listmarks_gardatix = new ArrayList<String>();
	/**
	 * Contact ids from the contacts query, in the same order as the emails they were read with.
	 */
	List<String> listids = new ArrayList<String>();

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.searchfriends_layout);
        View root = findViewById(R.id.parent);
        final ViewGroup vg = (ViewGroup)root; 
        Globals.setFontForAllTextViewsInHierarchy(vg);
        mytext = (TextView)findViewById(R.id.searchfriends_search);
        listViewGardatix =(ListView) findViewById(R.id.searchfriends_vilynxlist);
        listViewNotGardatix =(ListView) findViewById(R.id.searchfriends_notvilynxlist);
        addfriendstitle =(TextView) findViewById(R.id.searchfriends_addfriendstitle);
        invitefriendstitle =(TextView) findViewById(R.id.searchfriends_invitefriendstitle);
        inviteemailtitle = (TextView) findViewById(R.id.searchfriends_invitefriendsemail);
        inviteemailnew =(TextView) findViewById(R.id.searchfriends_invitefriendsnewemail);
        inviteemaillayout =(LinearLayout) findViewById(R.id.searchfriends_emaillayout);
        gardatix = findViewById(R.id.searchfriends_gardatix);
        notvilynx = findViewById(R.id.searchfriends_notvilynx);

        findfriends=(Button)findViewById(R.id.searchfriends_findcontacts);

		mytext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on a hardware Enter key event or on the keyboard's Done action; returning
				// false leaves the default editor handling in place.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) 
				{
					onClickDoSearch(v);
				}
		         return false;
			   }
		});

        findfriends.setVisibility(View.VISIBLE);
        listViewGardatix.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
        	{
        		// Only rows whose hash is not yet in listchecks_gardatix get the confirmation
        		// dialog, so rows that are already checked ignore taps. position indexes the
        		// parallel lists, so they must stay aligned with the rows the adapter shows.
        		if (listchecks_gardatix.isEmpty() || (!listchecks_gardatix.isEmpty() && !listchecks_gardatix.contains(listhashes_gardatix.get(position))))
        		{
        			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(SearchFriends.this); 
    	   			myAlertDialog.setTitle(getString(R.string.sendrequest_dialogtitle)); 
    	   			myAlertDialog.setMessage(getString(R.string.sendrequest_message1) + listvalues_gardatix.get(position) +   
        			                   getString(R.string.sendrequest_message2)); 
    	   			myAlertDialog.setPositiveButton(getString(R.string.sendrequest_dialogsend), new DialogInterface.OnClickListener() 
        			{ 
        				public void onClick(DialogInterface arg0, int arg1)
        				{    
        					// The request starts only when Send is pressed, and it reads the lists
        					// again by the same position at that moment.
        					sendfriendrequest_async mytask = new sendfriendrequest_async(listhashes_gardatix.get(position), listvalues_gardatix.get(position));
    	      				mytask.execute();
        				}
        			});   
        			myAlertDialog.setNegativeButton(getString(R.string.sendrequest_dialogcancel), new DialogInterface.OnClickListener() 
	      			{ 
	      				public void onClick(DialogInterface arg0, int arg1) { } 
	      			});
	      			myAlertDialog.show(); 
        		}
        	}
        });

        inviteemaillayout.setOnClickListener(new View.OnClickListener() { 
		    @Override 
		    public void onClick(View arg0) 
		    {
		    	// The email row is shown only after an email search. If no user was found, the
		    	// typed address is invited; otherwise the first found user (index 0) gets a friend
		    	// request.
		    	if (listhashes_gardatix == null || listhashes_gardatix.isEmpty())
		    	{
		    		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(SearchFriends.this); 
	   	   			myAlertDialog.setTitle(getString(R.string.invitefriend_dialogtitle)); 
	   	   			myAlertDialog.setMessage(getString(R.string.invitefriend_message1) + mytext.getText().toString() +   
	       			                   getString(R.string.invitefriend_message2)); 
	   	   			myAlertDialog.setPositiveButton(getString(R.string.invitefriend_dialogsend), new DialogInterface.OnClickListener() 
					{ 
						public void onClick(DialogInterface arg0, int arg1)
	       				{
	       					// hash and value are the same typed text, so sendinviterequest_async
	       					// sends an empty value for this invite.
	       					sendinviterequest_async mytask = new sendinviterequest_async(mytext.getText().toString(), mytext.getText().toString());
		      				mytask.execute();
	       				}
	       			});   
					myAlertDialog.setNegativeButton(getString(R.string.invitefriend_dialogcancel), new DialogInterface.OnClickListener() 
		   			{ 
		   				public void onClick(DialogInterface arg0, int arg1) { } 
		   			});
		   			myAlertDialog.show();
		    	} else 
		    	{
		    		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(SearchFriends.this); 
	   	   			myAlertDialog.setTitle(getString(R.string.sendrequest_dialogtitle)); 
	   	   			myAlertDialog.setMessage(getString(R.string.sendrequest_message1) + mytext.getText().toString() +   
	       			                   getString(R.string.sendrequest_message2)); 
	   	   			myAlertDialog.setPositiveButton(getString(R.string.sendrequest_dialogsend), new DialogInterface.OnClickListener() 
					{ 
						public void onClick(DialogInterface arg0, int arg1)
						{
							sendfriendrequest_async mytask = new sendfriendrequest_async(listhashes_gardatix.get(0), listvalues_gardatix.get(0));
		      				mytask.execute();
						}
					});   
					myAlertDialog.setNegativeButton(getString(R.string.sendrequest_dialogcancel), new DialogInterface.OnClickListener() 
		   			{ 
		   				public void onClick(DialogInterface arg0, int arg1) { } 
		   			});
		   			myAlertDialog.show();
		    	}
		    }
         });

        listViewNotGardatix.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
        	{
        		// Same gate as the user list, except that checked entries here are contact emails
        		// that were already invited.
        		if (listchecks_notvilynx.isEmpty() || (!listchecks_notvilynx.isEmpty() && !listchecks_notvilynx.contains(listhashes_notvilynx.get(position))))
        		{
	        		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(SearchFriends.this); 
	   	   			myAlertDialog.setTitle(getString(R.string.invitefriend_dialogtitle)); 
	   	   			myAlertDialog.setMessage(getString(R.string.invitefriend_message1) + listvalues_notvilynx.get(position) +   
	       			                   getString(R.string.invitefriend_message2)); 
	   	   			myAlertDialog.setPositiveButton(getString(R.string.invitefriend_dialogsend), new DialogInterface.OnClickListener() 
					{ 
						public void onClick(DialogInterface arg0, int arg1)
	       				{
							sendinviterequest_async mytask = new sendinviterequest_async(listhashes_notvilynx.get(position), listvalues_notvilynx.get(position));
		      				mytask.execute();
	       				}
	       			});   
					myAlertDialog.setNegativeButton(getString(R.string.invitefriend_dialogcancel), new DialogInterface.OnClickListener() 
		   			{ 
		   				public void onClick(DialogInterface arg0, int arg1) { } 
		   			});
		   			myAlertDialog.show();
        		}
        	}
        });

		// The first adapter gets null for the id list, while the second gets listids. Both share
		// listmarks_gardatix.
		adaptervilynx = new MySearchFriendsAdapter(this, listhashes_gardatix, listvalues_gardatix, null, listchecks_gardatix, listmarks_gardatix, true);
		listViewGardatix.setAdapter(adaptervilynx);
		adapternotvilynx = new MySearchFriendsAdapter(this, listhashes_notvilynx, listvalues_notvilynx, listids, listchecks_notvilynx, listmarks_gardatix, true);
		listViewNotGardatix.setAdapter(adapternotvilynx);
        /* Get the action bar */
		 actionbar = getSupportActionBar();
		 //maybe there is a calling listener to set the result!
		 if (getCallingActivity()!=null)
        {
        	 // When the screen was started for a result, it opens straight into the full contact
        	 // list and the home display option is cleared; otherwise home acts as an up button.
        	 onClickFindContacts(null);
        	 if (actionbar!=null){
        		 actionbar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        	 }
        }

        else
        {
	        if (actionbar!=null)
	        	actionbar.setDisplayHomeAsUpEnabled(true);
        }

    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.layout.searchfriends_menu, menu);
        return true;
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		int itemId = item.getItemId();
		if (itemId ==	R.id.searchfriends_menu_done)
		{
			// A result (extra "result" = 100, RESULT_OK) is set only when a caller is waiting for
			// one; the screen finishes either way.
			if (getCallingActivity()!=null)
			{
				Intent returnIntent = new Intent();
	            returnIntent.putExtra("result",100);
	            setResult(RESULT_OK,returnIntent);
			}
			finish();
		} else if (itemId == android.R.id.home)
		{
			finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
		}
		else {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

    public void onClickDoSearch(View v)  {
      	// Each new search starts from empty result lists, with every section and the
      	// invite-by-email row hidden.
      	listhashes_gardatix.clear();
      	listvalues_gardatix.clear();
      	listchecks_gardatix.clear();
      	listhashes_notvilynx.clear();
      	listvalues_notvilynx.clear();
      	listchecks_notvilynx.clear();
      	inviteemaillayout.setVisibility(View.GONE);
      	inviteemailtitle.setVisibility(View.GONE);
      	addfriendstitle.setVisibility(View.GONE);
      	gardatix.setVisibility(View.GONE);
      	notvilynx.setVisibility(View.GONE);
      	invitefriendstitle.setVisibility(View.GONE);
      	listids.clear();
       	// This local variable shadows the mytext field and reads the same view as an EditText.
       	EditText mytext = (EditText)findViewById(R.id.searchfriends_search);
      	String text = mytext.getText().toString();
      	// Empty text only shows a toast. Any other text hides the soft keyboard through the
      	// focused view's window token and then starts the server search.
      	if (!text.equals(""))
      	{
	      	InputMethodManager inputManager = (InputMethodManager)
	      	        getSystemService(Context.INPUT_METHOD_SERVICE); 
	      	inputManager.hideSoftInputFromWindow(
	      	                SearchFriends.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	       	get_server_list task = new get_server_list();
	       	task.execute(text);
      	} else {
      		//If the user clicks on search without entering any text
      		//a toast message is displayed.
	        Toast.makeText(this, getString(R.string.searchfriends_enter),  Toast.LENGTH_SHORT).show();
      	}
      	// The find-contacts button comes back after any search; onClickFindContacts hides it.
      	findfriends.setVisibility(View.VISIBLE);
    }

    /**
     * onPreExecute runs the contacts query on the UI thread, and doInBackground then asks the
     * server which of those emails belong to users. With needtosearch true, names are filtered by
     * the typed prefix and only four rows are read; with false, every contact email is taken.
     */
    public class get_contacts_list extends AsyncTask<Void, Void, Void>
    {
		//in this method we first get the email list and id list.
    	//will look if any of the contacts is already added as friend/invite
    	//then we will send it to server.
    	ArrayList<String> emaillist= new ArrayList<String>();
    	/**
    	 * emaillist, namelist and idlist are parallel, with index i of each coming from one cursor
    	 * row; the removals in doInBackground keep them aligned.
    	 */
    	ArrayList<String> namelist= new ArrayList<String>();
    	ArrayList<String> idlist= new ArrayList<String>();

    	/**
    	 * A non-cancelable dialog that is also passed to request_login when a re-login is needed.
    	 */
    	private ProgressDialog Dialog = new ProgressDialog(SearchFriends.this);
    	Boolean needtosearch;

    	public get_contacts_list(Boolean needtosearch)
    	{
    		this.needtosearch=needtosearch;
    	}

    	protected void onPreExecute() 
	    {
		        Dialog.setMessage(getString(R.string.searchfriends_waiting_contacts));
			    Dialog.setCancelable(false);
			    Dialog.show();
		        String[] PROJECTION = new String[] {
			    		  ContactsContract.CommonDataKinds.Email.DATA1,
			    		  ContactsContract.Contacts.DISPLAY_NAME,
			    		  ContactsContract.CommonDataKinds.Email.CONTACT_ID
			    		};
         
	            Cursor cursor;
			    ContentResolver cr = getContentResolver();
			    //Get the contacts' email entries, optionally filtered by name prefix
			    if (needtosearch)
			    {
				    String search = mytext.getText().toString();
				    // The selection argument is the typed text plus "%", so "Ann" becomes "Ann%"
				    // and matches names starting with Ann; results are ordered by display name.
				    cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION,
		                    ContactsContract.Contacts.DISPLAY_NAME + " like ?", new String[] { search + "%" },
		                    ContactsContract.Contacts.DISPLAY_NAME);
			    }
			    else
			    {
			    	cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION,
		                    null, null,
		                    ContactsContract.Contacts.DISPLAY_NAME);
			    }

        	if (cursor != null) 
        	{
                try 
                {
                    final int displaynameindex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                     
                    final int emailIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
                    final int contactidindex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                    int fetchsize=0;
                    String emailAddress;
                    String name, id;
                    //Now loop the cursor to get contact names
                    while (cursor.moveToNext()) 
                    {
                    	// A name search reads at most four cursor rows. Rows skipped as duplicates
                    	// or as the user's own email still count toward the four.
                    	if (needtosearch && fetchsize>=4)
                    		break;
                    	//And add them to the contact list.
                    	name = cursor.getString(displaynameindex);
                        emailAddress = cursor.getString(emailIndex);
                        id = cursor.getString(contactidindex);
                        // An empty display name is replaced by the email so the row still has a
                        // label.
                        if (name.equals("")) name=emailAddress;
                        // Duplicate emails and the current user's own email are skipped. An email
                        // already in user_friendrequests is marked as checked right away.
                        if(emaillist != null && !emaillist.contains(emailAddress) && !TextUtils.equals(emailAddress, Globals.user_email) ){
	                        emaillist.add(emailAddress);
	                        namelist.add(name);
	                        idlist.add(id);
	                        if (Globals.user_friendrequests.contains(emailAddress))
	                        {
	                        	Log.d("search","User already invited"+ emailAddress);
	                        	listchecks_notvilynx.add(emailAddress);
	                        }
                        }
                        fetchsize=fetchsize+1;
                    }
          
                }
                finally 
                {
                    // The finally block closes the cursor even if reading a row throws.
                    cursor.close();
                }
        	}
        }

    	@Override
	    protected Void doInBackground(Void... params) 
	    {
    		//only if we have a list of email address to search
    		if (emaillist != null && !emaillist.isEmpty())
    		{
    	      	HTTPCalls.HTTPResponse myresp;
    	      	//send all the emails in a single request, one per line
	      		String mysubstr = emaillist.toString().replace("[", "").replace("]", "").replace(", ", "\n");
	      		myresp = HTTPCalls.search_vilynxusers(mysubstr, "email");
	      		// On 449, the task logs in again with the stored credentials and retries once; the
	      		// second response is used whatever its code.
	      		if (myresp.responsecode == 449)
	      		{
	                    HTTPCalls.request_login(Globals.user_username, Globals.user_password, Dialog);
	                    myresp = HTTPCalls.search_vilynxusers(mysubstr, "email");
	      		}
	        	Log.d("mylogs","This was my response code" + myresp.responsecode);
	        	if( myresp.responsecode == 200 ){ 
	        		List<user> userlist;
                    userlist = ReadResponse.read_searchkeyresponse(myresp.response, "email", false);
                    for(user onefriend:userlist){
                        // The user's own hash or email and hashes already listed are skipped. A
                        // new user is cached if absent and marked checked when already a friend or
                        // requested.
                        if(!onefriend.hash.equals(Globals.user_hash)   && !onefriend.email.equals(Globals.user_email ) && !listhashes_gardatix.contains(onefriend.hash))
                        {
                            if (!Globals.home_userCache.containsKey(onefriend.hash))
                                Globals.home_userCache.put(onefriend.hash, onefriend);
                            listhashes_gardatix.add(onefriend.hash);
                            listvalues_gardatix.add(onefriend.get_name());
                            listmarks_gardatix.add(onefriend.hash);
                            if (Globals.user_friends.contains(onefriend.hash) || Globals.user_friendrequests.contains(onefriend.hash))
                                listchecks_gardatix.add(onefriend.hash);
                        }
                        // An email that belongs to a user leaves the invite candidates. The name
                        // and id are removed by index first, while the email is still in
                        // emaillist; removing the email first would make indexOf return -1.
                        if (emaillist.contains(onefriend.email)){
                        	namelist.remove(emaillist.indexOf(onefriend.email));
                        	idlist.remove(emaillist.indexOf(onefriend.email));
                        	emaillist.remove(onefriend.email);
                        	if (listchecks_notvilynx.contains(onefriend.email)) listchecks_notvilynx.remove(onefriend.email);
                        }
                    }
                }
	        	
        		// Runs whatever the response code was: emails of cached users with a pending
        		// request that are still invite candidates are marked checked.
        		for (String myuser:Globals.user_friendrequests){
        			if(Globals.home_userCache != null && Globals.home_userCache.containsKey(myuser) && emaillist != null ){
            			if(Globals.home_userCache.get(myuser).email != null && emaillist.contains(Globals.home_userCache.get(myuser).email)){
            				listchecks_notvilynx.add(Globals.home_userCache.get(myuser).email);
            			}
            		}
        		}

	            // Invite rows fill what the found users leave of six. For example, with 3 entries
	            // in listhashes_gardatix and 4 emails left, end = 6 - 3 = 3, so the first 3 emails
	            // and names are shown.
	            int maxresults=6;
	            if (needtosearch)
	            {
		            int vsize=listhashes_gardatix.size();
		            int end = maxresults-vsize;
	            	int end2 = maxresults - vsize;
		            if (end>emaillist.size())
		            	end=emaillist.size();
	            	if (end2>namelist.size())
	            		end2=namelist.size();
	            	if(emaillist!=null && emaillist.size()>0)
	            		listhashes_notvilynx.addAll(emaillist.subList(0, end));
		            if (namelist!=null && namelist.size()>0)
		            	listvalues_notvilynx.addAll(namelist.subList(0, end2));
	            }
	            else
	            {
	            	// Without a search, every remaining contact is offered for invite.
	            	listhashes_notvilynx.addAll(emaillist);
		            listvalues_notvilynx.addAll(namelist);
	            }
	            
	            // listmarks_gardatix collects both user hashes and contact emails. It is the same
	            // list object passed to both adapters.
	            listmarks_gardatix.addAll(emaillist);
	            // All ids are added, including those of emails cut off by subList above.
	            listids.addAll(idlist);
    		}
            return null;
         }

	    @Override
            protected void onPostExecute(Void params) {
	    	    // Each section is shown only if its hash list has entries, and both adapters are
	    	    // then told to refresh.
	    	    if (Dialog!=null) Dialog.dismiss();
		        //update the listview and notify adapter
            	if (listhashes_gardatix!=null && !listhashes_gardatix.isEmpty()){
            		addfriendstitle.setVisibility(View.VISIBLE);
            		gardatix.setVisibility(View.VISIBLE);
            	}
            	else{
            		addfriendstitle.setVisibility(View.GONE);
            		gardatix.setVisibility(View.GONE);
            	}
            	if (listhashes_notvilynx!=null && !listhashes_notvilynx.isEmpty()){
			      	invitefriendstitle.setVisibility(View.VISIBLE);
			      	notvilynx.setVisibility(View.VISIBLE);
            	}
            	else{
            		invitefriendstitle.setVisibility(View.GONE);
        			notvilynx.setVisibility(View.GONE);
            	}
            	adaptervilynx.notifyDataSetChanged();
	    		adapternotvilynx.notifyDataSetChanged();
            	}
        }

    /**
     * In the background it searches the server for the typed text. Back on the UI thread it fills
     * the found-user lists, then either chains into get_contacts_list for a name search or shows
     * the found section or the invite-by-email row for an email search.
     */
    public  class get_server_list extends AsyncTask<String, String, HTTPCalls.HTTPResponse>
    {
    	private ProgressDialog Dialog = new ProgressDialog(SearchFriends.this);
    	String search;

    	protected void onPreExecute() {
	        Dialog.setMessage(getString(R.string.searchfriends_waiting_server));
		    Dialog.setCancelable(false);
		    Dialog.show();
	    }
                 

	    @Override
	    public  HTTPCalls.HTTPResponse doInBackground(final String... args) {
	      	  // search is kept in a field so that onPostExecute can choose the matching parser.
	      	  search = args[0];
	      	  HTTPCalls.HTTPResponse myresp;

	      	  // Email-shaped text is searched with the key "email" and anything else with an empty
	      	  // key; each search retries once after a re-login on 449.
	      	  if (isEmailValid(search))
	      	  {
	          	myresp = HTTPCalls.search_vilynxusers(search, "email");
	          	if( myresp.responsecode == 449)
	      		{
	                     HTTPCalls.request_login(Globals.user_username, Globals.user_password, Dialog);
	                     myresp = HTTPCalls.search_vilynxusers(search, "email");
	      		}
	      	  }
	      	  else 	              
	          {
	          	myresp = HTTPCalls.search_vilynxusers(search, "");
	          	if( myresp.responsecode == 449)
	      		{
	                     HTTPCalls.request_login(Globals.user_username, Globals.user_password, Dialog);
	                     myresp = HTTPCalls.search_vilynxusers(search, "");
	      		}
	          }
	      	  return myresp;
	    }

	    @Override
        protected void onPostExecute(HTTPCalls.HTTPResponse result) 
        {
	    	if (Dialog!=null) Dialog.dismiss();
	    	int results=0;
	        // A non-200 response adds nothing, but the chaining step below still runs.
	        if( result.responsecode == 200 )
	        { 
	        	List<user> userlist;
	        	if (isEmailValid(search))
	        		userlist = ReadResponse.read_searchkeyresponse(result.response, "email",  false);
	        	else
	        		userlist = ReadResponse.read_searchfriendsresponse(result.response, "fullname");
	        	if (userlist!=null && !userlist.isEmpty())
	        	{
		        	for (user onefriend:userlist) 
		        	{	
		        		// Only the first three entries are counted. The user's own entry is
		        		// counted but not added, so results can be 1 while the list stays empty.
		        		if (results<3)
		        		{
		        			results=results+1;
			        		if (!Globals.user_hash.equals(onefriend.hash))
			        		{
			        			Log.d("search", "Adding this on listvalues"+ onefriend.get_name());
			        			listvalues_gardatix.add(onefriend.get_name());
			        			listhashes_gardatix.add(onefriend.hash);
			        			if (!Globals.home_userCache.containsKey(onefriend.hash))
			        				Globals.home_userCache.put(onefriend.hash, onefriend);
			        			//if friend is already in this list, mark it as ticked
			        			if (Globals.user_friends.contains(onefriend.hash) || Globals.user_friendrequests.contains(onefriend.hash))
			        				listchecks_gardatix.add(onefriend.hash);
			        		}
		        		}
		 		    }
	        	}
	        }
	        // A name search leaves visibility and adapter refresh to get_contacts_list, whose
	        // onPostExecute handles both lists.
	        if (!isEmailValid(search))
	        {
	        	get_contacts_list task2 = new get_contacts_list(true);
	        	task2.execute();
	        }
	        else
	        {
		    	// An email search with no counted results hides both sections and offers to invite
		    	// the typed address.
		    	if (results ==0)
				{
					invitefriendstitle.setVisibility(View.GONE);
			      	addfriendstitle.setVisibility(View.GONE);
			      	gardatix.setVisibility(View.GONE);
			      	notvilynx.setVisibility(View.GONE);
					inviteemailtitle.setVisibility(View.VISIBLE);
					inviteemaillayout.setVisibility(View.VISIBLE);
					inviteemailnew.setText(search);
				}
				else
				{
					gardatix.setVisibility(View.VISIBLE);
					addfriendstitle.setVisibility(View.VISIBLE);
					adaptervilynx.notifyDataSetChanged();
				}
	        }
        }
    }

    /**
     * Sends a friend request for one user hash and name, retrying once after a re-login on 449. On
     * success it records the hash in user_friendrequests and listchecks_gardatix so the row shows
     * as checked.
     */
    public class sendfriendrequest_async extends AsyncTask<Void, Void, Void>
    {
    	HTTPCalls.HTTPResponse myresp;
    	int position;
    	List <String> listhashes, listvalues;
    	String mhash, mvalue;
      
    	  sendfriendrequest_async(String hash, String value) {
    	      mhash=hash;
    	      mvalue=value;
    	  }

    	  protected Void doInBackground(Void... params) {
    		  
	  		// myresp is stored in a field because onPostExecute reads it after the background
	  		// call.
	  		myresp = HTTPCalls.send_friendrequest(mhash, mvalue);
	  		if (myresp.responsecode==449)
	  		{
	  			// null is passed where the other tasks pass their progress dialog.
	  			HTTPCalls.request_login(Globals.user_username, Globals.user_password, null);
	  			myresp = HTTPCalls.send_friendrequest(mhash, mvalue);
	  		}
	  		return null;
    	  }

    	  protected void onPostExecute(Void param) {
    		  if (myresp.responsecode==200)
    		  {
    			  Globals.mMixpanel.track("Add Gardatix Friend", null);
    			  // The name comes from Globals.home_userCache, so mhash must be cached; the
    			  // search tasks cache each user they list.
    			  Toast.makeText(SearchFriends.this, getString(R.string.sendrequest_ok1) + Globals.home_userCache.get(mhash).get_name() + getString(R.string.sendrequest_ok2), Toast.LENGTH_LONG).show(); 
      		 	  Globals.user_friendrequests.add(mhash);
      		 	  listchecks_gardatix.add(mhash);
    			  adaptervilynx.notifyDataSetChanged();
    		  }
    		  else {
    			  // On failure, the raw response body is shown as the toast text.
    			  Toast.makeText(SearchFriends.this, myresp.response, Toast.LENGTH_LONG).show(); 
    		  }
    	  }
    }

    /**
     * Invites a contact by email: mhash is the email and mvalue is the display name. A successful
     * invite marks the email as checked in listchecks_notvilynx.
     */
    public class sendinviterequest_async extends AsyncTask<Void, Void, Void>
    {
    	HTTPCalls.HTTPResponse myresp;
    	String mhash, mvalue;
      
    	  sendinviterequest_async(String hash, String value) {
    	      mhash=hash;
    	      mvalue=value;
    	  }

    	  protected Void doInBackground(Void... params) {
    		String mvalue2 = mvalue;
    		//don't send the value when it is just the e-mail itself
    		if (mhash.equals(mvalue)) mvalue2=""; 
	  		myresp = HTTPCalls.invite_contact(mhash, mvalue2);
	  		if (myresp.responsecode==449)
	  		{
	  			HTTPCalls.request_login(Globals.user_username, Globals.user_password, null);
	  			myresp = HTTPCalls.invite_contact(mhash, mvalue2);
	  		}
	  		return null;
    	  }

    	  protected void onPostExecute(Void param) {
    		  AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(SearchFriends.this);
    		  if (myresp.responsecode==200)
    		  {
    			  Globals.mMixpanel.track("Invite a Friend", null);
    			  myAlertDialog.setTitle(getString(R.string.invite_ok));
	      			myAlertDialog.setMessage(getString(R.string.invite_ok)+ mvalue);
	      			// Marking the email checked makes later taps on that row skip the dialog.
	      			listchecks_notvilynx.add(mhash);
	      			adapternotvilynx.notifyDataSetChanged();
    		  }
    		  else if (myresp.responsecode==409){ //the user is already a friend or there is a previous friend request
    			  myAlertDialog.setTitle(getString(R.string.invitebyemail_failed_dialogtitle));
	      			myAlertDialog.setMessage(getString(R.string.invite_already1) + " " + mvalue+" " +getString(R.string.invite_already2));
    		  }
    		  else if (myresp.responsecode==-2)
    		  {
    			  myAlertDialog.setTitle(getString(R.string.invitebyemail_failed_dialogtitle));
	      			myAlertDialog.setMessage(getString(R.string.invitebyemail_failed_dialogmessage) + " " + mvalue);
    		  }
    		  else if (myresp.responsecode==400) //mail address does not exist or invalid
    		  {
    			  myAlertDialog.setTitle(getString(R.string.invitebyemail_failed_dialogtitle));
	      			myAlertDialog.setMessage(getString(R.string.invite_ko) + " " + mvalue + " "+ getString(R.string.invitecontacts_iscorrect));
    		  }
    		  else
    		  {
    			  myAlertDialog.setTitle(getString(R.string.invitebyemail_failed_dialogtitle));
	      			myAlertDialog.setMessage(getString(R.string.invitebyemail_failed_dialogmessage) + "\n" + mvalue);
    		  }

    		myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int id) {
		            // User clicked OK button
		          }
		        });
    		// Any exception thrown while showing the dialog is caught and ignored.
    		try{
    			if (myAlertDialog!=null) myAlertDialog.show();
    		}catch (Exception e)
    		{
    			
    		}
    	  }
    }

	public static boolean isEmailValid(String email) {
	    boolean isValid = false;

	    String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
	    CharSequence inputStr = email;

	    Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
	    Matcher matcher = pattern.matcher(inputStr);
	    if (matcher.matches()) {
	        isValid = true;
	    }
	    return isValid;
	}

    @Override
    public void onBackPressed() {
        // The transition is set and then the activity finishes, without calling the superclass
        // handler.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    	finish();
    }

    @Override
    public void onPause(){
    	super.onPause();
    	Log.d("mylogs","SearchFriends. onPause MainActivity.save_prefs");
    	// Preferences are saved on every pause, including when the screen finishes.
    	MainActivity.save_prefs(this);
    }	

    /**
     * Lists every contact email with no name filter and no row cap. The find-contacts button stays
     * hidden until onClickDoSearch shows it again.
     */
    public void onClickFindContacts(View button) {
    	listhashes_gardatix.clear();
    	listvalues_gardatix.clear();
    	listchecks_gardatix.clear();
    	listhashes_notvilynx.clear();
    	listvalues_notvilynx.clear();
    	listchecks_notvilynx.clear();
    	inviteemaillayout.setVisibility(View.GONE);
      	inviteemailtitle.setVisibility(View.GONE);
      	addfriendstitle.setVisibility(View.GONE);
      	invitefriendstitle.setVisibility(View.GONE);
      	gardatix.setVisibility(View.GONE);
      	notvilynx.setVisibility(View.GONE);
      	listids.clear();
      	findfriends.setVisibility(View.GONE);
	 	get_contacts_list task = new get_contacts_list(false); 
		task.execute();
    }

    /**
     * Holds three image views, a text view and a position; it has no behavior of its own.
     */
    static class UserHolder 
    {
        public ImageView image, check, mark;
        public TextView text;
    	public int position;
    }

}
