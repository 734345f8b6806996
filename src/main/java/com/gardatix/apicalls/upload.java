/*
 * Holds the state of one file queued for upload. The constructor takes the path, status, duration
 * and coordinates, and sets every other field to an empty or zero default. It also stamps the
 * creation time.
 */
package com.gardatix.apicalls;

import android.util.Log;

import java.util.concurrent.TimeUnit;

public class upload {
    public String filepath;
    public String hash;
    public Long filelength;
    public Long last_upload;
    public String date;
    public String time;
    public String status;
    public long latitude;
    public long longitude;
    public int position;
    public String duration;
    public Boolean uploading;
    public String progress;
    public String time_added; // When this upload object was created, in milliseconds

    public upload (String mfilepath, String mstatus, String mduration, long mlatitude, long mlongitude) {
        Log.d("Upload", "upload class");
        filepath=mfilepath;
        hash="";
        filelength=0l;
        last_upload=0l;
        date="";
        time="";
        status=mstatus;
        latitude=mlatitude;
        longitude=mlongitude;
        position=0;
        // mduration must be non-null, because equals is called on it; only the empty string skips
        // formatting.
        if (!mduration.equals("")) {
            long lduration = Long.valueOf(mduration);
            // Format the duration in milliseconds as minutes and remaining seconds
            String duration_text = String.format("%dm %ds",
                    TimeUnit.MILLISECONDS.toMinutes(lduration),
                    TimeUnit.MILLISECONDS.toSeconds(lduration) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(lduration))
            );
            // For 125000 ms this gives 2 minutes and 125 - 120 = 5 seconds, so "2m 5s". A
            // non-empty duration that is not a whole number makes Long.valueOf throw
            // NumberFormatException.
            this.duration = duration_text;
        } else {
            duration="";
        }
        uploading=false;
        progress="";
        Long tsLong = System.currentTimeMillis();
        time_added=tsLong.toString();
        Log.d("videotocloud","upload. Created new upload");
    }
}
