/*
 * Lets the user pick e-mail addresses from the device contacts and share the video passed in the
 * launching intent with each of them. onCreate calls get_contactlist, which fills the global
 * address list and name map, then binds that list to the view. Taps toggle an address in
 * selectedfriends and its check icon. The share action starts share_with_contacts, which sends one
 * server call per selected address in the background. Each result comes back as a progress update;
 * addresses that succeed are dropped from the selection and the list is refreshed.
 */
package com.gardatix.apicalls;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class ShareContacts extends BaseActivity {

	/**
	 * E-mail addresses currently ticked. Rows are matched to it by address, not by position.
	 */
	final List<String> selectedfriends = new ArrayList<String>();
	/**
	 * Static so that onProgressUpdate can refresh the list. It always holds the adapter of the
	 * most recently created screen.
	 */
	static MySimpleArrayContactAdapter adapter;
	viwindow myvideo;
	static ActionBar actionbar;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.shareemailcontacts_layout);
		ViewGroup vg = (ViewGroup) findViewById(R.id.parent);
		Globals.setFontForAllTextViewsInHierarchy(vg);
		Intent i = getIntent();
		// Supplies the video hash and the optional share message used by the background task.
		myvideo = Player.get_data(i);

		// populate emailcontacts list
		get_contactlist();

		// set listadapter
		if (Globals.user_contactemails.isEmpty() == false) {
			ListView listView = (ListView) findViewById(R.id.shareemailcontacts_mylist);
			List<String> mynames = new ArrayList<String>();
			for (String mycon : Globals.user_contactemails) {
				mynames.add(Globals.user_contactnames.get(mycon));
			}
			adapter = new MySimpleArrayContactAdapter(ShareContacts.this,
					Globals.user_contactemails, selectedfriends);
			listView.setAdapter(adapter);
			listView.setFastScrollEnabled(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,
						final View view, int position, long id) {

					ViewGroup mygrouprow = (ViewGroup) view;
					// Relies on the check icon being the third child of the row layout.
					ImageView mycheck = (ImageView) mygrouprow.getChildAt(2);
					// if not there, we should push it
					boolean click_on_shared_context = false;
					// The adapter is built on Globals.user_contactemails itself, so position
					// indexes the same address the row shows.
					if (selectedfriends.contains(Globals.user_contactemails
							.get(position)) == false) {

						mycheck.setImageResource(R.drawable.check_icon);
						selectedfriends.add(Globals.user_contactemails
								.get(position));
					} else { // if there, we should pull it
						// Resource id 0 clears the image, removing the tick.
						mycheck.setImageResource(0);// remove check
						selectedfriends.remove(Globals.user_contactemails
								.get(position));
						if (selectedfriends.isEmpty()) {
							click_on_shared_context = true;
						}
					}
				}
			});
		}

		// Actionbar
		actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
		}

	}// oncreate

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.fade_out);
		} else if (itemId == R.id.menu_share) {
			onClickDoShareEmailContacts(null);
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// create menu
		getSupportMenuInflater().inflate(R.layout.share_menu_item, menu);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.fade_out);
	}

	public void onClickGoBack(View button) {
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.fade_out);
	}

	public void get_contactlist() {

		// The trailing numbers are the projection positions, but the loop below looks columns up
		// by name anyway.
		final String[] PROJECTION = { ContactsContract.CommonDataKinds.Email.DATA, // 0
				ContactsContract.CommonDataKinds.Email.DISPLAY_NAME // 1
		};
		ContentResolver cr = this.getContentResolver();
		// Rows come back sorted by display name, so the list is alphabetical by contact. A contact
		// with two addresses gives two rows.
		Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				PROJECTION, null, null, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);

		// query may return null, for example when the provider is unavailable; the global lists
		// are then left as they were.
		if (cursor != null) {
			try {
				String email, name;
				final int displaynameindex = cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
				final int emailIndex = cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				while (cursor.moveToNext()) {
					name = cursor.getString(displaynameindex);
					email = cursor.getString(emailIndex);

					// A contact with no display name is shown and sent under its address instead.
					if (name == null || name.equals("")) {
						name = email;
					}
					// skip addresses already in the list
					if (Globals.user_contactemails.contains(email) == false) {
						Globals.user_contactemails.add(email);
						Globals.user_contactnames.put(email, name);
					}
				}
			} finally {
				// Runs even if reading a row throws, so the cursor is always released.
				cursor.close();
			}
		}
	}

	public void onClickDoShareEmailContacts(View button) {
		// With nothing ticked, the share action does nothing.
		if (selectedfriends.isEmpty() == false) {
			share_with_contacts call = new share_with_contacts();
			// The empty array is only there to satisfy the generic varargs; the task reads
			// selectedfriends directly.
			call.execute(new List[] {});
		}// endif

	}

	private class share_with_contacts extends AsyncTask<List<String>, Object, Void> {
		private ProgressDialog Dialog = new ProgressDialog(ShareContacts.this);

		protected void onPreExecute() {

			Dialog.setMessage(getString(R.string.sharevideo_contacts_waiting));
			// Not cancelable, so the user cannot leave while the per-address calls are still
			// running.
			Dialog.setCancelable(false);
			Dialog.show();

		}

		protected Void doInBackground(List<String>... urls) {
			if (selectedfriends.isEmpty() == false) {
				int size = selectedfriends.size();
				// Walks backwards so that addresses removed on success do not shift the indices
				// still to be read. With three entries it reads 2, 1, 0, and dropping entry 2
				// leaves 0 and 1 in place.
				for (int i = size - 1; i >= 0; --i) {

					String mycon = selectedfriends.get(i);
					String myname = Globals.user_contactnames.get(mycon);

					String message = "";
					if (myvideo.message_share != null
							&& myvideo.message_share.equals("") == false) {
						message = myvideo.message_share;
					}
					
					HTTPCalls.HTTPResponse myresp = HTTPCalls.share_video_contacts(myvideo.read_hash(), 
							mycon, myname, message);

					// Test if SessionID is logged in
					if (myresp.responsecode == 449) {// log in session ID as
														// been disconnected.
														// Reconnect once
						HTTPCalls.request_login(
								Globals.user_username, Globals.user_password, Dialog);

						// reconnect once done
						myresp = HTTPCalls.share_video_contacts(myvideo.read_hash(), mycon,
								myname, message);
					}

					// once done with it, send a publish_progress notice
					publishProgress(myresp.responsecode, mycon, myname);

				}
			} else {
				publishProgress(0, "", "something");
			}
			return null;

		}

		protected void onProgressUpdate(Object... progress) {

			// Unpacks the three values in the order publishProgress sent them.
			final int result = (Integer) progress[0];
			final String mycon = (String) progress[1];
			final String name = (String) progress[2];

			if (result == 200) {
				// touch dialog by adding a message saying ok
				Dialog.setMessage(getString(R.string.sharevideo_contacts_ok) + name);
				// Only successful addresses leave the selection, so failed ones stay ticked for
				// another try.
				selectedfriends.remove(mycon);
				Globals.mMixpanel.track("Share by Email", null);
				adapter.notifyDataSetChanged();
			} else if (result == -2) {
				// -2 shows the connection error text without a contact name.
				Dialog.setMessage(getString(R.string.connection_ko));
			} else {

				// touch dialog by adding a message saying it didn't work
				Dialog.setMessage(getString(R.string.sharevideo_contacts_ko) + name);
			}
		}

		protected void onPostExecute(Void unused) {

			// close dialog
			if (Dialog != null) {
				// Closes the dialog after the last address has been reported.
				Dialog.dismiss();
			}
		}
	}
}
