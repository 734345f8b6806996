/*
 * Runs one queued file upload from the upload cache and keeps a status-bar notification and the
 * cache entry in step with its progress. onStartCommand reads the file path and the count of
 * blocks already sent into static fields and posts the notification. onHandleIntent then marks the
 * cache entry as uploading and starts AsyncUpload. The static fields are shared with the static
 * helpers, which other code calls while the upload runs to update the notification, record
 * progress, pause, or hand over to NextUpload when an upload stops. Every notification uses the
 * same tag and id, so each post replaces the previous one.
 */
package com.gardatix.apicalls;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class UploadService extends IntentService {
	
	/**
	 * Key into Globals.home_uploadCache for the file being uploaded; overwritten by each
	 * onStartCommand.
	 */
	static String file_path;
	/**
	 * Count of blocks already uploaded, used to resume; 0 when the intent carries no such extra.
	 */
	static long last_uploaded;
	/**
	 * Shared builder reused by UpdateNotification; assigned in onStartCommand or pauseAsynctask.
	 */
	static NotificationCompat.Builder builder;	
	static Boolean upload_ok;
	static NotificationManager nm;

        // Servei intern que gestiona diferents upload's (desde la cache de puja)
	public UploadService() {
		super("UploadService");	
	}
//File: path de l'arxiu que entra per cridar al servei (i es posa al uploadcache)
// last_uploaded: blocs que ja est pujats -> si no ve a l'intent es posa 0 
	@Override
	protected void onHandleIntent(Intent intent) {
		// Nothing starts when the path has no cache entry; only an error is logged.
		if (Globals.home_uploadCache.containsKey(file_path)){ 
			Log.d("mylogs", "UploadService. upload. Start Service(): my file path is in home_uploadCache - everything ok"); 
			Globals.home_uploadCache.get(file_path).status = getString(R.string.upload_uploading);
			Globals.home_uploadCache.get(file_path).uploading = true; 
			Globals.home_uploadCache.get(file_path).progress = ""; 		
			
			// Començam el asyncupload
			
			Globals.activity_upload_ok = true;
			Log.d("mylogs","UploadService, onHandleIntent Starting asyncupload for file " + file_path + ", with last_uploaded=" + last_uploaded);
			// Both branches pass the same path, resume point and the entry's latitude and
			// longitude; they differ only in the executor used.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				// executor serie: mentre es puja un arxiu no se'n pugen dos
				Globals.upload_task = 
						new AsyncUpload(file_path, last_uploaded,Globals.home_uploadCache.get(file_path).latitude,Globals.home_uploadCache.get(file_path).longitude).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			} else {
				Globals.upload_task = new AsyncUpload(file_path, last_uploaded,
						Globals.home_uploadCache.get(file_path).latitude,Globals.home_uploadCache.get(file_path).longitude).execute();
			}
			
		} else {Log.e("mylogs", "UploadService. Upload not found"); }
		

	}

	@Override
	public void onDestroy() {
		// An upload still running clears the flag itself when it ends (UploadStatus, onCancelled).
		if (!Globals.activity_upload_ok && Globals.home_uploadCache.containsKey(file_path)){
			Globals.home_uploadCache.get(file_path).uploading = false; }
		Log.d("mylogs", "UploadService. Finished service. On destroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("mylogs", "UploadService. Intent service onstartcommand");

		// The fields are set before super.onStartCommand queues the intent, so onHandleIntent sees
		// this intent's values.
		last_uploaded = intent.getLongExtra("last_uploaded", 0);
		file_path = intent.getStringExtra("file_path");

		Log.d("mylogs", "UploadService. last_uploaded: " + last_uploaded
				+ ", file_path: " + file_path);
		// Tapping the notification brings Home to the front, reusing an existing instance instead
		// of stacking a new one.
		Intent i = new Intent(this, Home.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Log.e("mylogs", "ONSTARTCOMMAND!");
		// setOngoing(true) keeps this notification from being swiped away while the upload is
		// shown as running.
		builder = new NotificationCompat.Builder(this)
				.setTicker("Gardatix: Video Uploading")
				.setSmallIcon(R.drawable.ic_action_search)
				.setContentTitle(getString(R.string.notify_uploadingtitle))
				.setContentText(getString(R.string.notify_uploadingtext))
				.setOnlyAlertOnce(true).setAutoCancel(true).setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, i, 0));

		nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify("direct_tag", 12345, builder.getNotification());
		Log.d("mylogs", "Builder notification " + builder.toString());
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels the running upload task with interruption, aborts the shared HTTP request on a
	 * background AsyncTask, then replaces the notification with a paused notice.
	 */
	static void pauseAsynctask() {
		Log.d("mylogs","UploadService. We are pausing Asynctask");
		if (Globals.upload_task != null) {
			Globals.upload_task.cancel(true);
		}
		UploadService.abortAsync mytask = new abortAsync();
		mytask.execute();

		// Logged-out users are sent to DoLogin on tap and logged-in users to Home; neither paused
		// notice is ongoing, so both can be dismissed.
		if (!Globals.user_logged_in) { // No estas loggat
			Log.d("mylogs", "UploadService. pauseAsynctask. We have logged out. Ten vas al DoLogin");

			Intent i = new Intent(Globals.context, DoLogin.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Log.e("mylogs", "ONSTARTCOMMAND! if logout");
			builder = new NotificationCompat.Builder(Globals.context)
					.setTicker("Gardatix: File Upload")
					.setSmallIcon(R.drawable.ic_action_search)
					.setContentTitle("Upload Paused")
					.setContentText("User logged out").setOnlyAlertOnce(true)
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(Globals.context, 0, i, 0));
			nm = (NotificationManager) Globals.context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify("direct_tag", 12345, builder.getNotification());
		} else {
			Intent i = new Intent(Globals.context, Home.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder = new NotificationCompat.Builder(Globals.context)
					.setTicker("Gardatix: File Upload")
					.setSmallIcon(R.drawable.ic_action_search)
					.setContentTitle("Upload Paused")
					.setContentText("Touch to go to gardatix").setOnlyAlertOnce(true)
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(Globals.context, 0, i, 0));
			nm = (NotificationManager) Globals.context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify("direct_tag", 12345, builder.getNotification());
		}
	}

        // Update de la Notification de la barra i de l'estat a la UploadCache
        // I tb s´fa l´intent si existeix home
        static void UpdateNotification(String title, String text) {
	    // Send the update broadcast even when on TV
	    
		if (Globals.isTV || Globals.isMagicbox) {
		    // On TV or Magicbox devices only the ticker changes; title and text stay as they were.
		    builder.setOngoing(true);
		    builder.setTicker("Video Uploading: " + title);
		}
		else {

		    builder.setContentTitle(title);
		    // The text is prefixed with the queue size, e.g. 3 queued and text "40%" give "File
		    // 1/3 40%".
		    builder.setContentText("File 1/" + Globals.UploadQueue.size() + " " + text);
		    Log.d("mylogs", "UploadService. UpdateNotification. " + title);
		    Log.d("mylogs", "UploadService. UpdateNotification. File 1/"+ Globals.UploadQueue.size() + " " + text);
		}

		// When the title matches the cloud-full string, the notification points to ViewClouds
		// instead of Home.
		if (title.equals(Globals.context.getResources().getString(R.string.asyncupload_cloudfull))) {
			builder.setContentText("Configure Clouds");
			Intent i = new Intent(Globals.context, ViewClouds.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP	| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			builder.setContentIntent(PendingIntent.getActivity(Globals.context,	0, i, 0));

		} else {
		        Intent i = new Intent(Globals.context, Home.class);
			Log.e("mylogs", "UploadService. " + title + "!= You have no cloud space left. Intent a Home");
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(Globals.context, 0, i, 0));
		}
		// Relies on builder and nm having been set by onStartCommand or pauseAsynctask.
		nm.notify("direct_tag", 12345, builder.getNotification());
		// The title is also stored as the entry's progress, but only while the cache still holds
		// the entry.
		if (!Globals.home_uploadCache.containsKey(file_path)){ 
			Log.e("mylogs", "UploadService. UpdateNotification. The video was cleared before stopped to upload. If tot comentat."); 
			}
		else{
                        // Actualitza el progress de la UploadCache amb el titolet
                        Globals.home_uploadCache.get(file_path).progress = title;
			Log.d("upload", "Upload Service: UPdate Notification -> Title is " + title);
		}
		if (Home.context != null) { // Si l'activity existeix
		    Intent i = new Intent("RefreshData"); //Notificacio de l´intent perquè es refresquin les llistes
		    i.putExtra("status", "Refresh");
		    i.putExtra("filepath", file_path);
		    Log.v("mylogs", "UploadService. UpdateNotification. INTENT NO SE A ON");
		    Home.context.sendBroadcast(i);
		} else	Log.d("upload", "Home does not exist");
		
	}

	/**
	 * Keeps the resume point both in the static field and in the cache entry; expects the cache to
	 * still hold an entry for file_path.
	 */
	static void set_lastuploaded(long last) {
		last_uploaded = last;
		// Tenim a la UploadCache la variable last_upload que la usem que guardi
		// el valor.
		Globals.home_uploadCache.get(file_path).last_upload = last_uploaded;
	}

	/**
	 * Called when the file's upload stops: clears the uploading flag, tells Home to refresh with
	 * status FinishedUpload, and starts NextUpload unless the cloud is marked full.
	 */
	static void UploadStatus(){
		Log.d("mylogs", "UploadService. UploadingStatus is called when file upload has stopped");
		
		if (Globals.home_uploadCache.containsKey(file_path)){ 
			Globals.home_uploadCache.get(file_path).uploading = false;
			} 
		if (Home.context != null){
		Intent i = new Intent("RefreshData"); //Notificacio de l´intent perquè es refresquin les llistes
	    i.putExtra("status","FinishedUpload"); 	    
	    Home.context.sendBroadcast(i);
		}
		if (Globals.CloudFull == false)
		{
			Intent i = new Intent(Globals.context, NextUpload.class);
			Globals.context.startService(i);
		}
		
	}

	/**
	 * Aborts Globals.request, when set, on a background thread rather than on the caller's.
	 */
	static class abortAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			Log.e("mylogs", "UploadService. abortAsync, Globals.request=" + Globals.request);
			Log.d("AsyncTask", "abortAsync");
			if (Globals.request != null) {		
				Globals.request.abort();
			}
			return null;
		}

	}
}
