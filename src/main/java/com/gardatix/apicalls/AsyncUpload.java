/*
 * Uploads one file in byte-range chunks on a background thread. The constructor turns the path
 * into a File, measures it and picks a chunk size. doInBackground then sends [start, end) slices
 * through execute_file_upload until the file is done, the task is cancelled or the server answers
 * badly. execute_file_upload reads the slice and posts it with HTTPCalls.file_upload, logging in
 * again and retrying once on 449. On success it records the server's hash and progress and adapts
 * the chunk size through update_chunk. Offsets, the hash and the chunk index are static, and they
 * are shared through Globals.home_uploadCache, whose entries are keyed by the URL-encoded path;
 * onPostExecute reads them to mark the file ready to resume or uploaded.
 */
package com.gardatix.apicalls;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncUpload extends AsyncTask<Void, String, Void> {
	/**
	 * Bytes the server says it already holds, parsed from a 416 reply; it is null until the first
	 * 416. Being static, it keeps its value across tasks.
	 */
	static Long filesize;
	int i = 0;

	String ns = Context.NOTIFICATION_SERVICE;

	/**
	 * Table of chunk sizes, from 2 MiB at index 0 down to 128 KiB at index 3. It is static and
	 * rebuilt by every constructor.
	 */
	static long chunk_size[];
	/**
	 * Current index into chunk_size. It is copied from Globals.chunk_index at construction and
	 * changed by update_chunk.
	 */
	static int chunk_index;
	Long latitude;
	Long longitude;

	Long start_upload;
	Long filelength;
	String filePath = "";

	/**
	 * Server hash of the file being uploaded, set by execute_file_upload and copied into the cache
	 * entry by doInBackground.
	 */
	static String uploadhash = "";

	File myfile;
	/**
	 * Byte offset just past the last chunk the server accepted. onPostExecute compares it with
	 * filelength to decide whether the file is complete.
	 */
	static Long last_uploaded = 0L;

	public AsyncUpload(String mmfilepath, long mstart_upload, long latit, long longit) {
		start_upload = mstart_upload;
		try {
			// filePath is the URI's path part; on a syntax error it keeps its initial value. The
			// key is URLEncoder's form, whose "+" stands for a space.
			filePath = new URI(mmfilepath.replace("+", "%20")).getPath();
			Log.d("filePath",""+filePath);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		myfile = new File(filePath);
		// File.length() is 0 for a file that cannot be found, which onPostExecute treats as not
		// uploaded.
		filelength = myfile.length();
		chunk_size = new long[4];
		chunk_size[0] = 2097152;// 2048*1024;
		chunk_size[1] = 1048576;// 1024*1024;
		chunk_size[2] = 524288;// 512*1024;
		chunk_size[3] = 131072;// 128*1024;
		// Taking the index from Globals lets a size lowered after a timeout, or tuned by
		// update_chunk, carry over to the next task.
		chunk_index = Globals.chunk_index;

		latitude = latit;
		longitude = longit;

		// Reset so that this task's doInBackground runs its loop; the loop sets it back to true
		// when it ends.
		Globals.alreadyuploaded=false;
	}

	protected void onPreExecute(Context context) {
	}

	/**
	 * Runs on the UI thread: upload prefs are saved before each notification update, so the latest
	 * offsets are persisted as progress is shown.
	 */
	@Override
	protected void onProgressUpdate(String... myupdate) {
		
		MainActivity.save_upload_prefs(Globals.context);
		UploadService.UpdateNotification(myupdate[0],"Touch to go to Gardatix");
	}

	@Override
	protected Void doInBackground(Void... params) {

		if (!Globals.alreadyuploaded){// do not run the upload again once it has finished
			Long start = start_upload;
			Long end = start_upload;
			last_uploaded = start_upload;
			// This local shadows the static array; AsyncUpload.chunk_size still names the array.
			Long chunk_size = AsyncUpload.chunk_size[AsyncUpload.chunk_index];

			Log.d("outOfMemoryError","AsyncUpload. This is a new asyncupload call for file "
							+ myfile.getName() + " from: " + start
							+ " to " + end);

			HTTPCalls.HTTPResponse myresp = new HTTPCalls.HTTPResponse(0, "");

			while (start < filelength && !this.isCancelled()) {
				
				// end=start+chunk
				chunk_size = AsyncUpload.chunk_size[AsyncUpload.chunk_index];
				
				Log.d("outOfMemoryError","AsyncUpload. chunk_size: " + chunk_size);
				Log.d("outOfMemoryError","AsyncUpload. start: " + start);
				Log.d("outOfMemoryError","AsyncUpload. end: " + end);
				// end grows from the previous end, not from start. For a 3000000-byte file at 2
				// MiB: the first pass sends 0..2097152, and after a 200 the next end is 4194304,
				// which is clamped to 3000000.
				end = end + chunk_size;
				Log.d("outOfMemoryError","AsyncUpload. end= end + chunk= " + end);
				if (end > filelength) {
					// last upload
					end = filelength;
				}
				
				Log.d("mylogs","AsyncUpload. filelenght= " + filelength);
				try {

					myresp = execute_file_upload(myfile, filelength, filePath,
							start, end, myfile.getName(), latitude, longitude);
					Log.d("outOfMemoryError","AsyncUpload. Despres d'execute_file_upload. This is a new asyncupload chunk  "
									+ myfile.getName()
									+ " from: "
									+ start
									+ " to "
									+ end
									+ ". Response: "
									+ myresp.responsecode);

				} catch (IOException e) {
					e.printStackTrace();
					myresp.response = Globals.context.getString(R.string.asyncupload_error);
					break;
				}

				// -2 means a read timeout or no connection; the message is shown and the loop
				// stops, leaving the offset for a later resume.
				if (myresp.responsecode == -2) {
					publishProgress(myresp.response);
					Log.e("upload",
							"AsyncUpload, Internet too slow or internet disconnected");
					break;
				} else if (myresp.responsecode == 200
						|| myresp.responsecode == 416
						|| myresp.responsecode == 403) {

					// On 200 the window moves forward. If the file's cache entry has gone, a
					// delete message is published and sending stops.
					if (myresp.responsecode == 200) {
						Log.d("upload",
								"AsyncUpload. Continue with the upload "
										+ myresp.responsecode);
						start = end;
						last_uploaded = end;
						if (Globals.home_uploadCache.containsKey(URLEncoder.encode(filePath))){
							Globals.home_uploadCache
								.get(URLEncoder.encode(filePath)).last_upload = end;
						}else{
							publishProgress(Globals.context.getString(R.string.asyncupload_delete));
							break;
						}
						// Copies the hash that execute_file_upload stored into this file's cache
						// entry.
						if (uploadhash != null && !uploadhash.equals("")) {
							Globals.home_uploadCache
									.get(URLEncoder.encode(filePath)).hash = uploadhash;
						}

						// Publishes the "NN% (X KiB/s)" text that execute_file_upload put in the
						// response.
						publishProgress(myresp.response);
					} else if (myresp.responsecode == 416) {
						// On 416 the server reports how much it holds. If that is behind start,
						// both offsets move back to it; for example, start 4194304 with filesize
						// 3000000 resends from 3000000. Otherwise end is set to start, so the next
						// pass sends one chunk from start.
						if (filesize != null) {
							if (filesize < start) {
								start = filesize;
								last_uploaded = filesize;
								end = filesize;
							} else {
								// upload a little bit from where we at (not
								// from the start)
								end = start;
								last_uploaded = start;
							}
						}
						Log.e("outOfMemoryError","at asyncupload doinbackground. Restarting upload from asyncupload due to an 416 error from "
										+ start);
					} else if (myresp.responsecode == 403) {
						// User's cloud storage is full

						Globals.CloudFull = true;
						publishProgress(Globals.context.getString(R.string.asyncupload_cloudfull));
						break;
					}

					Log.e("upload", "START= " + start + ", LAST_UPLOADED= "
							+ last_uploaded);

				} else {
					// Any other code, -1 included, ends the loop without publishing anything.
					Log.e("upload", "AsyncUpload, do nothing");
					break;
				}

			}
			// Set whatever ended the loop, so this task never repeats it; only a new AsyncUpload
			// resets it.
			Globals.alreadyuploaded=true;
			return null;
		}
		
		return null;
	}
	
	@Override
	protected void onCancelled(){
		
		// After a cancel AsyncTask calls this instead of onPostExecute, so the entry is left
		// paused and not uploading here.
		Log.d("upload", "AsyncUpload: onCancelled");
		
		if (Globals.home_uploadCache.get(URLEncoder.encode(filePath))!=null){
			Globals.home_uploadCache.get(URLEncoder.encode(filePath)).uploading = false;
			Globals.home_uploadCache.get(URLEncoder.encode(filePath)).status = Globals.context
					.getString(R.string.upload_pause);
		}
		Globals.activity_upload_ok=false;
		
		
	}

	@Override
	protected void onPostExecute(Void result) {
		// Cleared on both the unfinished and the finished path.
		Globals.activity_upload_ok=false;
		
		Log.d("upload","AsyncUpload, onPostExecute. FILE UPLOADING HAS BEEN STOPPED. Last uploaded " + last_uploaded + " and Filelength " + filelength);
		// An unfinished upload keeps its offset for resuming, unless its entry was paused. A file
		// that could not be read (length 0) sent nothing, so it is not uploaded either.
		if (last_uploaded < filelength || filelength == 0) {
		
			
			// The resume offset is also kept in Globals, for the next start.
			Globals.activity_last_uploaded=last_uploaded;
			Log.d("upload","AsyncUpload, onPostExecute. Globals.activity_last_uploaded=last_uploaded= " + last_uploaded);
			
			
			// Only an entry that is not paused is moved to the ready status and given the offset.
			if (Globals.home_uploadCache.containsKey(URLEncoder.encode(filePath))
					&& !Globals.home_uploadCache
							.get(URLEncoder.encode(filePath)).status
							.equals(Globals.context.getString(R.string.upload_pause))) {
				
				Globals.home_uploadCache
						.get(URLEncoder.encode(filePath)).last_upload = last_uploaded;
				Globals.home_uploadCache.get(URLEncoder.encode(filePath))
						.status = Globals.context.getString(R.string.upload_ready);
				Log.e("upload", "AsyncUploadStatus. STATUS: "
						+ Globals.home_uploadCache.get(URLEncoder.encode(filePath)).status);
			}

		} else {

			// Reached only when last_uploaded is at least filelength and the file length is not 0.
			Log.e("upload", "File uploaded ok. Globals.UploadQueue= " + Globals.UploadQueue.toString());
			Globals.alreadyuploaded=true;
			
			if (Globals.UploadQueue!=null && Globals.UploadQueue.size()>0){
				// Removes the entry named by Globals.presentfiletoupload, assumed to be this file.
				Globals.UploadQueue.remove(Globals.presentfiletoupload);
				Log.d("upload", "Removed video from upload queue. Upload queue size is " + Globals.UploadQueue.size());
				Log.d("upload", "upload queue " + Globals.UploadQueue.toString());
			}
			
			String message= "File uploaded correctly";
			
			Log.d("mixpanel", "Received Broadcast Finished Upload");
			Globals.mMixpanel.track("Upload Video", null);
		
			UploadService.UpdateNotification(message,"Touch to go to Gardatix");

			// Cleared so the next upload starts from offset 0.
			Globals.activity_last_uploaded=0L;
			
			if (Globals.home_uploadCache
					.containsKey(URLEncoder.encode(filePath))) {
				Log.d("upload", "Updated video in home_uploadCache");
				// Marks the entry uploaded with its final offset and saves prefs at once, so the
				// state survives a restart.
				Globals.home_uploadCache.get(URLEncoder.encode(filePath))
						.status = Globals.context.getString(R.string.upload_uploaded);
				Globals.home_uploadCache.get(URLEncoder.encode(filePath)).last_upload = last_uploaded;
				Log.d("upload","SAVING_PREFS");
				MainActivity.save_upload_prefs(Globals.context);
			} else
				Log.d("upload", "Video was not in home_uploadCache");
		}
		
		// Runs on both paths so the upload service can react to the new state.
		UploadService.UploadStatus();
	}
	
	/**
	 * Sends bytes [start, end) of the file and returns the server's reply. On 200 the response
	 * text is replaced by a progress string. Side effects are on the static last_uploaded,
	 * uploadhash and filesize, Globals.chunk_index and the cache entry.
	 */
	public static HTTPCalls.HTTPResponse execute_file_upload(File myfile, Long filelength,
			String path, Long start, Long end, String name, Long latitude,
			Long longitude) throws IOException{
		
		Log.d("outOfMemoryError","myfile: " + myfile + ", filelength: " + filelength + ", path: " + path + ", start: " + start + ", end: " + end + ", name: " + name + ", latitude: " + latitude + ", longitude: " + longitude );

		int istart,iend;
		// The slice math is done in int, so offsets must stay below 2^31 bytes.
		istart = start.intValue();
		iend = end.intValue();
		
		// startTime is taken before the disk read; endTime is taken again after a 200, so the
		// measured time covers both reading and sending.
		long startTime = System.currentTimeMillis();
		
		long endTime = System.currentTimeMillis();
		
		RandomAccessFile raf = new RandomAccessFile(myfile, "r");
		raf.seek(start);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    
	    Log.e("outOfMemoryError", "iend= " + iend + " istart= " + istart);
	    // The buffer is exactly one slice long, for example 2097152 bytes for a full chunk at
	    // index 0.
	    byte[] buffer = new byte [iend - istart];
		
        int size = iend-istart;
        int bytesRead = raf.read(buffer);
        
        Log.i("outOfMemoryError", "bytesRead " +  bytesRead );
        
        Log.e("outOfMemoryError", "BECAUSE buffer size= " + size + ", and bytesRead= " + bytesRead);
        Log.e("outOfMemoryError", "BECAUSE buffer size= " + buffer.length + ", and bytesRead= " + bytesRead);
        
        
        bos.write(buffer, 0, bytesRead);
                                      
        bos.close();

        raf.close();

		// Same URL-encoded key that doInBackground uses for home_uploadCache.
		String path2 = URLEncoder.encode(path);
		
		ByteArrayEntity reqEntity = new ByteArrayEntity(buffer);

		HTTPCalls.HTTPResponse myresp = HTTPCalls.file_upload(reqEntity, name, start, end,
				filelength);
		Log.d("outOfMemoryError","AsyncUpload, execute_file_upload, responsecode= " + myresp.responsecode);

		// 449 triggers a fresh login with the stored credentials and one retry of the same slice.
		// The second reply is used whatever it is.
		if (myresp.responsecode == 449) {
			Log.e("upload", "Globals.user_username: " + Globals.user_username);
			HTTPCalls.request_login(Globals.user_username,
					Globals.user_password, null);
			Log.e("upload", "AsyncUpload, execute_file_upload, despres del request_login");
			// Try again file_upload
			myresp = HTTPCalls.file_upload(reqEntity, name, start, end,
					filelength);
			
			Log.e("upload", "AsyncUpload, execute_file_upload, despres del file_upload");
		}
		
		
		if (myresp.responsecode == 200) {

			Log.d("upload", "last_uploaded abans: " + last_uploaded);
			Long prev = last_uploaded;
			// prev keeps the old offset; it is 0 only when this slice begins a fresh upload, which
			// is when the location is sent below.
			last_uploaded = (long) iend;
			Log.d("upload", "AsyncUpload, execute_file_upload, prev: " + prev);
			Log.d("upload", "AsyncUpload, execute_file_upload, last_uploaded ara: " + last_uploaded);
			
			// Percent of the file covered by end, for example end 1048576 of 4194304 gives 25.0.
			double progress = (((double) end / filelength) * 100);

			Log.i("upload", "AsyncUpload, execute_file_upload, progress: " + progress);
			
				
			endTime = System.currentTimeMillis();
			AsyncUpload.update_chunk(startTime, endTime);
			Log.i("upload", "Uploaded from: " + istart + " to " + iend + ". Download Time: " + (endTime-startTime) + "ms.");

			
			if (Globals.home_uploadCache
					.containsKey(path2)) {
				Globals.home_uploadCache.get( path2).progress = myresp.response;

				// Store the hash returned by the server if we do not have it yet, else take this
				// upload's own hash, which doInBackground copies into its entry
				if (Globals.home_uploadCache.get(path2).hash == null
						|| Globals.home_uploadCache.get(path2).hash.equals("")) {
				
					String hash=null;
					try {
						// A reply without a readable "hash" field leaves hash null, so nothing is
						// stored and no location is sent.
						JSONObject jsonObject = new JSONObject(myresp.response);
						hash=jsonObject.getString("hash");
							
					} catch (JSONException e) {
						e.printStackTrace();
					}
						
					if (hash !=null &&!hash.equals("")){
						uploadhash = hash;
						Globals.home_uploadCache
								.get(path2).hash = uploadhash;
							
							// If we have just started the upload we set the location
							if (prev==0){
								// Location is sent once per upload, as
								// "location=latitude,longitude".
								HTTPCalls.HTTPResponse locationresp = HTTPCalls.set_video(hash, "location="
									+ latitude + "," + longitude);
						
								// After a 449 the request is repeated once after a new login.
								if (locationresp.responsecode == 449){
									HTTPCalls.request_login(
											Globals.user_username,
											Globals.user_password, null);
									locationresp = HTTPCalls.set_video(hash, "location="
										+ latitude + "," + longitude);
								}
							}
				
					}
				} else {
					// An entry that already has a hash supplies it to uploadhash, so
					// doInBackground writes the same value back.
					uploadhash = Globals.home_uploadCache.get(path2).hash;
				}
				
			}
			myresp.response="";
			
			// Build the progress string: percentage and upload speed
			String responsestring = Math.round(progress) + "% ("
					+ Math.round((iend - istart) / (endTime - startTime) * 1000 / 1024)
					+ " KiB/s)";
			// Speed uses integer division: 2097152 bytes in 4000 ms gives 524, then 524000, then
			// 511 KiB/s, so a 50% chunk reads "50% (511 KiB/s)".
			myresp.response = responsestring;

		} else if (myresp.responsecode == -1 || myresp.responsecode == -2
				|| myresp.responsecode == 416) {

			// IF THERE IS SOME INTERNET CONNECTION PROBLEM, FIRST WE GIVE A
			// CHANCE TO RETRY
			if (myresp.responsecode == -1) {

				Log.e("upload", "Something failed" + myresp.response);

			} else if (myresp.responsecode == -2) {

				// A "Read timed out" text steps Globals.chunk_index one size smaller, stopping at
				// index 3. It affects the next task, not this loop. Any other -2 text is replaced
				// by the lost-internet message, which doInBackground publishes.
				if (myresp.response != null
						&& myresp.response.equals("Read timed out")) {

					Log.i("upload", "HTTP TImeout Socket Exceeded. Changed Chunksize");
					

					if (AsyncUpload.chunk_index != 3) {
						// We change the chunk to this one
						Globals.chunk_index = AsyncUpload.chunk_index + 1;
					} 
					else// End of the road, can't continue uploading
					{
						// Keep the same chunk, let the upload fail and ask for
						// retry
						Globals.chunk_index = AsyncUpload.chunk_index;
						Log.e("upload", "Sorry. Internet connection is too slow");
					}
				} else {

					// UNABLE TO CONNECT
					myresp.response = Globals.context
							.getString(R.string.asyncupload_lostinternet);
					Log.i("upload", "Lost internet connection. " + myresp.response);
				}
			}

			else if (myresp.responsecode == 416) {

				Log.d("upload", "Response 416 " + myresp.response);

				try {
					// The 416 body's filesize goes to the static field; if parsing fails, filesize
					// keeps its earlier value.
					JSONObject jsonObject = new JSONObject(myresp.response);

					filesize = jsonObject.getLong("filesize");
					Log.d("outOfMemoryError", "should I restart from " + filesize
							+ " or from last start (" + start + ") to chunk size?");
					
					// filesize es la mida actual del fitcher a cloud storage
							
					Log.v("outOfMemoryError","json:  " + myresp.response);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}
		else{
			
			Log.e("uploading","Uploaded from: " + istart + " to " + iend + ". Response code: " + myresp.responsecode + " Response: " + myresp.response);
			
		}
		
        System.gc();
	      
	    return myresp;
	}
								
	// This functions modifies the uploading chunk size based on the theorical
	// bandwidth obtained in the last successful uploaded chunk
	public static void update_chunk(long lastdownloadtime_start,
			long lastdownloadtime_finish) {
		// Estimates bandwidth in bytes per second from the current chunk size and the elapsed
		// milliseconds. For example, 1048576 bytes in 5000 ms gives 209715, which falls between
		// 153600 and 307200 and selects index 1. Both the static index and Globals.chunk_index are
		// set, so the running loop and later tasks use it.
		long grup = chunk_size[chunk_index] * 1000;
		long bandwidth = grup / (lastdownloadtime_finish - lastdownloadtime_start);
		
		int mychunk_index = chunk_index; // to know if it has changed after
											// checking
		Log.i("upload", "Real bandwidth:" + bandwidth);
		if (bandwidth < 51200) {// GPRS
			chunk_index = 3;
			Globals.chunk_index = 3;
		} else if (bandwidth < 153600) {// HSDPA
			chunk_index = 2;
			Globals.chunk_index = 2;
		} else if (bandwidth < 307200) {// OTHER WIFIS
			chunk_index = 1;

			Globals.chunk_index = 1;
		} else {
			chunk_index = 0;
			Globals.chunk_index = 0;
		}
		// Logs only when the index actually changed.
		if (chunk_index != mychunk_index)
			Log.i("upload",
					"Updated chunk from "
							+ mychunk_index
							+ " to "
							+ chunk_index
							+ " -> "
							+ chunk_size[mychunk_index]
							+ " to "
							+ chunk_size[chunk_index]);
	}
	
}
