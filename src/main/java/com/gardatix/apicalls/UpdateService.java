/*
 * Refreshes the home video lists and the user's profile in the background each time the service is
 * started. onHandleIntent launches two AsyncTasks. One fetches user info and marks the user logged
 * in. The other downloads the video list, rebuilds the per-category hash lists in Globals from
 * temporary lists, and shows the update button when the set of hashes changed. Both network calls
 * log in again with the stored credentials and retry once on a 449 response, and the static
 * read/write lock guards the Globals lists between a run's background fetch and its UI-thread
 * copy.
 */
package com.gardatix.apicalls;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class UpdateService extends IntentService {
	/**
	 * Static, so every UpdateVideos instance, across service starts, shares one lock over the
	 * Globals video lists.
	 */
	static ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	public UpdateService() {
		super("UpdateService");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Only creating and starting the tasks is inside this try; failures in the tasks' own
		// later work are not caught here.
		try {
			UpdateVideos mytask = new UpdateVideos();
			Log.v("mylogs","UpdateService. UPDATE VIDEOS EVERY TIME THE USER CLICKS (UPDATES IN BACKGROUND -> IF NO CONNECTION > NOTHING)");
			mytask.execute();
	
			UpdateUserInfo mytask2 = new UpdateUserInfo();
			mytask2.execute();
		
		} catch (Exception e) {
			Log.e("mylogs", "AL LORO. UpdateService, onHandleIntent. Exception" + e.getMessage());
		}
	}

	public class UpdateUserInfo extends
			AsyncTask<String, String, HTTPCalls.HTTPResponse> {

		@Override
		public HTTPCalls.HTTPResponse doInBackground(String... params) {

			Log.d("mylogs", "UpdateService. UpdateUserInfo. Updating userinfo NOW");
			Log.d("AsyncTask", "UpdateUserInfo");
			HTTPCalls.HTTPResponse aux = HTTPCalls.get_userinfo();
			Log.v("mylogs", "response: " +aux.responsecode);
			// On a 449 response the code logs in once with the saved username and password and
			// repeats the request; the second response is returned whatever its code.
			if (aux.responsecode == 449){ // He d fer el auto-relogin
				HTTPCalls.request_login(Globals.user_username,
						Globals.user_password, null);
				aux = HTTPCalls.get_userinfo();}
			
			return aux;
		}
		
		@Override
		protected void onPostExecute(HTTPCalls.HTTPResponse result) {
			// Only a 200 changes state: the body is parsed as user info, the logged-in flag is set
			// and the login preferences saved; any other code leaves everything as it was.
			if (result.responsecode == 200){
			Log.d("mylogs", "UpdateService. UpdateUserInfo. Got userinfo already");
			ReadResponse.read_userinfo(result.response);		
			Globals.user_logged_in = true;
			MainActivity.save_login_prefs(Globals.context);
			}
		}

	}

	public class UpdateVideos extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled in doInBackground and read in onPostExecute, which runs after it.
		 */
		HTTPCalls.HTTPGetVideosResponse myresp;
		/**
		 * Set when a hash is new in the server list or, later, when an old hash is missing from
		 * it; decides whether the update button appears.
		 */
		Boolean update = false;
		Boolean ok = false;

		/**
		 * Snapshot of all hashes shown before this run, compared in onPostExecute with
		 * alltemp_hashes, the hashes the server returned.
		 */
		ArrayList<String> current_all = new ArrayList<String>();
		ArrayList<String> alltemp_hashes = new ArrayList<String>();
		Long was_lastupdated = 0l;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Captured before the UI runnable may set lastUpdated to 0, so the failure path can
			// put the old timestamp back.
			was_lastupdated = Globals.lastUpdated;
			Log.d("AsyncTask", "UpdateVideos");
			Log.e("mylogs", "UpdateService. UpdateVideos. Globals.lastUpdated= " + Globals.lastUpdated);
			if (Home.context != null && Home.lastupdated != null) {
				Log.d("mylogs", "UpdateService. UpdateVideos.  We are in home and lastupdated exists");
			((Activity) Home.context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Globals.lastUpdated = 0l;
					Home.lastupdated.setText(getString(R.string.home_updating));
				}
			});}
		}

		@Override
		protected Void doInBackground(Void... params) {
			myresp = HTTPCalls.getVideos("");
			// Same single relogin-and-retry on 449 as in UpdateUserInfo.
			if (myresp.responsecode == 449) {// He d fer el auto-relogin
				HTTPCalls.request_login(Globals.user_username,
						Globals.user_password, null);
				myresp = HTTPCalls.getVideos("");
			}

			// A 200 with a null list counts as failure, so ok stays false and onPostExecute
			// restores the old timestamp.
			if (myresp.responsecode == 200 && myresp.mylist != null) {
				ok = true;
				readWriteLock.writeLock().lock(); // onPostExecute of an earlier run may be copying the temp lists

				// The old lists are copied here, before any rebuild, so onPostExecute can detect
				// videos that disappeared.
				current_all.addAll(Globals.home_viwindows_friends);
				current_all.addAll(Globals.home_viwindows_gardatix);
				current_all.addAll(Globals.home_viwindows_my);

				// Empty all the viwindow Lists we´re going to fill again
				Globals.home_viwindows_friends_temp.clear();
				Globals.home_viwindows_my_temp.clear();
				Globals.home_viwindows_gardatix_temp.clear();

				int i = 0;
				for (viwindow myviwin : myresp.mylist) {
					String hash = myviwin.read_hash();
					// A hash absent from all three current lists marks a new video, e.g. current
					// {a,b} and server {a,b,c}: c sets update.
					if (!Globals.home_viwindows_friends.contains(hash)
							&& !Globals.home_viwindows_my.contains(hash)
							&& !Globals.home_viwindows_gardatix.contains(hash)) {
						update = true;
					}

					alltemp_hashes.add(hash);
					// classify_viwindow is called for each item while the write lock is held,
					// right after the three temp lists were emptied.
					Home.classify_viwindow(myviwin);

					i++;
				}
				readWriteLock.writeLock().unlock();
			} else {
				Log.e("UpdateService", "Got response from server != 200 " + myresp.responsecode);
				ok = false;
				update = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Three separate write-lock sections each replace one live list: "my" is copied
			// straight from its temp list, while friends and the platform list are sorted and
			// reduced to hashes.
			if (ok) {
				Log.d("ArrayIndexOutOfBoundsException", "onPostExecute");
				 readWriteLock.writeLock().lock();
				 try {
					 Globals.home_viwindows_my.clear();
					 Globals.home_viwindows_my.addAll(Globals.home_viwindows_my_temp);
				 } finally {
					 readWriteLock.writeLock().unlock();}
				

				readWriteLock.writeLock().lock();
				try {
					List<viwindow_hash_date> friends_temp = Globals.home_viwindows_friends_temp;
					// Sorts by the numeric value of date, larger first: dates 100, 300, 200 give
					// 300, 200, 100.
					Collections.sort(friends_temp, new Comparator<viwindow_hash_date>() {
						@Override
						public int compare(viwindow_hash_date p1, viwindow_hash_date p2) {
							Long time1 = Long.valueOf(p1.date);
							Long time2 = Long.valueOf(p2.date);

							return time2.compareTo(time1);
						}

					});

					// The live list holds only hashes, so the sorted temp entries are reduced to
					// their hash strings in the same order.
					ArrayList<String> temp = new ArrayList<String>();
					for (viwindow_hash_date mvi : Globals.home_viwindows_friends_temp) {
						temp.add(mvi.hash);

					}
					Globals.home_viwindows_friends.clear();
					// friends_temp is the same list as home_viwindows_friends_temp, so this empties
					// the temp list.
					friends_temp.clear();
					Globals.home_viwindows_friends.addAll(temp);
					Log.d("ArrayIndexOutOfBoundsException",
							"Globals.home_viwindows_friends (size: " + Globals.home_viwindows_friends.size() + "): "
							+ Globals.home_viwindows_friends.toString());
				} catch (ConcurrentModificationException e) {
					Log.e("mylogs", "Concurrent Modification exception we do nothing");
				} catch (ArrayIndexOutOfBoundsException e) {
					Log.e("mylogs", "ArrayIndexOutOfBoundsException");
				} finally {
					readWriteLock.writeLock().unlock();
				}
				readWriteLock.writeLock().lock();
				try {
					List<viwindow_hash_date> gardatix_temp = Globals.home_viwindows_gardatix_temp;
					Collections.sort(gardatix_temp, new Comparator<viwindow_hash_date>() {
						@Override
						public int compare(viwindow_hash_date p1, viwindow_hash_date p2) {
							Long time1 = Long.valueOf(p1.date);
							Long time2 = Long.valueOf(p2.date);

							return time2.compareTo(time1);
						}

					});
					
					
					
					
					ArrayList<String> temp2 = new ArrayList<String>();
					for (viwindow_hash_date mvi : Globals.home_viwindows_gardatix_temp) {
						temp2.add(mvi.hash);

					}
					Globals.home_viwindows_gardatix.clear();
					gardatix_temp.clear();
					Globals.home_viwindows_gardatix.addAll(temp2);
					// All three temp lists are emptied at the end of the last section, so the next
					// run starts from empty temp lists.
					Globals.home_viwindows_gardatix_temp.clear();
					Globals.home_viwindows_my_temp.clear();
					Globals.home_viwindows_friends_temp.clear();
				} catch (ConcurrentModificationException e) {
					Log.e("mylogs", "Concurrent Modification exception we do nothing");
				} catch (ArrayIndexOutOfBoundsException e) {
					Log.e("mylogs", "ArrayIndexOutOfBoundsException");
				} finally {
					readWriteLock.writeLock().unlock();
				}
				
				// Any hash shown before but missing from the server response also sets update,
				// e.g. old {a,b} and new {a}: b was removed.
				for (String s : current_all) {

					readWriteLock.readLock().lock();
					if (!alltemp_hashes.contains(s)) {
						readWriteLock.readLock().unlock();
						Log.d("update", "This video " + s + " was in my viwindows list but was not in new update from server");
						update = true;
					} else {
						readWriteLock.readLock().unlock();
					}

				}

				readWriteLock.writeLock().lock();
				try {
					myresp.mylist.clear();
				} finally {
					readWriteLock.writeLock().unlock();
				}

				// The button is shown only once Home has created it; update stays false when both
				// sets of hashes match.
				if (update && Home.update_videos_button != null) {
					Log.d("mylogs", "botonet");
					Home.update_videos_button.setVisibility(View.VISIBLE);
					Globals.showingUpdateButton = true;
				}
				// Milliseconds since the epoch; Home.put_lastUpdated runs on Home's UI thread to
				// display it.
				Globals.lastUpdated = new Date().getTime();
				if (Home.context != null && Home.lastupdated != null) {
					((Activity) Home.context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Home.put_lastUpdated();
						}
					});
				}

				// Saved only on success, after the live lists have been rebuilt.
				GlobalFunctions.SaveToDatabase saving = new GlobalFunctions.SaveToDatabase();
				saving.execute();

			} else {
				// Undoes the zeroing done in onPreExecute, so a failed fetch keeps the previous
				// update time.
				Globals.lastUpdated = was_lastupdated;
				Log.d("mylogs", "Update service finished inesperately ");
			}
			Log.d("mylogs", "Update Service Finished.. Saving data");
		}
	}
}
