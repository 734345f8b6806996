/*
 * Turns epoch timestamps and second counts into short display strings, writes the home viwindow
 * cache to the database in the background, and opens the player for a clicked item. The date
 * helpers choose a unit by elapsed seconds and append localized unit strings, with a Spanish
 * prefix when the default locale is es_ES. SaveToDatabase reads Globals.home_viwindowCache and
 * Globals.db and hands its outcome to onPostExecute through the static ok flag.
 */
package com.gardatix.apicalls;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GlobalFunctions {
	
	/**
	 * videodate is epoch seconds as a decimal string; Long.valueOf throws NumberFormatException on
	 * anything else.
	 */
	public static String get_date(Context mycon, String videodate){
        long today = new Date().getTime()/1000;
        long video = Long.valueOf(videodate);
        long result = today - video;
        long res = 0;
        String response = "";
        String extra = "";
        if (Locale.getDefault().toString().equals("es_ES"))
        	extra = "Hace ";
        // The divisions are integer, so Math.ceil changes nothing and values round down: 125 s
        // gives 2 minutes, and 50000 s gives 0 days, which is raised to 1 below. Hours apply only
        // up to 12 hours, days up to a week, and anything older is shown as MM/dd/yy in the
        // default time zone.
        if (result < 60) response = mycon.getString(R.string.date_justnow);
            else if (result < 3600) {res=(long) Math.ceil(result/60);response=extra+""+res+""+mycon.getString(R.string.date_minutes);}
            else if (result < 43200) {res=(long) Math.ceil(result/3600);response=extra+""+res+""+mycon.getString(R.string.date_hours);}
            else if (result < 604800) {
                    res=(long) Math.ceil(result/86400);
                    if (res==0) res=1;
                    response=extra+""+res+""+mycon.getString(R.string.date_days);
            }else {
                Date cDate = new Date(video*1000);
                String fDate = new SimpleDateFormat("MM/dd/yy").format(cDate);
                response=""+fDate;
            }
        return response;
	}

	public static String get_lastUpdated(long last, Context mycon){
    	long now = new Date().getTime()/1000;
        // last is in milliseconds while now is in seconds, so last is divided by 1000 first.
        long diff = (now)-(last/1000);
        long res = 0;
        String response = mycon.getString(R.string.home_updated);
        String extra = "";
        if (Locale.getDefault().toString().equals("es_ES"))
        	extra = "hace ";
        // Units work as in get_date, but hours run to a full day, 1 to 2 days reads as yesterday,
        // and 30 days or more returns an empty string without the updated prefix. For example,
        // 7200 s gives the prefix, then 2, then the hours string.
        if (diff < 60) response = response+""+mycon.getString(R.string.date_justnow);
        else if (diff < 3600) {res=(long) Math.ceil(diff/60);response=response+""+extra+""+res+""+mycon.getString(R.string.date_minutes);}
        else if (diff < 86400) {res=(long) Math.ceil(diff/3600);response=response+""+extra+""+res+""+mycon.getString(R.string.date_hours);}
        else if (diff < 172800) response=response+""+mycon.getString(R.string.date_yesterday);
        else if (diff < 2592000) {res=(long) Math.ceil(diff/86400);response=response+""+extra+""+res+""+mycon.getString(R.string.date_days);}
        else response = "";         
        return response;
	}
	
	/**
	 * The input is seconds as a float string. Fractions are
	 * dropped: "59.9" gives "59s", "3725.4" gives "01:02:05". Hours show only when nonzero.
	 */
	static String update_videoduration(String video_durationsec){
		String temp = "";
		// Float.valueOf throws on a non-numeric string; the product is truncated toward zero, so
		// the check below works in whole milliseconds.
		long dur_ms = (long)(Float.valueOf(video_durationsec)*1000);
		long video_duration = dur_ms/1000;
		
		if (dur_ms<60000){
			temp = ""+video_duration+"s";
		}
		else{
			long secondsD = video_duration%60;
			long minutesD = (video_duration/60)%60;
			long hoursD = ((video_duration/60)/60)%60;
			
			String seconds = String.valueOf(secondsD);
			String minutes = String.valueOf(minutesD);
			String hours = String.valueOf(hoursD);
			
			if (secondsD<10) seconds = "0"+secondsD;
			if (minutesD<10) minutes = "0"+minutesD;
			
			temp = minutes+":"+seconds;
			if (hoursD > 0){
				if (hoursD<10) hours = "0"+hoursD;
				temp = hours+":"+temp;
			}
		}
		return temp;
	}
	
	
	static class SaveToDatabase extends AsyncTask<Void, Void, Void> {
		static Boolean ok = false;
	    @Override
		protected Void doInBackground(Void... params) {
    		Log.d("mylogs", "Starting save to database in 3 secs");
    		Log.d("Asynctask", "SaveToDatabase");
    		// Waits five seconds before writing anything.
    		SystemClock.sleep(5000);
		    Log.d("mylogs", "Starting savetodatabase");
	        HashMap<String, viwindow> home_viwindowCache = Globals.home_viwindowCache;
	        try{
			    if (home_viwindowCache != null){
		    		Log.d("mylogs", "Size is " + Globals.home_viwindowCache.size());
		    		// Iterates the global map rather than the local copy, writing each viwindow
		    		// with a 50 ms pause between writes.
		    		for (Map.Entry<String, viwindow> entry : Globals.home_viwindowCache.entrySet()) {
		    			Globals.db.addViwindow(entry.getValue());
		    			// stop if the cache was cleared meanwhile
		    			if (Globals.home_viwindowCache == null) {ok = false; break;}
		    			SystemClock.sleep(50);
		    		}
				    ok = true;
			    }
	        }
	        catch(Exception e){
	        	ok = false;
	        }
		    return null;

		}
		@Override
		protected void onPostExecute(Void params){
			Log.d("mylogs", "GlobalFunctions. Finished saving to database");
			// Prefs are saved only after a successful run; ok is static, so it is shared by every
			// SaveToDatabase instance.
			if (ok) {Log.d("mylogs", "GlobalFunctions. MainActivity.save_prefs"); MainActivity.save_prefs(Globals.context);}
		}
		
	}
	
public static class myOnClickGoPlayer implements View.OnClickListener{ 

    viwindow viwindow; Context context;
    public myOnClickGoPlayer(viwindow mviwindow, Context con){
    	this.viwindow = mviwindow;		
    	this.context = con;
    }

	@Override
	public void onClick(View v) {
		// Opens Player with the item's hash as the only extra.
		Intent i = new Intent(context, Player.class);
    	i.putExtra("hash", viwindow.read_hash());
    	context.startActivity(i);
	}
	
}

}
