/*
 * Lets the user start, follow and cancel a server-side scan of one linked cloud account, tracking
 * a single active scan at a time. onCreate binds the five account rows and shows those whose
 * stored state is "valid". onStart launches importfromcloud_start_or_status, which polls the
 * server in the background and passes each reply through onProgressUpdate into
 * displayMessageForScanStatus. That method stores the shared active_cid, active_status and counts,
 * and calls configureForActiveScan whenever the status changes, switching between the idle view
 * and a view showing only the scanning account. The per-account click handlers either confirm a
 * new scan through startScanForCID or confirm a cancel, which runs importfromcloud_cancel.
 */
package com.gardatix.apicalls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportFromCloud extends BaseActivity {
	
    /**
     * Set to the activity in onCreate and read by the task result callbacks and the click handlers
     * to build dialogs and toasts; being static, it keeps the last value assigned until the next
     * onCreate replaces it.
     */
    static Context context;

	RelativeLayout box_layout;
	RelativeLayout dropbox_layout;
	RelativeLayout googledrive_layout;
	RelativeLayout pogoplug_layout;
	RelativeLayout skydrive_layout;
	
	TextView box_message;
	TextView dropbox_message;
	TextView googledrive_message;
	TextView pogoplug_message;
	TextView skydrive_message;
	TextView intro_text;
	
	ImageView box_view;
	ImageView dropbox_view;
	ImageView googledrive_view;
	ImageView pogoplug_view;
	ImageView skydrive_view;
	
	/**
	 * Support action bar; Up is enabled on it in onCreate so that onOptionsItemSelected receives
	 * android.R.id.home.
	 */
	static ActionBar actionbar;
	
    /**
     * Values the server returns in the "status" field of a scan reply; onProgressUpdate maps each
     * one to the matching ScanCloudAccountStatus, and doInBackground uses them to decide whether
     * to keep polling.
     */
    static String CloudScanStatusIdle = "idle";
    static String CloudScanStatusRequested = "requested";
    static String CloudScanStatusScanning = "scanning";
    static String CloudScanStatusProcessing = "processing";
    static String CloudScanStatusCancelling = "cancelling";
    static String CloudScanStatusCancelled = "cancelled";
    static String CloudScanStatusFinished = "finished";
    static String CloudScanStatusError = "error";
	
	/**
	 * Client-side scan state. Unknown has no server string: onProgressUpdate yields it for any
	 * unrecognised status, including the empty string used before a status has been read, and
	 * configureForActiveScan(false) resets to it.
	 */
	public enum ScanCloudAccountStatus {	
		Unknown,
    	Idle,
        Requested,
        Scanning,
        Processing,	       
        Cancelling,
        Cancelled,
        Finished,
        Error
	}
	
	/**
	 * Returns true for the four states in which a scan is still running on the server (Requested,
	 * Scanning, Processing, Cancelling) and false for Unknown, Idle and the end states Cancelled,
	 * Finished and Error. The click handlers use it to choose between offering a stop and offering
	 * a start, and displayMessageForScanStatus uses it to pick the layout.
	 */
	public static boolean is_scan_cloud_account_status_active (ScanCloudAccountStatus candidate_status) {
		boolean is_active = false;
		if (candidate_status == ScanCloudAccountStatus.Requested || 
				candidate_status == ScanCloudAccountStatus.Scanning ||
				candidate_status == ScanCloudAccountStatus.Processing || 
				candidate_status == ScanCloudAccountStatus.Cancelling) {
			is_active = true;
		}
		return is_active;
	}
    
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle icicle)
    {
    	super.onCreate(icicle);
    	oncreate = true;
    	// The static context is stored before any task is created; task callbacks and click
    	// handlers read it rather than the activity instance.
    	context = this;
    	
		setContentView(R.layout.importfromcloud_layout);
		
		ViewGroup vg = (ViewGroup) findViewById(R.id.parent);
		// Applies the app font to every TextView under the root view before the individual views
		// are looked up.
		Globals.setFontForAllTextViewsInHierarchy(vg);
		
		intro_text = (TextView) findViewById(R.id.importfromcloud_intro_text);

		// Each account has a row layout, a status image and a message line; configureForActiveScan
		// switches the rows and message lines between visible and gone.
		box_layout = (RelativeLayout) findViewById(R.id.importfromcloud_box_layout);
		dropbox_layout = (RelativeLayout) findViewById(R.id.importfromcloud_dropbox_layout);
		skydrive_layout = (RelativeLayout) findViewById(R.id.importfromcloud_skydrive_layout);
		googledrive_layout = (RelativeLayout) findViewById(R.id.importfromcloud_googledrive_layout);
		pogoplug_layout = (RelativeLayout) findViewById(R.id.importfromcloud_pogoplug_layout);
		
    	box_view = (ImageView)findViewById(R.id.importfromcloud_box_status);
    	dropbox_view = (ImageView)findViewById(R.id.importfromcloud_dropbox_status);
    	skydrive_view = (ImageView)findViewById(R.id.importfromcloud_skydrive_status);
    	googledrive_view = (ImageView)findViewById(R.id.importfromcloud_googledrive_status);
    	pogoplug_view = (ImageView)findViewById(R.id.importfromcloud_pogoplug_status);
    	
    	box_message = (TextView)findViewById(R.id.importfromcloud_box_message);
    	dropbox_message = (TextView)findViewById(R.id.importfromcloud_dropbox_message);
    	googledrive_message = (TextView)findViewById(R.id.importfromcloud_googledrive_message);
    	skydrive_message = (TextView)findViewById(R.id.importfromcloud_skydrive_message);
    	pogoplug_message = (TextView)findViewById(R.id.importfromcloud_pogoplug_message);

        actionbar = getSupportActionBar();
		
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
		
		// Starts with no known scan and the idle layout; configureForActiveScan(false) also sets
		// active_cid to an empty string, so the rows shown here are the accounts whose state is
		// "valid".
		active_status = ScanCloudAccountStatus.Unknown;
		configureForActiveScan(false);
    }
	
	/**
     * Called when the activity becomes visible.
     */
    @Override
    public void onStart()
    {
    	super.onStart();

        // Pauses 500 ms on the UI thread before the status check below is started.
        SystemClock.sleep(500);
        
		//Check status for any active scans, unless a check is still running
		if (start_or_status_task == null || start_or_status_task.getStatus() == AsyncTask.Status.FINISHED) {
			// An empty cid with start_scan false sends a plain status request; if the reply names
			// a cloud_id, doInBackground adopts it. show_dialog true puts up the please-wait
			// dialog until the first reply arrives.
			start_or_status_task = new importfromcloud_start_or_status("", false, true);
			start_or_status_task.execute();
		}
    }
    
    @Override
    public void onDestroy()
    {
    	   super.onDestroy();
    	   // cancel(true) interrupts the polling thread; a sleep between polls then throws
    	   // InterruptedException, and the isCancelled check at the top of the loop ends it. Once
    	   // cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no result dialogs
    	   // are built.
    	   start_or_status_task.cancel(true);
    }
    
    Boolean oncreate = false;
	/**
	 * Most recent start-or-status task; onStart checks it so that a second poll is not started
	 * while one is running, and startScanForCID replaces it.
	 */
	importfromcloud_start_or_status start_or_status_task;

	
	/**
	 * Shared scan state written by displayMessageForScanStatus and cleared by
	 * configureForActiveScan(false): the account being scanned, its message view, the last status,
	 * and the last detected and processed counts, which handleScanCancelledWithSuccessfulResult
	 * reuses to redisplay the row.
	 */
	String active_cid;
	TextView active_message;
	ScanCloudAccountStatus active_status;
	int number_of_videos_currently_detected;
	int number_of_videos_currently_processed;
	
	/**
	 * Maps a cloud account id to that account's message TextView by comparing it with each account
	 * id in Globals in turn. Returns null when nothing matches, as with the empty cid used before
	 * the server has named an account; cloud_id itself must not be null, since equals is called on
	 * it.
	 */
	public TextView messageTextViewForCID(String cloud_id) {
		TextView active_message = null;
		if (cloud_id.equals(Globals.user_boxstatus.id)) {
			active_message = box_message;
		}
		else if (cloud_id.equals(Globals.user_dropboxstatus.id)) {
			active_message = dropbox_message;
		}
		else if (cloud_id.equals(Globals.user_googledrivestatus.id)) {
			active_message = googledrive_message;
		}
		else if (cloud_id.equals(Globals.user_pogoplugstatus.id)) {
			active_message = pogoplug_message;
		}
		else if (cloud_id.equals(Globals.user_skydrivestatus.id)) {
			active_message = skydrive_message;
		}
		return active_message;
	}
	
	/**
	 * Records the given status, cid and counts as the active scan, then updates that account's
	 * message line. configureForActiveScan runs only when the status differs from the stored one,
	 * and for an inactive status it clears active_message, so the text update below is skipped.
	 * For example, a change from Scanning to Finished resets the screen to the idle layout without
	 * writing any text.
	 */
	public void displayMessageForScanStatus(ScanCloudAccountStatus status, String cid, int number_detected, int number_processed) {
		String message_text = "";
		boolean did_change_status = false;
		if (active_status != status) {
			did_change_status = true;
		}
		active_status = status;
		active_cid = cid;
		number_of_videos_currently_detected = number_detected;
		number_of_videos_currently_processed = number_processed;
		// Looked up before configureForActiveScan so that an active status can show this row; a
		// null result (unrecognised cid) skips the text update.
		active_message = messageTextViewForCID(active_cid);
		if (did_change_status) {
			// Runs only on a change, so repeated Scanning updates with new counts rewrite the text
			// without recomputing visibility.
			configureForActiveScan(is_scan_cloud_account_status_active(active_status));
		}
		
		if (active_message != null) {
			switch(status) {
				case Requested:
				{
					message_text = getString(R.string.importfromcloud_status_starting);
				    break;
				}
				// Scanning and Processing share one message chosen from the counts. 3 processed of
				// 10 detected uses the two-number added format; 2 processed with 1 detected uses
				// the single-added format with 2; 0 processed and 4 detected uses the found
				// format; 0 and 1 uses the single-found format; 0 and 0 falls back to the starting
				// text.
				case Scanning:
				case Processing:
				{
					if (number_processed > 0) {
						if (number_detected > 1) {
							message_text = 	String.format(getString(R.string.importfromcloud_status_videos_added_format), number_processed, number_detected);
						}
						else {
							message_text = 	String.format(getString(R.string.importfromcloud_status_one_video_added_format), number_processed);
						}
					}
					else {
						if (number_detected > 1) {
							message_text = 	String.format(getString(R.string.importfromcloud_status_videos_found_format), number_detected);
						}
						else if (number_detected > 0) {
							message_text = 	String.format(getString(R.string.importfromcloud_status_one_video_found_format), number_detected);
						}
						else {
							message_text = 	getString(R.string.importfromcloud_status_starting);
						}
					}
					
				    break;
				}
				case Cancelling:
				{
					message_text = getString(R.string.importfromcloud_status_cancelling);
				    break;
				}
				// Any other status leaves message_text empty, so the row's text is cleared.
				default:
				{
					break;
				}
			}
			
			active_message.setText(message_text);
		}
	    
	}
	
	/**
	 * Sets which account rows and message lines are visible. With a scan active, only the row
	 * whose id equals active_cid is shown and all five message views are made visible, so
	 * active_cid must already be set, as displayMessageForScanStatus does first. Otherwise the
	 * shared scan state is reset, a row is shown for each account whose state is "valid", and the
	 * message lines are hidden.
	 */
	public void configureForActiveScan(boolean isScanActive) {
		boolean isBoxLayoutVisible;
		boolean isDropboxLayoutVisible;
		boolean isGoogleDriveLayoutVisible;
		boolean isPogoplugLayoutVisible;
		boolean isSkyDriveLayoutVisible;

		if (isScanActive) {

			// Only the scanning account's row stays visible while a scan is active.
			isBoxLayoutVisible = active_cid.equals(Globals.user_boxstatus.id);
			isDropboxLayoutVisible = active_cid.equals(Globals.user_dropboxstatus.id);
			isGoogleDriveLayoutVisible = active_cid.equals(Globals.user_googledrivestatus.id);
			isPogoplugLayoutVisible = active_cid.equals(Globals.user_pogoplugstatus.id);
			isSkyDriveLayoutVisible = active_cid.equals(Globals.user_skydrivestatus.id);
			
			intro_text.setText(R.string.importfromcloud_intro_scan);
		}
		else {
			
			// Resetting the status to Unknown makes the next reported status count as a change in
			// displayMessageForScanStatus, and makes the click handlers offer a new scan rather
			// than a cancel.
			active_cid = "";
			active_status = ScanCloudAccountStatus.Unknown;
			active_message = null;
			
			// A row is shown only when that account's state string equals "valid".
			isBoxLayoutVisible = Globals.user_boxstatus.state.equals("valid");
			isDropboxLayoutVisible = Globals.user_dropboxstatus.state.equals("valid");
			isGoogleDriveLayoutVisible = Globals.user_googledrivestatus.state.equals("valid");
			isPogoplugLayoutVisible = Globals.user_pogoplugstatus.state.equals("valid");
			isSkyDriveLayoutVisible = Globals.user_skydrivestatus.state.equals("valid");
			
			intro_text.setText(R.string.importfromcloud_intro_no_scan);
		}

		box_layout.setVisibility(isBoxLayoutVisible ? View.VISIBLE : View.GONE);
		box_message.setVisibility(isScanActive ? View.VISIBLE : View.GONE);
		dropbox_layout.setVisibility(isDropboxLayoutVisible ? View.VISIBLE : View.GONE);
		dropbox_message.setVisibility(isScanActive ? View.VISIBLE : View.GONE);
		googledrive_layout.setVisibility(isGoogleDriveLayoutVisible ? View.VISIBLE : View.GONE);
		googledrive_message.setVisibility(isScanActive ? View.VISIBLE : View.GONE);
		pogoplug_layout.setVisibility(isPogoplugLayoutVisible ? View.VISIBLE : View.GONE);
		pogoplug_message.setVisibility(isScanActive ? View.VISIBLE : View.GONE);
		skydrive_layout.setVisibility(isSkyDriveLayoutVisible ? View.VISIBLE : View.GONE);
		skydrive_message.setVisibility(isScanActive ? View.VISIBLE : View.GONE);
	}

	/**
	 * Background task that can first ask the server to start a scan of one account, then polls the
	 * scan's status. It stops when the server gives no positive polling interval (which includes
	 * idle and every end status), when a request fails, or when the task is cancelled. Each reply
	 * reaches the UI thread as a four-string progress array: status, cid, detected count,
	 * processed count.
	 */
	public class importfromcloud_start_or_status extends AsyncTask<String, String, HTTPCalls.HTTPResponse> 
	{		
		/**
		 * The one-argument form leaves start_scan and show_dialog false, giving a status poll with
		 * no dialog.
		 */
		public importfromcloud_start_or_status(String cid) {
			this.cid = cid;
		}
		
		public importfromcloud_start_or_status(String cid, boolean start_scan, boolean show_dialog) {
			this.cid = cid;
			this.start_scan = start_scan;
			this.show_dialog = show_dialog;
		}
		
		boolean start_scan = false;
		boolean show_dialog = false;
		/**
		 * Counts completed loop passes; onPostExecute shows end-of-scan dialogs only after more
		 * than one pass.
		 */
		int number_of_polling_passes = 0;
		/**
		 * status holds the last status string from the server, empty until a successful status
		 * reply, and onPostExecute reads it again.
		 */
		String cid, status = "";
		/**
		 * polling is the server's interval in seconds between requests, and zero or less ends the
		 * loop. videos_detected comes from files_scanned and videos_processed from files_queued.
		 */
		int polling=0, videos_processed, videos_detected;
		ProgressDialog mydialog;
		/**
		 * Latest HTTP response; doInBackground returns it, so onPostExecute judges success by the
		 * last request made.
		 */
		HTTPCalls.HTTPResponse myresp;		

		@Override
		protected void onPreExecute() {
			if (show_dialog) {
				
				// Not cancelable, so the user waits until the first progress update, or the end of
				// the task, dismisses it.
				mydialog = new ProgressDialog(ImportFromCloud.this);
				mydialog.setMessage(getString(R.string.importfromcloud_please_wait_dialog_message));
				mydialog.setCancelable(false);
				mydialog.show();
				
				//Show for first iteration only
				show_dialog = false;
			}
		}

		@Override
		protected HTTPCalls.HTTPResponse doInBackground(String... arg0) {		
			while (true)
			{
				// Checked at the top of each pass so that cancel(true), which interrupts a sleep
				// below, stops the loop on the next pass instead of sending another request.
				if (isCancelled()) break;

				if (start_scan) 
				{
					// The request is repeated once after a fresh login if the server answers
					// 449.
					myresp = HTTPCalls.cloud_scan(cid, "request");
					//Try relogging in
					if (myresp.responsecode == 449) {
						HTTPCalls.request_login(Globals.user_username, Globals.user_password, null);
						myresp = HTTPCalls.cloud_scan(cid, "request");
					}

					// A 200 means the HTTP call worked; the JSON result flag decides whether the
					// scan was accepted. If result is false or the JSON cannot be parsed,
					// start_scan stays true and polling keeps its earlier value, so with the
					// initial 0 the loop ends after this pass and onPostExecute sees a 200 after a
					// single pass.
					if(myresp.responsecode == 200)
					{
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(myresp.response.toString()); 
							boolean result = jsonObject.getBoolean("result");
							if (result) {	
								if (jsonObject.has("polling_seconds")) {
									polling = jsonObject.getInt("polling_seconds");
								}
								else {
									polling = 0;
								}
								// Reported with zero counts so the row shows the starting message
								// while the server begins; clearing start_scan turns every later
								// pass into a status poll.
								publishProgress( new String[] { CloudScanStatusRequested, cid, "0", "0"} );
								start_scan = false;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							// Waits the server's interval before the first status poll; with 0 it
							// returns at once and the loop then ends.
							Thread.sleep(polling*1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else {
						// Any non-200 reply to the start request ends the loop with start_scan
						// still true, which onPostExecute uses to choose the start-failed toast.
						polling = 0;
					}
				}
				else 
				{
					// Polls the status for cid. When cid is empty and the reply carries a
					// cloud_id, that id is adopted, so later polls and the UI target that account.
					myresp = HTTPCalls.cloud_scan(cid, "status");
					//Try relogging in
					if (myresp.responsecode == 449) {
						HTTPCalls.request_login(Globals.user_username, Globals.user_password, null);
						myresp = HTTPCalls.cloud_scan(cid, "status");
					}

					if(myresp.responsecode == 200)
					{
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(myresp.response.toString()); 
							boolean result = jsonObject.getBoolean("result");
							if (result) {	
								if (cid.length()== 0 && jsonObject.has("cloud_id")) {
									cid = jsonObject.getString("cloud_id");
								}
								if (jsonObject.has("files_scanned")) {
									videos_detected = jsonObject.getInt("files_scanned");
								}
								else {
									videos_detected = 0;
								}
								if (jsonObject.has("files_queued")) {
									videos_processed = jsonObject.getInt("files_queued");
								}
								else {
									videos_processed = 0;
								}
								
								// Conditionally extract cloud account
								if (cid.length()== 0 && jsonObject.has("cloud_id")) {
									cid = jsonObject.getString("cloud_id");
								}

								if (jsonObject.has("polling_seconds")) {
									polling = jsonObject.getInt("polling_seconds");
								}
								else {
									polling = 0;
								}
								
								// getString throws JSONException if "status" is missing, which
								// skips the publish below for this pass; polling then keeps the
								// value just read.
								status = jsonObject.getString("status");
								// Idle and the three end states force polling to 0, so the loop
								// stops after publishing; the four active states, and any
								// unrecognised status, keep the server's interval.
								if (status.equals(CloudScanStatusIdle)) {
									polling = 0;
								}
								else if (status.equals(CloudScanStatusRequested) || 
										status.equals(CloudScanStatusScanning) ||
										status.equals(CloudScanStatusProcessing) ||
										status.equals(CloudScanStatusCancelling)) {
									// Scan still active: keep the server's polling interval
								}
								else if (status.equals(CloudScanStatusCancelled)) {
									polling = 0;
								}
								else if (status.equals(CloudScanStatusFinished)) {
									polling = 0;
								}
								else if (status.equals(CloudScanStatusError)) {
									polling = 0;
								}
							}

							// Published even when result is false; status and the counts then keep
							// their values from the last successful reply (initially empty and 0),
							// and onProgressUpdate maps an empty status to Unknown.
							String detected_string = Integer.toString(videos_detected);
							String processed_string = Integer.toString(videos_processed);
							publishProgress(new String[] { status, cid, detected_string, processed_string } );
						} 
						catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							// Example: a scanning reply with polling_seconds 5 sleeps 5000 ms
							// before the next poll; a finished reply sleeps 0 ms and the loop
							// exits.
							Thread.sleep(polling*1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else {
						// A failed status request ends the loop without counting a pass; because
						// start_scan is false here, onPostExecute shows the status-check-failed
						// toast.
						break;
					}
				}

				// Counted after each full pass; with polling at 0 or below the loop ends here, so
				// a single status reply of finished gives exactly one pass.
				number_of_polling_passes += 1;
				if (polling <= 0) {
					break;
				}
			}
			
			return myresp;
		}

		@Override
		protected void onProgressUpdate(String... Progress) {

			// Runs on the UI thread with the array built in doInBackground. The status is matched
			// against the server strings, and any other value, including an empty one, stays
			// Unknown.
			ScanCloudAccountStatus scan_status = ScanCloudAccountStatus.Unknown;
			String status_string = Progress[0];
			if (status_string.equals(CloudScanStatusIdle)) {
				scan_status = ScanCloudAccountStatus.Idle;
			}
			else if (status_string.equals(CloudScanStatusRequested)) {
				scan_status = ScanCloudAccountStatus.Requested;
			}
			else if (status_string.equals(CloudScanStatusScanning)) {
				scan_status = ScanCloudAccountStatus.Scanning;
			}
			else if (status_string.equals(CloudScanStatusProcessing)) {
				scan_status = ScanCloudAccountStatus.Processing;
			}
			else if (status_string.equals(CloudScanStatusCancelling)) {
				scan_status = ScanCloudAccountStatus.Cancelling;
			}
			else if (status_string.equals(CloudScanStatusCancelled)) {
				scan_status = ScanCloudAccountStatus.Cancelled;
			}
			else if (status_string.equals(CloudScanStatusFinished)) {
				scan_status = ScanCloudAccountStatus.Finished;
			}
			else if (status_string.equals(CloudScanStatusError)) {
				scan_status = ScanCloudAccountStatus.Error;
			}
			
			String status_cid = Progress[1];
			// The counts travel as decimal strings because the task's progress type is String, and
			// they are parsed back here.
			int status_videos_detected = Integer.parseInt(Progress[2]);
			int status_videos_processed = Integer.parseInt(Progress[3]);
			
			displayMessageForScanStatus(scan_status, status_cid, status_videos_detected, status_videos_processed);
			
			//Cancel the dialog for first pass
			if (mydialog != null) {
				mydialog.dismiss();
				mydialog = null;
			}
		}

		@Override
		protected void onPostExecute(HTTPCalls.HTTPResponse myresp) {	
			// myresp is the final response. A 200 means the loop ended normally, through polling 0
			// or a start request that was not accepted; any other code means the last request
			// failed.
			if(myresp.responsecode == 200)
			{
				//Only show dialogs on subsequent unsolicited or polling passes
				if (number_of_polling_passes > 1) {
					// Example: a poll that reads scanning and then finished makes two passes, so
					// the finished dialog appears; a poll at onStart that reads finished straight
					// away makes one pass and shows nothing, so a scan that had already ended when
					// the screen opened is not announced.
					if (status.equals(CloudScanStatusFinished)) {
						if (context != null) {
							//Display a dialog message that transfer has completed
							AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
				            myAlertDialog.setTitle(context.getString(R.string.importfromcloud_finished_dialogtitle)); 
				            // The message gives the number of files queued; with none queued, a
				            // separate no-videos message is used.
				            if (videos_processed > 0) {
				            	myAlertDialog.setMessage(String.format(context.getString(R.string.importfromcloud_finished_dialogmessage_format), videos_processed));
				            }
				            else {
				            	myAlertDialog.setMessage(context.getString(R.string.importfromcloud_finished_no_videos_dialogmessage)); 
				            }
				            myAlertDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() 
				            { 
				            	public void onClick(DialogInterface arg0, int arg1) 
				            	{ 
				            	} 
				            }); 
				            myAlertDialog.show();

							//Track stats
				            try {
				            	JSONObject props = new JSONObject();
				            	// Analytics event carrying the account's name and the final
				            	// counts, sent only when the finished dialog is built.
				            	props.put("Account", TransferVideos.get_cloudname(cid));
				            	props.put("Files Detected", videos_detected);
				            	props.put("Files Processed", videos_processed);
				            	Globals.mMixpanel.track("Cloud Account Scan Complete", props);
				            } catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					else if (status.equals(CloudScanStatusCancelled)) {
						if (context != null) {
							//Display a dialog message that the scan was cancelled
							AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
				            myAlertDialog.setTitle(context.getString(R.string.importfromcloud_cancelled_dialogtitle)); 
				            myAlertDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() 
				            { 
				            	public void onClick(DialogInterface arg0, int arg1) 
				            	{ 
				            	} 
				            }); 
				            myAlertDialog.show();
						}
					}
					else if (status.equals(CloudScanStatusError)) {
						//Display a dialog message that the scan failed
						AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
			            myAlertDialog.setTitle(context.getString(R.string.importfromcloud_error_dialogtitle)); 
			            myAlertDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() 
			            { 
			            	public void onClick(DialogInterface arg0, int arg1) 
			            	{ 
			            	} 
			            }); 
			            myAlertDialog.show();
					}
				}
			}
			else {
				String error_message;
				// start_scan is still true only when the start request never succeeded, so it
				// tells a failed start from a failed status check.
				if (start_scan) {
					error_message = context.getString(R.string.importfromcloud_scan_start_failed_message);
				}
				else {
					error_message = context.getString(R.string.importfromcloud_status_check_failed_message);
				}
				Toast toast = Toast.makeText(context, error_message, Toast.LENGTH_LONG);
				toast.show();
			}
			
			// Returns the screen to the idle layout once polling stops, whatever the outcome; a
			// scan still running on the server is picked up again by the next onStart.
			configureForActiveScan(false);
			
			// Covers runs that ended without publishing any progress, where onProgressUpdate never
			// dismissed the dialog.
			if (mydialog != null) {
				mydialog.dismiss();
			}
		}	
	}
	
	/**
	 * Background task that sends one cancel request for cid and reports whether the server
	 * accepted it. It does not stop the polling task, which goes on reporting whatever status the
	 * server returns.
	 */
	public class importfromcloud_cancel extends AsyncTask<String, String, HTTPCalls.HTTPResponse> 
	{	
		boolean show_dialog;
		String cid;
		ProgressDialog mydialog;
		HTTPCalls.HTTPResponse myresp;
		
		public importfromcloud_cancel(String cid, boolean show_dialog) {
			this.cid = cid;
			this.show_dialog = show_dialog;
		}
		
		@Override
		protected void onPreExecute() {
			if (show_dialog) {
				
				mydialog = new ProgressDialog(ImportFromCloud.this);
				mydialog.setMessage(getString(R.string.importfromcloud_please_wait_dialog_message));
				mydialog.setCancelable(false);
				mydialog.show();
				
				//Show for first iteration only
				show_dialog = false;
			}
		}

		@Override
		protected HTTPCalls.HTTPResponse doInBackground(String... arg0) {		
			// A 449 reply is answered by logging in with the stored credentials and repeating the
			// cancel once.
			myresp = HTTPCalls.cloud_scan(cid, "cancel");
			//Try relogging in
			if (myresp.responsecode == 449) {
				HTTPCalls.request_login(Globals.user_username, Globals.user_password, null);
				myresp = HTTPCalls.cloud_scan(cid, "cancel");
			}
			return myresp;
		}
		
		@Override
		protected void onPostExecute(HTTPCalls.HTTPResponse myresp) {	
			// Stays false for a non-200 reply, unparsable JSON or a false result flag, and each of
			// these leads to the unable-to-cancel dialog.
			boolean successful_result = false;
			if(myresp.responsecode == 200) {
				
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(myresp.response.toString()); 
					successful_result = jsonObject.getBoolean("result");
				} 
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			handleScanCancelledWithSuccessfulResult(successful_result);
			
			if (mydialog != null) {
				mydialog.dismiss();
			}
		}		
	}
	
	/**
	 * On success, redisplays the active account as Cancelling using the stored cid and counts;
	 * Cancelling counts as active, so the row stays visible and its text changes to the cancelling
	 * message. While the status is Cancelling, the click handlers answer with a please-wait toast.
	 */
	public void handleScanCancelledWithSuccessfulResult(boolean successful_result) {
		if (successful_result) {
			displayMessageForScanStatus(ScanCloudAccountStatus.Cancelling, active_cid, number_of_videos_currently_detected, number_of_videos_currently_processed);
		}
		else {
			//Display a dialog message that the scan could not be cancelled
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
            myAlertDialog.setTitle(getString(R.string.importfromcloud_unable_to_cancel_dialogtitle)); 
            myAlertDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() 
            { 
            	public void onClick(DialogInterface arg0, int arg1) 
            	{ 
            	} 
            }); 
            myAlertDialog.show();
		}
	}
	
	/**
	 * Replaces start_or_status_task with a task that first sends the start request and then polls,
	 * showing the please-wait dialog until the first reply.
	 */
	public void startScanForCID(String cid) {
		start_or_status_task = new importfromcloud_start_or_status(cid, true, true);
		start_or_status_task.execute();
	}
	
	public void cancelActiveScan() {
		importfromcloud_cancel mytask = new importfromcloud_cancel(active_cid, true);
		// From Honeycomb on, plain execute runs AsyncTasks one at a time on a shared serial
		// executor, so the cancel would wait behind the polling task's loop; the thread-pool
		// executor lets it run at once. Earlier versions already run tasks in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) mytask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); else mytask.execute();
	}
	
	/**
	 * Pattern shared by all five account handlers. While cancelling, a please-wait toast is shown.
	 * While a scan is active, a stop dialog appears whose confirm cancels the scan held in
	 * active_cid. Otherwise a start dialog appears whose confirm starts a scan of this account's
	 * id. A scan-requested event is tracked as soon as the start dialog is shown, and a
	 * scan-started event only on confirm.
	 */
	public void onClickHandleBox(View button) {
		//Handle click when attempting to cancel
		if (active_status == ScanCloudAccountStatus.Cancelling) {
			Toast.makeText(context, getString(R.string.importfromcloud_please_wait_dialog_message), Toast.LENGTH_LONG).show();
		}
		else if (is_scan_cloud_account_status_active(active_status)) {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle(getString(R.string.importfromcloud_stop_import_dialog_title));
			myAlertDialog.setMessage(getString(R.string.importfromcloud_stop_import_box_dialog_message));
			myAlertDialog.setPositiveButton(getString(R.string.importfromcloud_stop_import_dialog_positive_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {
					cancelActiveScan();
				}
			});
			myAlertDialog.setNegativeButton(getString(R.string.importfromcloud_stop_import_dialog_negative_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			myAlertDialog.show();

		}
		else {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle(getString(R.string.importfromcloud_start_import_dialog_title));
			myAlertDialog.setMessage(getString(R.string.importfromcloud_start_import_box_dialog_message));
			myAlertDialog.setPositiveButton(getString(R.string.importfromcloud_start_import_dialog_positive_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {
					startScanForCID(Globals.user_boxstatus.id);
					//Track stats
			        try {
			        	// Event properties are built from a fixed JSON literal naming the account.
			        	JSONObject props = new JSONObject("{\"Account\":\"Box\"}");
			        	Globals.mMixpanel.track("Cloud Account Scan Started", props);
			        } catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
			myAlertDialog.setNegativeButton(getString(R.string.importfromcloud_start_import_dialog_negative_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			myAlertDialog.show();
			
			//Track stats
	        try {
	        	JSONObject props = new JSONObject("{\"Account\":\"Box\"}");
	        	Globals.mMixpanel.track("Cloud Account Scan Requested", props);
	        } catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same flow as onClickHandleBox, using the Dropbox account id and dialog messages.
	 */
	public void onClickHandleDropbox(View button) {
		//Handle click when attempting to cancel
		if (active_status == ScanCloudAccountStatus.Cancelling) {
			Toast.makeText(context, getString(R.string.importfromcloud_please_wait_dialog_message), Toast.LENGTH_LONG).show();
		}
		else if (is_scan_cloud_account_status_active(active_status)) {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle(getString(R.string.importfromcloud_stop_import_dialog_title));
			myAlertDialog.setMessage(getString(R.string.importfromcloud_stop_import_dropbox_dialog_message));
			myAlertDialog.setPositiveButton(getString(R.string.importfromcloud_stop_import_dialog_positive_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {
					cancelActiveScan();
				}
			});
			myAlertDialog.setNegativeButton(getString(R.string.importfromcloud_stop_import_dialog_negative_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			myAlertDialog.show();

		}
		else {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle(getString(R.string.importfromcloud_start_import_dialog_title));
			myAlertDialog.setMessage(getString(R.string.importfromcloud_start_import_dropbox_dialog_message));
			myAlertDialog.setPositiveButton(getString(R.string.importfromcloud_start_import_dialog_positive_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {
					startScanForCID(Globals.user_dropboxstatus.id);
					//Track stats
			        try {
			        	JSONObject props = new JSONObject("{\"Account\":\"Dropbox\"}");
			        	Globals.mMixpanel.track("Cloud Account Scan Started", props);
			        } catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			myAlertDialog.setNegativeButton(getString(R.string.importfromcloud_start_import_dialog_negative_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			myAlertDialog.show();
			
			//Track stats
	        try {
	        	JSONObject props = new JSONObject("{\"Account\":\"Dropbox\"}");
	        	Globals.mMixpanel.track("Cloud Account Scan Requested", props);
	        } catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same flow as onClickHandleBox, using the Google Drive account id and dialog messages.
	 */
	public void onClickHandleGoogleDrive(View button) {
		//Handle click when attempting to cancel
		if (active_status == ScanCloudAccountStatus.Cancelling) {
			Toast.makeText(context, getString(R.string.importfromcloud_please_wait_dialog_message), Toast.LENGTH_LONG).show();
		}
		else if (is_scan_cloud_account_status_active(active_status)) {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle(getString(R.string.importfromcloud_stop_import_dialog_title));
			myAlertDialog.setMessage(getString(R.string.importfromcloud_stop_import_googledrive_dialog_message));
			myAlertDialog.setPositiveButton(getString(R.string.importfromcloud_stop_import_dialog_positive_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {
					cancelActiveScan();
				}
			});
			myAlertDialog.setNegativeButton(getString(R.string.importfromcloud_stop_import_dialog_negative_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			myAlertDialog.show();

		}
		else {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle(getString(R.string.importfromcloud_start_import_dialog_title));
			myAlertDialog.setMessage(getString(R.string.importfromcloud_start_import_googledrive_dialog_message));
			myAlertDialog.setPositiveButton(getString(R.string.importfromcloud_start_import_dialog_positive_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {
					startScanForCID(Globals.user_googledrivestatus.id);
					//Track stats
			        try {
			        	JSONObject props = new JSONObject("{\"Account\":\"Google Drive\"}");
			        	Globals.mMixpanel.track("Cloud Account Scan Started", props);
			        } catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
			myAlertDialog.setNegativeButton(getString(R.string.importfromcloud_start_import_dialog_negative_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			myAlertDialog.show();
			
			//Track stats
	        try {
	        	JSONObject props = new JSONObject("{\"Account\":\"Google Drive\"}");
	        	Globals.mMixpanel.track("Cloud Account Scan Requested", props);
	        } catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same flow as onClickHandleBox, using the Pogoplug account id and dialog messages.
	 */
	public void onClickHandlePogoplug(View button) {
		//Handle click when attempting to cancel
		if (active_status == ScanCloudAccountStatus.Cancelling) {
			Toast.makeText(context, getString(R.string.importfromcloud_please_wait_dialog_message), Toast.LENGTH_LONG).show();
		}
		else if (is_scan_cloud_account_status_active(active_status)) {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle(getString(R.string.importfromcloud_stop_import_dialog_title));
			myAlertDialog.setMessage(getString(R.string.importfromcloud_stop_import_pogoplug_dialog_message));
			myAlertDialog.setPositiveButton(getString(R.string.importfromcloud_stop_import_dialog_positive_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {
					cancelActiveScan();
				}
			});
			myAlertDialog.setNegativeButton(getString(R.string.importfromcloud_stop_import_dialog_negative_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			myAlertDialog.show();

		}
		else {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle(getString(R.string.importfromcloud_start_import_dialog_title));
			myAlertDialog.setMessage(getString(R.string.importfromcloud_start_import_pogoplug_dialog_message));
			myAlertDialog.setPositiveButton(getString(R.string.importfromcloud_start_import_dialog_positive_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {
					startScanForCID(Globals.user_pogoplugstatus.id);
					//Track stats
			        try {
			        	JSONObject props = new JSONObject("{\"Account\":\"Pogoplug\"}");
			        	Globals.mMixpanel.track("Cloud Account Scan Started", props);
			        } catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
			myAlertDialog.setNegativeButton(getString(R.string.importfromcloud_start_import_dialog_negative_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			myAlertDialog.show();
			
			//Track stats
	        try {
	        	JSONObject props = new JSONObject("{\"Account\":\"Pogoplug\"}");
	        	Globals.mMixpanel.track("Cloud Account Scan Requested", props);
	        } catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same flow as onClickHandleBox, using the SkyDrive account id and dialog messages.
	 */
	public void onClickHandleSkyDrive(View button) {	
		//Handle click when attempting to cancel
		if (active_status == ScanCloudAccountStatus.Cancelling) {
			Toast.makeText(context, getString(R.string.importfromcloud_please_wait_dialog_message), Toast.LENGTH_LONG).show();
		}
		else if (is_scan_cloud_account_status_active(active_status)) {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle(getString(R.string.importfromcloud_stop_import_dialog_title));
			myAlertDialog.setMessage(getString(R.string.importfromcloud_stop_import_skydrive_dialog_message));
			myAlertDialog.setPositiveButton(getString(R.string.importfromcloud_stop_import_dialog_positive_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {
					cancelActiveScan();
				}
			});
			myAlertDialog.setNegativeButton(getString(R.string.importfromcloud_stop_import_dialog_negative_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			myAlertDialog.show();

		}
		else {
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle(getString(R.string.importfromcloud_start_import_dialog_title));
			myAlertDialog.setMessage(getString(R.string.importfromcloud_start_import_skydrive_dialog_message));
			myAlertDialog.setPositiveButton(getString(R.string.importfromcloud_start_import_dialog_positive_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {
					startScanForCID(Globals.user_skydrivestatus.id);
					//Track stats
			        try {
			        	JSONObject props = new JSONObject("{\"Account\":\"Microsoft SkyDrive\"}");
			        	Globals.mMixpanel.track("Cloud Account Scan Started", props);
			        } catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			myAlertDialog.setNegativeButton(getString(R.string.importfromcloud_start_import_dialog_negative_title), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			myAlertDialog.show();
			
			//Track stats
	        try {
	        	JSONObject props = new JSONObject("{\"Account\":\"Microsoft SkyDrive\"}");
	        	Globals.mMixpanel.track("Cloud Account Scan Requested", props);
	        } catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Up/home returns to the parent activity with a slide-in-left and fade-out transition; other
	 * items are passed to the base class.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
