/*
 * Lets the user choose which groups and friends a cached video is shared with. The video is found
 * in Globals.home_viwindowCache by the intent's "hash" extra. One list shows all group keys first
 * and then the friends. The static selectedfriends starts from the video's current share list and
 * taps toggle entries in it. The share action sends the whole selection in a single call on a
 * background task, logging in again once if the server answers 449. On 200 the new share list is
 * written back into the video, the cache and the database, and the screen closes.
 */
package com.gardatix.apicalls;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class ShareSelectedFriends extends BaseActivity {

    /**
     * listhashes holds the rows shown, groups first; listhashes_groups holds only the group keys;
     * listhashes_users holds the rows left after removing the groups.
     */
    final List<String> listvalues = new ArrayList<String>();
    final List<String> listhashes = new ArrayList<String>();
    final List<String> listhashes_groups = new ArrayList<String>();
    final List<String> listhashes_users = new ArrayList<String>();
    /**
     * Static and public, so it outlives this screen; onCreate clears and reseeds it each time the
     * screen opens.
     */
    public static List<String> selectedfriends = new ArrayList<String>();
    viwindow myvideo;
    ListView listViewfriends;
    ListView listViewgroups;
    static ActionBar actionbar;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.shareselectedfriends_layout);
        ViewGroup vg = (ViewGroup) findViewById(R.id.parent);
        Globals.setFontForAllTextViewsInHierarchy(vg);
        String hash = getIntent().getStringExtra("hash");
        myvideo = Globals.home_viwindowCache.get(hash);


        // first merge user_groups.getbykey and user friends
        for (String key : Globals.user_groups.keySet()) {
            listhashes.add(key);
            listhashes_groups.add(key);

        }
        if (Globals.user_friends.isEmpty() == false) {
            listhashes.addAll(Globals.user_friends);
        }

        selectedfriends.clear();
        // Starts the selection from the people and groups the video is already shared with, so
        // those rows appear ticked.
        selectedfriends.addAll(myvideo.read_share());

        listViewfriends = (ListView) findViewById(R.id.shareselectedfriends_mylist);
        // The adapter receives selectedfriends itself, so it sees every toggle made below without
        // copying.
        MyUserAdapter adapter = new MyUserAdapter(
                ShareSelectedFriends.this, listhashes, null,
                selectedfriends, true);
        listViewfriends.setAdapter(adapter);
        listViewgroups = (ListView) findViewById(R.id.shareselectedgroups_mylist);

        listViewfriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ViewGroup mygrouprow = (ViewGroup) view;
                ImageView mycheck = (ImageView) mygrouprow.getChildAt(2);
                if (selectedfriends.isEmpty() == false
                        && selectedfriends.contains(listhashes.get(position)) == true) {
                    // so that we don't have duplicate
                    mycheck.setImageResource(0);
                    // List.remove(Object) removes only the first match, so this loop strips every
                    // copy of the entry.
                    while (selectedfriends.contains(listhashes.get(position))) {
                        selectedfriends.remove(listhashes.get(position));
                    }

                } else {

                    mycheck.setImageResource(R.drawable.check_icon);
                    // A row not yet selected is added once and ticked.
                    selectedfriends.add(listhashes.get(position));
                }

            }
        });
        // make sure that we have info of users in there too
        listhashes_users.addAll(listhashes);
        // Leaves only the friend entries. Groups [g1] and friends [u1, u2] give listhashes [g1,
        // u1, u2] and listhashes_users [u1, u2].
        listhashes_users.removeAll(listhashes_groups);
        // Loads details for friend rows only, and passes the adapter along with them.
        new GetUserInfo(adapter, listhashes_users).execute();

        // Set up actiobar
        actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.fade_out);

        } else if (itemId == R.id.menu_share) {
            // Passes null; the share handler does not use the view.
            onClickDoShareSelectedFriends(null);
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

    public void onClickDoShareSelectedFriends(final View button) {


        // The task receives the static selection list itself, not a copy.
        shareselected_async mytask = new shareselected_async(selectedfriends);
        mytask.execute();
    }

    public class shareselected_async extends AsyncTask<Void, Void, Void> {
        List<String> mshare = new ArrayList<String>();
        ProgressDialog mydialog;
        HTTPCalls.HTTPResponse myresp;

        /**
         * The constructor runs on the calling UI thread, so the progress dialog is shown before
         * execute() is reached.
         */
        shareselected_async(List<String> share) {

            // Assigns the same list reference, so later taps would change what is sent.
            mshare = share;
            mydialog = new ProgressDialog(ShareSelectedFriends.this);
            mydialog.setMessage(getString(R.string.sharevideo_shareselectedfriends_dialogmessage));
            mydialog.setCancelable(false);
            mydialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Sends the whole selection and the video's reshare flag in one request.
            myresp = HTTPCalls.share_video(myvideo.read_hash(), mshare, myvideo.is_reshareable());

            // Test if SessionID is logged in
            if (myresp.responsecode == 449) {// log in session ID as
                // been
                // disconnected. Reconnect once
                HTTPCalls.request_login(
                        Globals.user_username, Globals.user_password, mydialog);

                // reconnect once done
                myresp = HTTPCalls.share_video(myvideo.read_hash(), mshare, myvideo.is_reshareable());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (mydialog != null) {
                mydialog.dismiss();
            }
            // myresp was set in doInBackground, which always finishes before onPostExecute runs.
            if (myresp.responsecode == 200) {

                Globals.mMixpanel.track("Share with Selected Friends", null);

                // Stores the selection on the video so the next opening of this screen starts from
                // it.
                myvideo.write_share(ShareSelectedFriends.selectedfriends, myvideo.is_reshareable());
                Globals.home_viwindowCache.put(myvideo.read_hash(), myvideo);
                // Persists the updated video, not only the in-memory cache.
                Globals.db.addViwindow(myvideo);
                Toast.makeText(
                        ShareSelectedFriends.this,
                        getString(R.string.sharevideo_selected_ok),
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(
                        ShareSelectedFriends.this,
                        getString(R.string.sharevideo_selected_ko),
                        Toast.LENGTH_LONG).show();
                // On failure the screen stays open with the selection intact, so the user can
                // retry.
                Log.e("mylogs", "Error" + myresp.responsecode + " myresposne "
                        + myresp.response);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
