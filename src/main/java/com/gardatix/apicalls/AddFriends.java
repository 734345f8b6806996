/*
 * Activity where the user ticks or unticks friends for one group, named by the "groupid" intent
 * extra. Each tap edits two lists together: the local checks list that the adapter draws ticks
 * from, and the group's tempcontacts list in Globals.user_groups, which holds the pending
 * selection. The save menu item, the save button and Back all return RESULT_OK with an empty
 * intent, so the selection reaches other screens only through tempcontacts. Up closes the screen
 * without setting a result.
 */
package com.gardatix.apicalls;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class AddFriends extends BaseActivity {
	
	/**
	 * Declared but not read by any code in this class.
	 */
	ArrayList<String> initialchecks = new ArrayList<String>();
	EditText name;
	ListView mycontactslist;
	String groupid;
	TextView title;
	MyUserAdapter adapter;
	Context mycons;
	/**
	 * Hashes of the ticked friends; it is handed to the adapter, so adding or removing here
	 * changes which rows show a tick.
	 */
	ArrayList<String> checks = new ArrayList<String>();
	static ActionBar actionbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mycon=this;
	    setContentView(R.layout.addfriends_layout);
	    
	    // Set custom fonts
 		ViewGroup vg = (ViewGroup) findViewById(R.id.parent);
 		Globals.setFontForAllTextViewsInHierarchy(vg);

 		
 		mycontactslist = (ListView) findViewById(R.id.addfriends_contactlist);
 		

		groupid = getIntent().getStringExtra("groupid");
		// The adapter is set only when groupid names a known group; otherwise the list stays
		// empty. checks starts as a copy of tempcontacts, so pending picks show as checked; a null
		// tempcontacts is created empty, as EditGroup does, so that taps can add to it.
		if (groupid!=null && Globals.user_groups.containsKey(groupid)){
       	 checks=new ArrayList<String>();
       	 if(Globals.user_groups.get(groupid).tempcontacts!=null)
       		checks.addAll(Globals.user_groups.get(groupid).tempcontacts);
       	 else
       		Globals.user_groups.get(groupid).tempcontacts = new ArrayList<String>();
       	 adapter= new MyUserAdapter(AddFriends.this,
					Globals.user_friends, null, checks, true);
           // GetUserInfo is started with the same adapter and friend list the ListView uses.
           new GetUserInfo(adapter, Globals.user_friends).execute();
          mycontactslist.setAdapter(adapter);
       }
		
		
		// Taps are only possible once the adapter is set, which happens only when groupid is a key
		// of user_groups, so the group lookups below rely on that.
		mycontactslist.setOnItemClickListener(new AdapterView.OnItemClickListener() { 

            @Override
            public void onItemClick(AdapterView<?> parent, View view, 	int position, long id) {
           	 
           	 if (Globals.user_groups.get(groupid).tempcontacts != null)
						Log.d("mylogs",
								"Selected friends are "
										+ Globals.user_groups.get(groupid).tempcontacts
												.toString());
					if (Globals.user_groups.get(groupid).contacts != null)
						Log.d("mylogs",
								"Current friends are "
										+ Globals.user_groups.get(groupid).contacts
												.toString());
					
           	 
				ImageView mycheck = (ImageView) view
						.findViewById(R.id.friends_rowlayout_check);
				// Row positions index Globals.user_friends, the same list the adapter was built
				// on, so position and hash line up.
				String myhash = Globals.user_friends.get(position);

				// Toggle: an unticked friend is added to checks and tempcontacts and shown with
				// the check icon. A ticked one is removed from both and its icon is hidden.
				if (!checks.contains(myhash)) {

					checks.add(myhash);
					mycheck.setImageResource(R.drawable.check_icon);
					mycheck.setVisibility(View.VISIBLE);
					
					 // The contains test keeps tempcontacts free of duplicates, even when checks
					 // and tempcontacts have drifted apart.
					 if (groupid != null
								&& Globals.user_groups.containsKey(groupid)
								&& (Globals.user_groups.get(groupid).tempcontacts==null || !Globals.user_groups.get(groupid).tempcontacts
										.contains(myhash)))
							Globals.user_groups.get(groupid).tempcontacts.add(myhash);

				} else {
					// remove(Object) drops the first string equal to the hash, not an index.
					checks.remove(myhash);
					mycheck.setImageResource(0);// clean image
					mycheck.setVisibility(View.INVISIBLE);

					// Removes the hash only if tempcontacts holds it, so unticking a friend that
					// was never pending changes nothing.
					if (groupid != null
							&& Globals.user_groups.get(groupid).tempcontacts.contains(myhash))
						Globals.user_groups.get(groupid).tempcontacts
								.remove(myhash);
				}
				
				Log.d("mylogs",
						"Selected friends are "
								+ Globals.user_groups.get(groupid).tempcontacts);
				Log.d("mylogs",
						"Current friends are "
								+ Globals.user_groups.get(groupid).contacts);
           }
        });
		
		actionbar = getSupportActionBar();
		if (actionbar!=null)
			actionbar.setDisplayHomeAsUpEnabled(true);

	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu){
    	MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.layout.addfriends_menu, menu);
    	return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Starts as true so that the save and Home branches report the item as handled.
	    boolean flag=true;
		int itemId = item.getItemId();
		// The save item runs the same path as the on-screen add button.
		if (itemId == R.id.editgroup_menu_save) {
			onClickAddFriends(null);
		} else if (itemId == android.R.id.home) {
			// This is called when the Home (Up) button is pressed
			// in the action bar.
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
		} else {
			flag = super.onOptionsItemSelected(item);
		}
	    return(flag);
	}

	/**
	 * Like onClickGoBack, this only logs the two lists and returns RESULT_OK with an empty intent;
	 * the picks stay in the group's tempcontacts.
	 */
	public void onClickAddFriends(View V) {
			
		if (Globals.user_groups.containsKey(groupid)) {
			Log.d("mylogs", "Selected friends are " + Globals.user_groups.get(groupid).tempcontacts);
			Log.d("mylogs", "Current friends are " + Globals.user_groups.get(groupid).contacts);
		}
		
		Intent returnIntent = new Intent();
		setResult(RESULT_OK,returnIntent);     
		// The transition is set before finish() here, unlike the Up handler, which calls finish()
		// first.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
		finish();
	}

	public void onClickGoBack(View V) {
		
		if (Globals.user_groups.containsKey(groupid)) {
			Log.d("mylogs", "Selected friends are " + Globals.user_groups.get(groupid).tempcontacts);
			Log.d("mylogs", "Current friends are " + Globals.user_groups.get(groupid).contacts);
		}
		
		Intent returnIntent = new Intent();
		setResult(RESULT_OK,returnIntent);     
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
		finish();

	}
	
	/**
	 * Back is treated as saving: it returns the same RESULT_OK as the add button.
	 */
	@Override
	public void onBackPressed() {
		onClickGoBack(null);
	}
}
