/*
 * Parses JSON strings returned by the server into shared Globals state and into lists of user
 * objects. read_userinfo overwrites the profile fields, hands each account entry to the status
 * holder for its type, and rebuilds the invite, request and friend lists before adding groups. It
 * returns false on the first JSON error, so Globals may already be partly updated. The two search
 * readers build user lists and keep entries whose state is valid or reset, and they return null
 * when parsing fails; read_searchfriendsresponse also fills Globals.home_userCache.
 */
package com.gardatix.apicalls;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadResponse {	
	public static Boolean read_userinfo(String myresp) {		
		try {
			JSONObject jsonObject = new JSONObject(myresp.toString());
			Globals.user_username       = jsonObject.getString("name");
			Globals.user_fullname 	    = jsonObject.getString("full");			
			Globals.user_email			= jsonObject.getString("email");
			Globals.user_defaultcloudaccount   = jsonObject.getString("default");
			Globals.user_defaultsharingaccount = jsonObject.getString("sharing");
			// Read account information
			JSONArray account = new JSONArray(jsonObject.getString("account"));
			int numaccounts = account.length();
			for (int i=0; i<numaccounts; i++) {
				try {
					JSONObject oneaccount = account.getJSONObject(i);
					String type = oneaccount.getString("type");					
					String id   = oneaccount.getString("id");
					String state = oneaccount.getString("state");
					String myname = oneaccount.getString("name");
					// The storage fields are optional and stay empty strings when absent.
					String use = "";
					String use_bytes = "";
					String capacity_bytes = "";
					if (oneaccount.has("storage_use")) {
						use = oneaccount.getString("storage_use");
					}
					if (oneaccount.has("storage_used_bytes")) {
						use_bytes = oneaccount.getString("storage_used_bytes");
					}
					if (oneaccount.has("storage_capacity_bytes")) {
						capacity_bytes = oneaccount.getString("storage_capacity_bytes");
					}
					// The full flag is always passed as false from here.
					Boolean full = false;
					// Entries with an unrecognised type are skipped. Each known type has a single
					// holder, so two accounts of the same type both go to the same holder, in
					// array order.
					if (type.equals("gardatix")) {
						Globals.user_vilynxstatus.Populate(type, id, state, myname, full, use, use_bytes, capacity_bytes);
					}
					else if (type.equals("box")) {
						Globals.user_boxstatus.Populate(type, id, state, myname, full, use, use_bytes, capacity_bytes);
					}
					else if (type.equals("dropbox")) {
						Globals.user_dropboxstatus.Populate(type, id, state, myname, full, use, use_bytes, capacity_bytes);
					}	
					else if (type.equals("facebook")) {
						Globals.user_facebookstatus.Populate(type, id, state, myname, full, use, use_bytes, capacity_bytes);
					}
					else if (type.equals("youtube")) {
						Globals.user_youtubestatus.Populate(type, id, state, myname, full, use, use_bytes, capacity_bytes);
					}	
					else if (type.equals("googledrive")) {
						Globals.user_googledrivestatus.Populate(type, id, state, myname, full, use, use_bytes, capacity_bytes);
					}		
					else if (type.equals("twitter")) {
						Globals.user_twitterstatus.Populate(type, id, state, myname, full, use, use_bytes, capacity_bytes);
					}	
					else if (type.equals("skydrive")) {
						Globals.user_skydrivestatus.Populate(type, id, state, myname, full, use, use_bytes, capacity_bytes);
					}	
					else if (type.equals("pogoplug")) {
						Globals.user_pogoplugstatus.Populate(type, id, state, myname, full, use, use_bytes, capacity_bytes);
					}	
				} catch (JSONException e) {
					e.printStackTrace();
					// Returning here leaves the accounts already processed populated in Globals.
					return false;
				}				
			}		
			
			// Read group information
			Globals.user_friendinvites = new ArrayList<String> ();
			Globals.user_friendrequests = new ArrayList<String> ();
			Globals.user_friends = new ArrayList<String> ();

			JSONArray group = new JSONArray(jsonObject.getString("group"));
			int numgroups = group.length();
			for (int i=0; i<numgroups; i++) {
				try {
					JSONObject onefriend = group.getJSONObject(i);
					String type = onefriend.getString("type");
					if (type.equals("invite")) {
						JSONArray myinvites = onefriend.getJSONArray("contact");
						for (int z=0; z<myinvites.length(); z++) {
							// The contains check keeps each contact once; for example, contacts
							// ["a","b","a"] give [a, b].
							if (!Globals.user_friendinvites.contains(myinvites.getString(z)))
								Globals.user_friendinvites.add(myinvites.getString(z));
						}
					}
					else if (type.equals("request")) {
						JSONArray myrequests = onefriend.getJSONArray("contact");
						for (int z=0; z<myrequests.length(); z++) {
							if (!Globals.user_friendrequests.contains(myrequests.getString(z)))
								Globals.user_friendrequests.add(myrequests.getString(z));
						}						
					}
					else if (type.equals("friend")) {
						JSONArray myfriends = onefriend.getJSONArray("contact");						
						for (int z=0; z<myfriends.length(); z++) {
							if (!Globals.user_friends.contains(myfriends.getString(z)))
								Globals.user_friends.add(myfriends.getString(z));
						}
					}
					else if (type.equals("gardatix")) {
						JSONArray mycontacts = onefriend.getJSONArray("contact");	
						String name = onefriend.getString("name");
						String id   = onefriend.getString("id");
						List<String> mycons = new ArrayList<String>();
						for (int z=0; z<mycontacts.length(); z++) {
							mycons.add(mycontacts.getString(z));
						}
						// The same mycons list is passed for both list arguments of group.
						Globals.user_groups.put(id, new group(id, name, mycons, mycons));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}			
		}
		catch (JSONException e) {
			e.printStackTrace();
			return false;
		}		
		return true;
		
	}

	
	/**
	 * Expects myresp to be a JSON array. For a searchkey other than "hash", each element's member
	 * under searchkey holds the user object; for "hash", the element itself is the user. Missing
	 * fields become empty strings, and rank is always empty. When getinvited is true, users in any
	 * state are kept. Returns null on a JSON error.
	 */
	public static List<user> read_searchkeyresponse(String myresp, String searchkey, Boolean getinvited) {
		List<user> userlist = new ArrayList<user> ();
		String hash;
		String fullname;
		String email;
		String state;
		String name;
		
		try {
			JSONArray jsonArray = null;
			jsonArray = new JSONArray(myresp);
			JSONObject jsonObject;		
			for (int i=0; i<jsonArray.length(); i++) {		
				// Elements that print as an empty array are skipped; any other element that is not
				// an object makes getJSONObject throw, and the method then returns null.
				if (!jsonArray.get(i).toString().equals("[]")) {
					jsonObject = jsonArray.getJSONObject(i);
					// A null or absent searchkey member skips the element, except in "hash" mode,
					// where the element is always read.
					if (!jsonObject.isNull(searchkey) || searchkey.equals("hash")) {
						JSONObject friend_info;
						if (!searchkey.equals("hash")) {
							friend_info = jsonObject.getJSONObject(searchkey);
						} else {
							friend_info = jsonObject;
						}
						if (friend_info.has("hash")) {
							hash = friend_info.getString("hash");
						} else {
							hash = "";
						}
						
						if (friend_info.has("name")) {
							name = friend_info.getString("name");
						} else {
							name = "";
						}
						
						if (friend_info.has("full")) {
							fullname = friend_info.getString("full");
						} else {
							fullname = "";
						}
						
						if (friend_info.has("email")) {
							email   = friend_info.getString("email");
						} else {
							email = "";
						}
						
						if (friend_info.has("state")) {
							state = friend_info.getString("state");
						} else {
							state = "";
						}
						String rank = "";	
						
						// Add user to list
						if (state != null && (state.equals("valid") || state.equals("reset"))) {
							userlist.add(new user(hash, name, email, fullname, rank));
						}
						else if (getinvited) {
							userlist.add(new user(hash, name, email, fullname, rank));
						}
					}
				}				
			}			
			
						
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}		
		return userlist;
	}
	

	/**
	 * Expects an array whose first object holds, under searchkey, an array of user objects (as an
	 * array or as array text). For example, [{"email":[{"hash":"h1","state":"valid"},null]}]
	 * yields one user h1, and the null entry is skipped. Kept users are also stored in or
	 * refreshed in Globals.home_userCache.
	 */
	public static List<user> read_searchfriendsresponse(String myresp, String searchkey) {		
		List<user> userlist = new ArrayList<user> ();
		String hash;
		String fullname;
		String email;
		String name;
		try {				
			JSONArray jsonArray = null;
			jsonArray = new JSONArray(myresp);
			// An empty outer array makes this throw; the outer catch then returns null.
			JSONObject jsonObject = jsonArray.getJSONObject(0);
			
			String mystring = jsonObject.getString(searchkey);
			JSONArray userslist = new JSONArray(mystring);			
			for (int i=0; i<userslist.length(); i++) {				
				try {
					if (!userslist.isNull(i)) {
						JSONObject onefriend = userslist.getJSONObject(i);						
						if (onefriend.has("hash")) {
							hash = onefriend.getString("hash");
						} else {
							hash = "";
						}
						
						if (onefriend.has("name")) {
							name = onefriend.getString("name");
						} else {
							name = "";
						}
						
						if (onefriend.has("full")) {
							fullname = onefriend.getString("full");
						} else {
							fullname = "";
						}
						
						if (onefriend.has("email")) {
							email   = onefriend.getString("email");
						} else {
							email = "";
						}		
						
						String rank;
						if (onefriend.has("rank")) {
							rank   = onefriend.getString("rank");
						} else {
							rank = "";
						}
						
						// Add user to list
						if (onefriend.has("state") && (onefriend.getString("state").equals("valid") || onefriend.getString("state").equals("reset"))) {
							userlist.add(new user(hash, name, email, fullname, rank));
							// Add username to home_usercache (if necessary)
							if (! Globals.home_userCache.containsKey(hash)) {
								// The cached copy gets an empty rank, while the listed user keeps
								// the rank read above.
								Globals.home_userCache.put(hash, new user(hash, name, email, fullname, ""));
							} else {
								Globals.home_userCache.get(hash).update(name, email, fullname);
							}
						} else {
							Log.d("search", "State is not valid "+onefriend.optString("state"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Returns null at once, dropping users gathered so far, although cache entries
					// updated for earlier elements stay changed.
					return null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("mylogs", "JSON Exception on DoLogin>GetInfo");
			userlist = null;
		}
		return userlist;
	}

}
