/*
 * Shows the user's friends, pending invites and sent requests as the three groups of an expandable
 * list, and lets the user accept an invite or remove a friend. At start a background task looks up
 * any hashes that are missing from the shared user cache, then builds the header and child data
 * and sets the adapter. Each row is positional: group 0 indexes Globals.user_friends, group 1
 * Globals.user_friendinvites and group 2 Globals.user_friendrequests, so each child list must stay
 * index-aligned with its global list. Tapping a friend opens their videos. Accepting an invite or
 * removing a friend runs answer_friends, which updates both the child list and the global list
 * when the call succeeds.
 */
package com.gardatix.apicalls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewFriends extends BaseActivity {

	ExpandableListView mylist;
	public static final String NAME = "name";
	public static final String IMAGE = "image";
	final ArrayList<HashMap<String, String>> headerData = new ArrayList<HashMap<String, String>>();
	final ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList<ArrayList<HashMap<String, Object>>>();
	public LayoutInflater layoutInflater;
	/**
	 * Static, so it is shared by every instance. It holds the intent's "from" extra;
	 * "notification" makes group 1 expand and makes Back close the screen without opening
	 * ManageFriends.
	 */
	static String from;

	static ActionBar actionbar;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.viewfriends_layout);

		ViewGroup vg = (ViewGroup) findViewById(R.id.parent);
		Globals.setFontForAllTextViewsInHierarchy(vg);

		// Get the extras from the current intent
		Bundle extras = getIntent().getExtras();
		// When extras exist but have no "from" key, this stores null, which is why the later
		// readers check for null before calling equals.
		if (extras != null) {
			from = extras.getString("from");
		} else {
			from = "";
		}

		mylist = (ExpandableListView) findViewById(android.R.id.list);
		mylist.setOnChildClickListener(mychildlistener);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The list stays without an adapter until this task's onPostExecute builds the data, so no
		// rows exist before then.
		GetFriends mytask = new GetFriends();
		mytask.execute();

		actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
		}

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.fade_out);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onPause() {
		super.onPause();

	}

	public void onStart() {
		super.onStart();

	}

	public void onClickGoBack(View button) {

		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.fade_out);
	}

	/**
	 * From a notification, Back clears the flag and closes the screen; otherwise it opens
	 * ManageFriends and then finishes this screen.
	 */
	public void onBackPressed() {
		if (ViewFriends.from != null && ViewFriends.from.equals("notification")) {
			ViewFriends.from = "";
			finish();
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.fade_out);

		} else {
			Intent i = new Intent(ViewFriends.this, ManageFriends.class);
			startActivity(i);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.fade_out);
			finish();
		}
	}

	/**
	 * Row indexes are used directly as indexes into the global lists, which works only while each
	 * child list keeps the same order as its list.
	 */
	public ExpandableListView.OnChildClickListener mychildlistener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, final View v,
				final int groupPosition, final int childPosition, long id) {

			// The name comes from the row data, so it is the raw hash when the user was not in the
			// cache while the list was built.
			final String name = childData.get(groupPosition).get(childPosition)
					.get(NAME).toString();

			// Taps in group 2 fall through and do nothing.
			if (groupPosition == 0) {
				String hash = Globals.user_friends.get(childPosition);

				Intent i = new Intent(ViewFriends.this, FriendsVideos.class);
				i.putExtra("hash", hash);
				startActivity(i);

			} else if (groupPosition == 1) {

				//this is a friend invite. Allow to accept it
				final String hash = Globals.user_friendinvites
						.get(childPosition);

				final AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
						ViewFriends.this);
				myAlertDialog.setTitle(getString(R.string.friend_dialogtitle));
				myAlertDialog.setMessage(getString(R.string.friend_dialogmessage)+name);

				myAlertDialog.setPositiveButton(
						getString(R.string.dialog_accept),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {

								answer_friends mytask2 = new answer_friends();
								// AsyncTask takes only String varargs, so the positions are passed
								// as text and parsed back in doInBackground.
								mytask2.execute("accept", hash, name,
										String.valueOf(groupPosition),
										String.valueOf(childPosition));
							}
						});
				myAlertDialog.setNegativeButton(
						getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
				myAlertDialog.show();
			}

			return false;
		}

	};

	/**
	 * The unfriend icon sits inside a row, so its parent is the row view. The flat list position
	 * counts the group 0 header at 0, so subtracting 1 gives the child index within group 0. For
	 * example, the first friend is at flat position 1 and gives index 0. This mapping holds only
	 * while group 0 is the first group and is expanded.
	 */
	public void onClickUnfriend(View v) {

		int position = mylist.getPositionForView((View)v.getParent())-1;

		// Positions past the end of the friends list belong to later groups and are ignored.
		if (position < Globals.user_friends.size()) {
			if (Globals.user_friends.get(position) != null) {

				final String name = childData.get(0).get(position).get(NAME)
						.toString();
				final String hash = Globals.user_friends.get(position);

				final int pos = position;
				
				final AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
						ViewFriends.this);
				myAlertDialog.setTitle(getString(R.string.unfriend_dialogtitle));
				myAlertDialog.setMessage(getString(R.string.unfriend_dialogmessage)+name);

				myAlertDialog.setPositiveButton(
						getString(R.string.unfriend_unfriend),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
								
								answer_friends mytask = new answer_friends();
								// Group 0 is fixed here, so a successful reject removes the row
								// from the friends group and from Globals.user_friends.
								mytask.execute("reject", hash, name,
										String.valueOf(0),
										String.valueOf(pos));
								
							}
						});
				myAlertDialog.setNegativeButton(
						getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
				myAlertDialog.show();

			}
		}
	}

	/**
	 * Appends three groups in a fixed order, each made of a header map keyed by NAME and a child
	 * list. It does not clear what is already there, so a second call would duplicate the groups.
	 * The parameters shadow the fields and are passed the fields.
	 */
	public void populate_list(
			ArrayList<HashMap<String, String>> headerData,
			ArrayList<ArrayList<HashMap<String, Object>>> childData) {

		// Build the group and child data for the list
		HashMap<String, String> group;
		ArrayList<HashMap<String, Object>> temp;
		ArrayList<HashMap<String, Object>> child;

		group = new HashMap<String, String>();
		child = new ArrayList<HashMap<String, Object>>();
		group.put(NAME, getString(R.string.viewfriends_friendlist));
		headerData.add(group);

		temp = new ArrayList<HashMap<String, Object>>();
		childData.add(temp);

		// A cached user gets their display name plus a placeholder drawable. An uncached one gets
		// only the hash, so the row count still matches the global list.
		if (Globals.user_friends.isEmpty() == false) {

			for (String friend : Globals.user_friends) {
				// Users missing from the cache get a row under their hash, so that rows keep the
				// list's positions.
				if (Globals.home_userCache.containsKey(friend)) {
					user myuser = Globals.home_userCache.get(friend);
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put(NAME, myuser.get_name());
					Drawable dr = getResources().getDrawable(
							R.drawable.profile_picture);
					item.put(IMAGE, dr);
					temp.add(item);
				} else {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put(NAME, friend);
					temp.add(item);
				}

			}
		}

		group = new HashMap<String, String>();
		group.put(NAME, getString(R.string.viewfriends_requestlist));
		headerData.add(group);

		temp = new ArrayList<HashMap<String, Object>>();
		childData.add(temp);

		// The second group comes from Globals.user_friendinvites, the list that the group 1 click
		// and adapter code index.
		if (Globals.user_friendinvites.isEmpty() == false) {

			for (String friend : Globals.user_friendinvites) {
				if (Globals.home_userCache.containsKey(friend)) {
					user myuser = Globals.home_userCache.get(friend);
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put(NAME, myuser.get_name());
					Drawable dr = getResources().getDrawable(
							R.drawable.profile_picture);
					item.put(IMAGE, dr);
					temp.add(item);
				} else {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put(NAME, friend);
					temp.add(item);
				}

			}
		}

		group = new HashMap<String, String>();
		group.put(NAME, getString(R.string.viewfriends_invitedlist));
		headerData.add(group);

		temp = new ArrayList<HashMap<String, Object>>();
		childData.add(temp);

		// The third group comes from Globals.user_friendrequests, matching group 2 in
		// getChildView.
		if (Globals.user_friendrequests.isEmpty() == false) {

			for (String friend : Globals.user_friendrequests) {
				if (Globals.home_userCache.containsKey(friend)) {
					user myuser = Globals.home_userCache.get(friend);
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put(NAME, myuser.get_name());
					Drawable dr = getResources().getDrawable(
							R.drawable.profile_picture);
					item.put(IMAGE, dr);
					temp.add(item);
				} else {
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put(NAME, friend);
					temp.add(item);
				}

			}
		}
	}

	private MyExpandableAdapter mAdapter;

	/**
	 * Group rows bind NAME to the title text view. The child layout is 0 and childTo is empty, so
	 * the base binding sets nothing on child rows; newChildView and getChildView build and fill
	 * them instead.
	 */
	public void set_listadapter(
			ArrayList<HashMap<String, String>> headerData,
			ArrayList<ArrayList<HashMap<String, Object>>> childData) {
		mAdapter = new MyExpandableAdapter(this, headerData,
				R.layout.friends_rowlayout_title, new String[] { NAME },
				new int[] { R.id.group_rowlayout_text }, childData, 0, null,
				new int[] {});
		mylist.setAdapter(mAdapter);
	}

	/**
	 * Looks up a batch of hashes in a single search and merges the results into
	 * Globals.home_userCache. Returns true only on a 200 response; the callers in this file ignore
	 * the result.
	 */
	public Boolean get_info(List<String> mylist) {

		HTTPCalls.HTTPResponse myresp;
		// List.toString gives "[a, b, c]", which becomes "a,b,c" for the query.
		String mhasheslist = mylist.toString().replace("[", "").replace("]", "")
				.replace(", ", ",");

		myresp = HTTPCalls.search_vilynxusers(mhasheslist, "hash");
		// 449: session expired, log in again and retry
		if (myresp.responsecode == 449) {

			// The login is attempted once with no dialog and its result is not checked; the search
			// is then repeated exactly once.
			HTTPCalls.request_login(Globals.user_username,
					Globals.user_password, null);
			myresp = HTTPCalls.search_vilynxusers(mhasheslist, "hash");
		}
		if (myresp.responsecode == 200) {
			List<user> userlist;
			userlist = ReadResponse.read_searchkeyresponse(myresp.response,
					"hash", true);
			int i = 0;
			// Results are paired with inputs by index: the i-th returned user is stored under the
			// i-th requested hash.
			for (user author : userlist) {

				String autorhash = mylist.get(i);

				Log.d("mylogs", "Getting info for friend " + mylist.get(i));

				// we got the data for that user
				if (Globals.home_userCache == null) Globals.home_userCache = new HashMap<String, user>();
				// The cache is created on the first result. A new entry gets an empty last
				// constructor argument, and an existing entry is updated in place so that other
				// holders of the same object see the change.
				if (Globals.home_userCache.isEmpty()
						|| !Globals.home_userCache.containsKey(autorhash)) {

					user myuser = new user(autorhash, author.name,
							author.email, author.fullname, "");
					Globals.home_userCache.put(autorhash, myuser);

				} else if (!Globals.home_userCache.isEmpty()) {
					user myuser = Globals.home_userCache.get(autorhash);
					myuser.update(author.name, author.email, author.fullname);

				}
				i++;
			}
			return true;
		}
		return false;

	}

	/**
	 * Arguments are, in order: action ("accept" or "reject"), hash, name, group position and child
	 * position. doInBackground copies them into fields so that onPostExecute can read them on the
	 * UI thread.
	 */
	public class answer_friends extends
			AsyncTask<String, Void, HTTPCalls.HTTPResponse> {

		private ProgressDialog Dialog = new ProgressDialog(ViewFriends.this);
		String hash;
		String action;
		String name;
		int groupPosition;
		int childPosition;

		protected void onPreExecute() {

			Dialog.setMessage(getString(R.string.friends_waiting));
			Dialog.setCancelable(false);
			Dialog.show();
		}

		protected HTTPCalls.HTTPResponse doInBackground(String... params) {

			action = params[0];
			hash = params[1];
			name = params[2];
			groupPosition = Integer.valueOf(params[3]);
			childPosition = Integer.valueOf(params[4]);

			HTTPCalls.HTTPResponse myresp;
			myresp = HTTPCalls.answer_friendrequest(action, hash, name);
			// 449: session expired, log in again and retry
			if (myresp.responsecode == 449) {

				// Unlike get_info, the login here receives the progress dialog that is on screen.
				HTTPCalls.request_login(Globals.user_username,
						Globals.user_password, Dialog);
				myresp = HTTPCalls.answer_friendrequest(action, hash, name);
			}
			return myresp;
		}

		protected void onPostExecute(HTTPCalls.HTTPResponse myresp) {
			if (Dialog != null) {
				Dialog.dismiss();
			}
			// Only a 200 response changes the list. Other codes leave the data unchanged and only
			// show a toast.
			if (myresp.responsecode == 200) {
				if (action.equals("reject")) {

					Toast.makeText(ViewFriends.this,
							getString(R.string.viewfriends_reject),
							Toast.LENGTH_LONG).show();

					// The same index is removed from the child group and from Globals.user_friends
					// so that the two stay aligned. The only reject caller shown passes group 0.
					childData.get(groupPosition).remove(childPosition);

					Globals.user_friends.remove(childPosition);

					mAdapter.notifyDataSetChanged();

				} else if (action.equals("accept")) {

					Toast.makeText(ViewFriends.this,
							getString(R.string.viewfriends_accept),
							Toast.LENGTH_LONG).show();

					// The row map is appended to group 0 and the hash to Globals.user_friends, so
					// the new friend sits at the same last index in both. The row is read before
					// it is removed from its group, because removal would shift the index.
					childData.get(0)
							.add(childData.get(groupPosition)
									.get(childPosition));
					Globals.user_friends.add(hash);

					childData.get(groupPosition).remove(childPosition);
					Globals.user_friendinvites.remove(childPosition);

					mAdapter.notifyDataSetChanged();

				}
			} else if (myresp.responsecode == -2) {
				// For code -2 the response text itself is shown as the message.
				Toast.makeText(ViewFriends.this, myresp.response,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(ViewFriends.this,
						getString(R.string.friends_ko) + name,
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * For each of the three lists, collects the hashes that have no cache entry and fetches them
	 * with one get_info batch per list, run on the background thread. Along the way it marks every
	 * invite as seen. It always returns a fixed 200, whatever the lookups returned.
	 */
	public class GetFriends extends AsyncTask<String, Void, HTTPCalls.HTTPResponse> {

		private ProgressDialog Dialog = new ProgressDialog(ViewFriends.this);

		protected void onPreExecute() {

			Dialog.setMessage(getString(R.string.friends_retrieving));
			Dialog.setCancelable(false);
			Dialog.show();
		}

		protected HTTPCalls.HTTPResponse doInBackground(String... params) {

				//first collect all the users that we don't have info about yet
				//while checking if that user is a friend, invite or a request.
				List<String> tempfriends = new ArrayList<String>();
				List<String> tempinvites = new ArrayList<String>();
				List<String> temprequests = new ArrayList<String>();

				for (String myuser : Globals.user_friends) {
					// A null cache means no user is known yet, so every hash counts as missing.
					if (Globals.home_userCache == null || (Globals.home_userCache != null && !Globals.home_userCache.containsKey(myuser))) {
						tempfriends.add(myuser);
					}
				}

				if (!tempfriends.isEmpty()) {
					get_info(tempfriends);
					Log.d("mylogs", "Searched Gardatix friends");
				}

				for (String myuser : Globals.user_friendinvites) {
					if (Globals.home_userCache == null || (Globals.home_userCache != null && !Globals.home_userCache.containsKey(myuser))) {
						tempinvites.add(myuser);
					}
					
					//mark the invite as seen
					if (Globals.user_hasseen != null && !Globals.user_hasseen.contains(myuser)) {
						Globals.user_hasseen.add(myuser);
					}
				}

				if (!tempinvites.isEmpty()) {
					get_info(tempinvites);
					Log.d("mylogs", "Searched Temp invites");
				}

				for (String myuser : Globals.user_friendrequests) {
					// Request hashes that are already among the friends are not looked up.
					if (Globals.home_userCache == null || (Globals.home_userCache != null  && (!Globals.home_userCache.containsKey(myuser)) && !Globals.user_friends.contains(myuser))) {
						temprequests.add(myuser);
					}
				}

				if (!temprequests.isEmpty()) {
					get_info(temprequests);
					Log.d("mylogs", "Searched Temp Requests" + temprequests.size());
				}

			return new HTTPCalls.HTTPResponse(200,"");
		}

		protected void onPostExecute(HTTPCalls.HTTPResponse myresp) {

			// The list is built even when lookups failed; uncached users then show their hash as
			// the label.
			populate_list(headerData, childData);
			set_listadapter(headerData, childData);

			// Coming from a notification opens group 1 (the invites) instead of the friends group.
			if (from != null && from.equals("notification")) {
				mylist.expandGroup(1);
			} else {
				mylist.expandGroup(0);
			}

			if (Dialog != null) {
				Dialog.dismiss();
			}
		}
	}

	/**
	 * Builds child rows from friends_rowlayout_viewfriends and caches each row's views in a
	 * MyHolder tag, so that recycled rows skip the findViewById calls.
	 */
	public class MyExpandableAdapter extends SimpleExpandableListAdapter {

		public MyExpandableAdapter(Context context,
				List<? extends Map<String, ?>> groupData, int expandedGroupLayout,
				String[] groupFrom, int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> childData,
				int childLayout, String[] childFrom, int[] childTo) {
			super(context, groupData, expandedGroupLayout, groupFrom, groupTo, childData, childLayout,
					childFrom, childTo);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			View v = convertView;
			// The holder is created only when a new row is inflated; a recycled convertView
			// already carries one.
			if (v == null) {

				v = super.getChildView(groupPosition, childPosition,
						isLastChild, convertView, parent);

				ViewGroup vg = (ViewGroup) findViewById(R.id.parent);
				Globals.setFontForAllTextViewsInHierarchy(vg);

				TextView text = (TextView) v
						.findViewById(R.id.friends_rowlayout_label);
				ImageView image = (ImageView) v
						.findViewById(R.id.friends_rowlayout_icon);
				ImageView unfriend = (ImageView) v
						.findViewById(R.id.friends_rowlayout_unfriend);
				MyHolder viewHolder = new MyHolder();
				viewHolder.text = text;
				viewHolder.image = image;
				viewHolder.unfriend = unfriend;

				v.setTag(viewHolder);
			}

			MyHolder h = (MyHolder) v.getTag();
			// This requires Globals.home_userCache to be non-null. While the cache is empty, the
			// row is left as inflated or as last bound.
			if (!Globals.home_userCache.isEmpty()) {
				String myhash = "";
				// Only friend rows show the unfriend icon, because onClickUnfriend assumes group 0
				// positions.
				if (groupPosition == 0) {
					//show unfriend view
					myhash = Globals.user_friends.get(childPosition);
					h.unfriend.setVisibility(View.VISIBLE);
				} else if (groupPosition == 1) {
					//hide unfriend view
					myhash = Globals.user_friendinvites.get(childPosition);
					h.unfriend.setVisibility(View.GONE);
				} else if (groupPosition == 2) {
					//hide unfriend view
					myhash = Globals.user_friendrequests.get(childPosition);
					h.unfriend.setVisibility(View.GONE);
				}
				// The label is the cached display name, or the raw hash when there is no entry.
				if (Globals.home_userCache.containsKey(myhash)) {
					h.text.setText(Globals.home_userCache.get(myhash).get_name());
				} else {
					h.text.setText(myhash);
				}
				// myhash stays empty only for a group number above 2, in which case no picture is
				// requested.
				if (!myhash.equals("")) {
					Globals.Image_SlowCache.loadBitmap(myhash, h.image, null,
							null, "photo", null, "");
				}
			}
			return v;
		}

		/**
		 * Called by the base getChildView when there is no view to recycle. The row is inflated
		 * without a parent, so the list attaches it.
		 */
		public View newChildView(boolean isLastChild, ViewGroup parent) {
			return layoutInflater.inflate(
					R.layout.friends_rowlayout_viewfriends, null, false);
		}

	}

	/**
	 * Per-row view cache stored in the row's tag by MyExpandableAdapter.
	 */
	static class MyHolder {
		public TextView text;
		public ImageView image;
		public ImageView unfriend;
		public int position;
	}

}
