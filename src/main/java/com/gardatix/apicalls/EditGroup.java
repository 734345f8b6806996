/*
 * Creates, edits and deletes a contact group stored in Globals.user_groups under its group id.
 * Each group has a saved contacts list and a working tempcontacts list. The static groupid drives
 * every branch: null or "" means not yet created, "newgroup" is a placeholder entry added before
 * friends are picked, and any other value is a server id. Picking friends opens another activity
 * with request code 100, and its result rebuilds hashes and the list adapter from tempcontacts.
 * Save and delete run as AsyncTasks calling HTTPCalls.edit_group, with one login-and-retry on code
 * 449 and map updates on 200. Cancel restores tempcontacts from contacts or drops the placeholder.
 */
package com.gardatix.apicalls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditGroup extends BaseActivity {

	EditText name;
	ListView mycontactslist;
	/**
	 * Ids of the group members currently shown; savegroup sends these as a comma-joined string.
	 */
	ArrayList<String> hashes;
	static ActionBar actionbar;
	Context mycon;
	/**
	 * Static, so it is shared by the tasks, dialogs and result handler of this screen. onCreate
	 * resets it from the intent each time.
	 */
	static String groupid;
	/**
	 * Stays null until some contacts are loaded; onActivityResult checks it to decide whether
	 * GetUserInfo still has to be started.
	 */
	MyUserAdapter adapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.editgroup_layout);

		// CHANGE TYPEFACE
		ViewGroup vg = (ViewGroup) findViewById(R.id.parent);
		Globals.setFontForAllTextViewsInHierarchy(vg);

		name = (EditText) findViewById(R.id.editgroup_name);
		mycontactslist = (ListView) findViewById(R.id.editgroup_mycontactslist);

		// GET GROUPID FROM INTENT (NULL if new group)
		groupid = getIntent().getStringExtra("groupid");

		mycon = this;

		// make sure hashes is never null
		hashes = new ArrayList<String>();

		// LOAD EXISTING GROUP
		if( (groupid != null) && (Globals.user_groups.containsKey(groupid) ) ) {
			// Only a group already in the map is loaded; a missing or null id leaves the form
			// empty and the list without an adapter.
			name.setText(Globals.user_groups.get(groupid).name);
			if(Globals.user_groups.get(groupid).tempcontacts == null) {
				// tempcontacts is made non-null first because addAll on a null list would throw.
				Globals.user_groups.get(groupid).tempcontacts = new ArrayList<String>();
			}
			hashes.addAll(Globals.user_groups.get(groupid).tempcontacts);
			adapter = new MyUserAdapter(EditGroup.this, hashes, null, null, true);
			// The adapter and GetUserInfo get the same hashes list, so both work on the member ids
			// just copied.
			new GetUserInfo(adapter, hashes).execute();
			mycontactslist.setAdapter(adapter);
		}

		// ENABLE BACK BUTTON
		actionbar = getSupportActionBar();
		if(actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
	}

	// ----------------- MENU ------------------ //

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.layout.editgroup_menu, menu);
		return true;
	}

	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
	      boolean result = true;
	      int id = item.getItemId();
	
	      if (id == R.id.editgroup_menu_delete) {
	          onClickDeleteGroup(null);
	      }
	      else if (id == R.id.editgroup_menu_save) {
	    	  onClickSaveGroup(null);
	      }
	      else if (id == android.R.id.home) {
	          // The home button closes the screen without the unsaved-change check that
	          // onBackPressed does.
	          finish();
	          overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
	  	  } else {
	          result = super.onOptionsItemSelected(item);
	      }
	
	      return result;
 	}

	// ----------------- SAVE GROUP ------------------ //

	public void onClickSaveGroup(View button) {

		if(groupid == null) {
			// A null id becomes "" so the save task's null guard passes and the request is sent as
			// a new group.
			groupid = "";
		}

		// SANITY CHECKS (no name)
		if( (name.getText().toString() == null) || (name.getText().toString().equals("")) ) {
			// A blank name stops the save before any request is sent.
			Toast.makeText(EditGroup.this, getString(R.string.editgroup_needname), Toast.LENGTH_LONG).show();
		}
		else {
			// SAVE TO SERVER
			savegroup mytask = new savegroup();
			mytask.execute();
		}
	}

	public class savegroup extends AsyncTask<Void, Void, Void> {
		HTTPCalls.HTTPResponse myresp;
		/**
		 * The dialog is built from mycon when the task is constructed, so the task is created on
		 * the UI thread.
		 */
		ProgressDialog mydialog = new ProgressDialog(mycon);

		@Override
		protected void onPreExecute() {
			mydialog.setMessage(getString(R.string.editgroup_savinggroup));
			mydialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// deleted=false asks edit_group to create or update rather than remove.
			Boolean deleted = false;
			String mystring = "";
			if(hashes != null) {
				// The list's toString is stripped to a plain comma list, e.g. [a, b] becomes "a,b"
				// and an empty list becomes "".
				mystring = hashes.toString().replace("[", "").replace("]", "").replace(" ", "");
			}
			if(groupid != null) {
				try {
					String myname = URLEncoder.encode(name.getText().toString(),"utf-8");
					Log.d("mylogs", "Saving group with id" + groupid);
					// The placeholder id is sent as "", the same as a group that was never saved.
					if(groupid.equals("newgroup")) {
						groupid = "";
					}
					myresp = HTTPCalls.edit_group(myname, groupid, mystring, deleted);
					// session expired: log in again and retry
					if(myresp.responsecode == 449) {
						// After re-login the request is sent once more and that second response is
						// kept whatever its code.
						HTTPCalls.request_login(Globals.user_username, Globals.user_password, mydialog);
						myresp = HTTPCalls.edit_group(myname, groupid, mystring, deleted);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			if(mydialog != null) {
				mydialog.dismiss();
			}
			if(myresp.responsecode == 200) {
				Log.d("mylogs", "Saving group " + groupid);
				Toast.makeText(mycon, "Group Saved", Toast.LENGTH_SHORT).show();
				// URLEncoder writes spaces as "+", which is swapped for %20 so URI.getPath decodes
				// them back, e.g. "My Group" to "My+Group" to "My%20Group" to "My Group".
				String myname = URLEncoder.encode(name.getText().toString()).replace("+", "%20");

				// IF EDITING EXISTING GROUP
				if( (groupid != null) && (!groupid.equals("newgroup")) && (!groupid.equals("")) ) {
					// This branch only runs for a real server id, and only updates a group the map
					// already holds.
					if(Globals.user_groups.containsKey(groupid)) {
						try {
							Globals.user_groups.get(groupid).name = new URI(myname).getPath();
				    	    Log.d("filePath",""+Globals.user_groups.get(groupid).name);
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
	            		// Saved contacts are replaced by a fresh copy of tempcontacts, so later
	            		// cancel and back checks compare against what was just saved.
	            		Globals.user_groups.get(groupid).contacts = new ArrayList<String>();
	            		if(Globals.user_groups.get(groupid).tempcontacts == null) {
	            			Globals.user_groups.get(groupid).tempcontacts = new ArrayList<String>();
	            		}
	            		Globals.user_groups.get(groupid).contacts.addAll(Globals.user_groups.get(groupid).tempcontacts);
					}
				}
				// CREATING NEW GROUP
				else {
					try {
						JSONObject json =  new JSONObject(myresp.response);
						// A new group's server id is read from the "id" field of the response JSON
						// and becomes the current groupid.
						String id = json.getString("id");
						groupid = id;
						// Separate copies keep the saved and working lists independent of hashes
						// and of each other.
						List<String> temphashes = new ArrayList<String>();
						temphashes.addAll(hashes);
						List<String> tempcontacts = new ArrayList<String>();
						tempcontacts.addAll(hashes);
						try {
							Globals.user_groups.put(id, new group(id, new URI(myname).getPath(), temphashes, tempcontacts));
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
						if(Globals.user_groups.containsKey("newgroup")) {
							// Once the real id is stored, the placeholder entry is no longer
							// needed.
							Globals.user_groups.remove("newgroup");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else {
				// The failure toast shows the response code after the message.
				Toast.makeText(mycon, "Sorry,  there was a problem saving this group" + myresp.responsecode, Toast.LENGTH_SHORT).show();
			}
		}

	}

	// ----------------- CLICKS ------------------ //

	public void onClickCancel(View button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mycon);
		builder.setMessage(R.string.editgroup_dialogcancelmessage);
		builder.setTitle(R.string.editgroup_dialogcanceltitle);
		builder.setPositiveButton(R.string.editgroup_dialogcancelyes, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Cancelling an unsaved new group drops its placeholder, so the restore step below
				// then finds no entry.
				if( (groupid != null) && (groupid.equals("newgroup")) ) {
					if(Globals.user_groups.containsKey("newgroup")) {
						Globals.user_groups.remove("newgroup");
					}
				}
				if( (groupid != null) && (Globals.user_groups.containsKey(groupid) ) ) {
            		// Unsaved picks are discarded by resetting the working list to the saved
            		// contacts.
            		Globals.user_groups.get(groupid).tempcontacts.clear();
            		Globals.user_groups.get(groupid).tempcontacts.addAll(Globals.user_groups.get(groupid).contacts);
				}
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
				finish();
			}
		});
		builder.setNegativeButton(R.string.editgroup_dialogcancelno, new AlertDialog.OnClickListener() {
			// The no button only closes the dialog.
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void onClickDeleteGroup(View button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mycon);
		builder.setMessage(R.string.editgroup_dialogdeletemessage);
		builder.setTitle(R.string.editgroup_dialogdeletetitle);
		builder.setPositiveButton(R.string.dialog_yes, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Unsaved ids have nothing on the server to delete, so the screen just closes.
				if( (groupid == null) || (groupid.equals("newgroup")) || (groupid.equals("")) ) {
					overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
					finish();
				} else {
					deletegroup mytask = new deletegroup();
					mytask.execute();
				}
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public class deletegroup extends AsyncTask<Void, Void, Void> {
		HTTPCalls.HTTPResponse myresp;
		ProgressDialog mydialog = new ProgressDialog(mycon);

		@Override
		protected void onPreExecute() {
			mydialog.setMessage(getString(R.string.editgroup_deletinggroup));
			mydialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Deletion reuses edit_group with an empty name and empty contacts and deleted=true.
			myresp = HTTPCalls.edit_group("", groupid, "", true);
			// session expired: log in again and retry
			if(myresp.responsecode == 449) {
				HTTPCalls.request_login(Globals.user_username, Globals.user_password, mydialog);
				myresp = HTTPCalls.edit_group("", groupid, "", true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			if(mydialog != null) {
				mydialog.dismiss();
			}
			if(myresp.responsecode == 200) {
				Toast.makeText(mycon, "Group Deleted", Toast.LENGTH_SHORT).show();
				// On success the local entry is removed and the user is sent to ManageGroups.
				Globals.user_groups.remove(groupid);
				Intent i = new Intent(EditGroup.this, com.gardatix.apicalls.ManageGroups.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
				finish();
			}
			else {
				Toast.makeText(mycon, "Sorry,  there was a problem deleting this group", Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public void onBackPressed() {
		Log.d("mylogs", "Back pressed");
		// Unsaved or unknown groups always go through the cancel dialog.
		if ( (groupid == null) || (groupid.equals("newgroup"))  || (!Globals.user_groups.containsKey(groupid)) ) {
			Log.d("mylogs", "Groupid is null" + groupid);
			onClickCancel(null);
		}
		else {
			Log.d("mylogs", "Group id is" + groupid);
			List<String> tempcontacts = Globals.user_groups.get(groupid).tempcontacts;
			List<String> contacts = Globals.user_groups.get(groupid).contacts;
			// Null lists count as empty so the comparison below cannot throw.
			if(tempcontacts == null) {
				tempcontacts = new ArrayList<String>();
			}
			if(contacts == null) {
				contacts = new ArrayList<String>();
			}
    		Log.d("mylogs", "Back tempcontacts" + tempcontacts);
    		Log.d("mylogs", "Back contacts" + contacts);
			// List.equals compares order as well, so the same members in another order count as a
			// change, and so does a different name.
			if( (tempcontacts.equals(contacts)) && ( (name.getText().toString().equals(Globals.user_groups.get(groupid).name) ) ) ) {
				// With nothing changed, the user returns to ManageGroups without a prompt.
				Intent i = new Intent(EditGroup.this, com.gardatix.apicalls.ManageGroups.class);
				startActivity(i);
				overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
				finish();
			}
			else {
				onClickCancel(null);
			}
		}
	}

	public void onClickAddFriends(View button) {
		Intent i = new Intent(EditGroup.this, com.gardatix.apicalls.AddFriends.class);
		if( (groupid == null) || (groupid.equals("")) ) {
			// A placeholder group is added before picking friends, so the id passed on is present
			// in the map.
			groupid = "newgroup";
			Globals.user_groups.put(groupid, new group(groupid, name.getText().toString(), new ArrayList<String>(), new ArrayList<String>()));
		}
		i.putExtra("groupid", groupid);
		// Request code 100 is what onActivityResult checks for.
		startActivityForResult(i, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			if(resultCode == RESULT_OK) {
				Log.d("mylogs", "TEMPCONTACTS: " + Globals.user_groups.get(groupid).tempcontacts);
				Log.d("mylogs", "CONTACTS: " + Globals.user_groups.get(groupid).contacts);
				Log.d("mylogs", "RESULT OK!!!!!!!!!!!");
				// GetUserInfo starts only the first time an adapter is made; later results only
				// rebuild the adapter.
				if(adapter == null) {
					hashes = new ArrayList<String>();
					hashes.addAll(Globals.user_groups.get(groupid).tempcontacts);
					adapter = new MyUserAdapter(EditGroup.this, hashes, null, null, true);
					new GetUserInfo(adapter, hashes).execute();
					mycontactslist.setAdapter(adapter);
				}
				else {
					// hashes is rebuilt from tempcontacts, so the next save sends the picked
					// members.
					hashes = new ArrayList<String>();
					hashes.addAll(Globals.user_groups.get(groupid).tempcontacts);
					adapter = new MyUserAdapter(EditGroup.this, hashes, null, null, true);
					mycontactslist.setAdapter(adapter);
				}
			}
		}
		// A cancelled result is only logged, whatever the request code.
		if (resultCode == RESULT_CANCELED) {
			Log.d("mylogs", "RESULT CANCELED!!!!!!!!!!!");
		}
	}
}
