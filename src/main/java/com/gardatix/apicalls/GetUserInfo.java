package com.gardatix.apicalls;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Works like GetAuthorInfo, but refreshes the adapter after each user is cached.
 */
public class GetUserInfo extends AsyncTask<Void, Void, Void> {
	MyUserAdapter adapter;
	
	List<String> authorhasheslist; // This is the original list from the response
	List<String> temphasheslist; // This list will contain hashes not yet in the cache
  
	public GetUserInfo(MyUserAdapter myadapter, List<String> mhasheslist) {
		authorhasheslist = mhasheslist;
		adapter = myadapter;
		temphasheslist = new ArrayList<String>();
	}

	@Override
	protected Void doInBackground(Void... params) {

		for ( String authorhash : authorhasheslist ) {
			// A hash is queued when the cache is null, is empty, or lacks it, and only if it is
			// not queued already.
			if ( ( Globals.home_userCache == null || Globals.home_userCache.isEmpty() )
				|| Globals.home_userCache.containsKey(authorhash) == false )
				if ( temphasheslist.contains(authorhash) == false ) 
					temphasheslist.add(authorhash);
		}

		if ( !temphasheslist.toString().equals("[]") ) { // There are still user hashes not in the cache
			String mhasheslist = temphasheslist.toString().replace("[", "").replace("]", "").replace(", ", ",");
			HTTPCalls.HTTPResponse myresponse;

			myresponse = HTTPCalls.search_vilynxusers(mhasheslist, "hash");
			
			// 449 asks for a new session cookie; the code logs in again and repeats the search
			// once.
			if ( myresponse.responsecode == 449 ) {// Refresh cookie
				HTTPCalls.request_login(Globals.user_username, Globals.user_password, null);
				myresponse = HTTPCalls.search_vilynxusers(mhasheslist, "hash");
			}
			
			if (myresponse.responsecode == 200
					&& myresponse.response.equals("[]") == false) {

				List<user> userlist = ReadResponse.read_searchkeyresponse(
						myresponse.response, "hash", true);

				int i = 0;
				for (user author : userlist) {
					// Results are matched to hashes by position, so the response must keep the
					// request order.
					String autorhash = temphasheslist.get(i);
					
					// Insert user into cache
					if ((Globals.home_userCache == null || Globals.home_userCache
							.isEmpty())
							|| ((Globals.home_userCache.isEmpty() == false) && (Globals.home_userCache
									.containsKey(autorhash) == false))) {
						user myuser = new user(autorhash,author.name, author.email, author.fullname, "");
						if (Globals.home_userCache == null) Globals.home_userCache = new HashMap<String, user>();
						Globals.home_userCache.put(autorhash, myuser);
					}
					i++;
					// Runs onProgressUpdate on the UI thread, so the list updates as each user is
					// cached.
					publishProgress();
				}
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPostExecute(Void result) {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
