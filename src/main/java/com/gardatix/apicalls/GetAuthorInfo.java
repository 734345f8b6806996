package com.gardatix.apicalls;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fetches user details for author hashes missing from home_userCache, then refreshes the adapter.
 */
public class GetAuthorInfo extends AsyncTask<Void, Void, Void> {
	ImageAdapter adapter;
	List<String> authorhasheslist = new ArrayList<String>(); // This is the
																// original
																// list from the
																// response
	List<String> temphasheslist; // This list will contain hashes not yet in
									// the cache

	public GetAuthorInfo(ImageAdapter myadapter, List<String> mhasheslist) {
		authorhasheslist = mhasheslist;
		adapter = myadapter;
		temphasheslist = new ArrayList<String>();
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d("Asynctask", "GetAuthorInfo");

		for (String authorhash : authorhasheslist) {
			// Because && binds tighter than ||, a hash is queued when the cache is null, is empty,
			// or lacks it, and only if it is not queued already.
			if ((Globals.home_userCache == null
					|| Globals.home_userCache.isEmpty() || !Globals.home_userCache
					.isEmpty()
					&& !Globals.home_userCache.containsKey(authorhash))
					&& !temphasheslist.contains(authorhash))
				temphasheslist.add(authorhash);
		}

		// A list's toString is "[]" only when the list is empty.
		if (!temphasheslist.toString().equals("[]")) { // There are still user
														// hashes not in the
														// cache
			String mhasheslist = temphasheslist.toString().replace("[", "")
					.replace("]", "").replace(", ", ",");
			HTTPCalls.HTTPResponse myresponse;

			myresponse = HTTPCalls.search_vilynxusers(mhasheslist, "hash");

			// 449 asks for a new session cookie; the code logs in again and repeats the search
			// once.
			if (myresponse.responsecode == 449) {// Refresh cookie
				HTTPCalls.request_login(Globals.user_username,
						Globals.user_password, null);
				myresponse = HTTPCalls.search_vilynxusers(mhasheslist, "hash");
			}

			if (myresponse.responsecode == 200
					&& !myresponse.response.equals("[]")) {

				List<user> userlist = ReadResponse.read_searchkeyresponse(
						myresponse.response, "hash", false);

				int i = 0;
				if (userlist != null && userlist.size() > 0) {
					for (user author : userlist) {
						// Results are matched to hashes by position, so the response must keep the
						// request order.
						String autorhash = temphasheslist.get(i);

						// Insert user into cache
						if (Globals.home_userCache == null
								|| Globals.home_userCache.isEmpty()
								|| (!Globals.home_userCache.isEmpty() && !Globals.home_userCache
										.containsKey(autorhash))) {
							// Declare struct for user
							user myuser = new user(autorhash, author.name,
									author.email, author.fullname, "");
							if (Globals.home_userCache == null) Globals.home_userCache = new HashMap<String, user>();
							Globals.home_userCache.put(autorhash, myuser);
						}
						i++;
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (adapter != null) {
			Log.d("mylogs", "notifyDataSetChanged!!!!!!!!!!!!!!!!");
			adapter.notifyDataSetChanged();
		}
	}

}
