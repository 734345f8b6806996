/*
 * Shows a splash layout for two seconds and then opens onboarding or the home screen, depending on
 * whether a stored hash, username and password exist. It also holds the static helpers that copy
 * app state between the shared Globals fields and one private SharedPreferences file. The restore_
 * methods read keys into Globals, and the save_ methods write the same keys back, so a key renamed
 * on one side must be renamed on the other. String lists are stored as JSON arrays, and maps and
 * account objects as Gson JSON built from the Type tokens declared at the top. A single static
 * read-write lock guards every access here to the all-users upload cache.
 */
package com.gardatix.apicalls;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.bugsense.trace.BugSenseHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends BaseActivity
{		
	   /**
	    * Gson needs these captured generic types to rebuild the parameterised maps with their real
	    * element classes, because a plain Class token loses the type arguments.
	    */
	   static Type seenrequestsType = new TypeToken<HashMap<String, Collection<String>>>() {}.getType();
	   static Type seenintroType = new TypeToken<HashMap<String, Integer>>() {}.getType();
	   static Type CloudAccountType = new TypeToken<cloudaccount>() {}.getType();
	   static Type StringlistType = new TypeToken<ArrayList<String>>() {}.getType();
	   static Type ViwindowhashType = new TypeToken<HashMap<String, viwindow>>() {}.getType();
	   static Type AllUploadCacheType = new TypeToken<HashMap<String, HashMap<String, upload>>>() {}.getType();
	   static Type UploadhashType = new TypeToken<HashMap<String, upload>>() {}.getType();
	   static Type UserhashType = new TypeToken<HashMap<String, user>>() {}.getType();
	   static Type GroupsType = new TypeToken<HashMap<String, group>>() {}.getType();
	   /**
	    * Every method here that reads, replaces or copies from Globals.home_alluploadcache shares
	    * this lock. A ReentrantReadWriteLock cannot upgrade a held read lock to a write lock, so
	    * the code always releases the read lock before taking the write lock.
	    */
	   static ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	   /**
	    * Pairs an image view with the key and kind of image meant for it; the view is fixed at
	    * construction, while the key and type can be reassigned.
	    */
	   static class Download 
	   {
		   	final ImageView imageview;
		   	String imagekey;
		   	String type;
	        public Download (ImageView myview, String mykey, String mytype)
			{
	            imageview = myview;
	            imagekey = mykey;
	            type = mytype;
	            Log.i("mylogs", "image Pending to be Downloaded");
	        }
	    }
    	
	   @Override 
	    protected void onStop(){
	       super.onStop();
	    }
	   
	  @Override
	    protected void onDestroy(){
	       super.onDestroy();
	       Log.d("destroy", "MainActivity. Destroying main application");
	   }
	  
      @Override
      public void onCreate(Bundle savedInstanceState)
      {
    	  	super.onCreate(savedInstanceState);
    	  	// Globals.isVF only selects which splash layout resource is inflated; the rest of
    	  	// startup is the same.
    	  	if(Globals.isVF)
    	  		setContentView(R.layout.splash_layout_vf);
    	  	else
    	  		setContentView(R.layout.splash_layout);
    	 
    	  	Log.i("Timing", "Created Main Activity");
    	  	// Globals.isTesting chooses between the test key and the production key for the
    	  	// crash-report session.
    	  	if(Globals.isTesting==false)
    	      	BugSenseHandler.initAndStartSession(Globals.context, Globals.BUGSENSE_API);
    	  	else{
    	  		BugSenseHandler.initAndStartSession(Globals.context, Globals.BUGSENSE_API_TEST);
    	  	}
    	    Globals.chunk_index = 3; 
    	    	// The Handler is created in onCreate, so run() executes on the main thread after
    	    	// the 2000 ms given below.
    	    	new Handler().postDelayed(new Runnable()
    	    	{
    	            @Override
    	            public void run() 
    	            {
    	  	    	  // A user counts as logged in only when all three fields are non-empty; any
    	  	    	  // one empty value sends them to onboarding. The fields must be non-null
    	  	    	  // here, and restore_prefs gives each one an empty-string default when its
    	  	    	  // key is missing.
    	  	    	  if(Globals.user_hash.equals("") || Globals.user_username.equals("") || Globals.user_password.equals("")){
    	  			  	Intent i = new Intent(MainActivity.this, OnBoarding1.class);
    	  	  	        // CLEAR_TOP removes activities above the target, and finish() then drops
    	  	  	        // the splash, so Back never returns to it.
    	  	  	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	  	  	        startActivity(i);
    	  	    	    /* close this activity */
    	  	    	    finish();
    	  		    }
    	  		  else{
    	  			  // The flag is set before Home starts, so Home already sees the logged-in
    	  			  // state.
    	  			  Globals.user_logged_in = true;
    	  			  Intent i = new Intent(MainActivity.this, Home.class);
    	  			  i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	  			  startActivity(i);
    	  			  finish();
    	  		  }
    	    	}}, 2000); // time in milliseconds (1 second = 1000 milliseconds) until the run() method will be called
       }
      
	  
	    @Override 
	    public void onStart(){
	      super.onStart();
	    }
	  
	    /**
	     * Reloads only the upload caches. It first empties the all-users map. If a saved copy
	     * exists, it parses that copy and copies the current user's entry into home_uploadCache.
	     * With nothing stored, the all-users map stays empty and home_uploadCache keeps its
	     * contents.
	     */
	    public static void restore_upload_prefs (Context ctx)
	    {
	    	SharedPreferences prefs =  getmSharedPreferences(ctx);		      		
	    	Log.e("reentrantreadwritelock", "MainActivity, restore_upload_prefs, lock write");
	    	readWriteLock.writeLock().lock();
	    	try{
				// The map is cleared under the write lock, so no reader sees it half-emptied.
				Globals.home_alluploadcache.clear();
	    	}
	    	finally{
	    		Log.e("reentrantreadwritelock", "MainActivity, restore_upload_prefs, Unlock write");
				readWriteLock.writeLock().unlock();
	    	}
	        if(!prefs.getString("home_alluploadcache", "").equals("")) 
	        	{
	        	Log.e("reentrantreadwritelock", "MainActivity, restore_upload_prefs, lock write");
	        	readWriteLock.writeLock().lock();
	        	try{
					// A new map object is assigned instead of the old one being refilled, so any
					// reference held to the previous map no longer reflects the cache.
					Globals.home_alluploadcache = new Gson().fromJson(prefs.getString("home_alluploadcache", ""), AllUploadCacheType);  
	        	}
	        	finally{
		    		Log.e("reentrantreadwritelock", "MainActivity, restore_upload_prefs, Unlock write");
					readWriteLock.writeLock().unlock();
	        	}
				// The key is tested under the read lock first. That lock is released before the
				// write lock is taken, and the key is tested again, because another writer may
				// have changed the map in the gap.
				readWriteLock.readLock().lock();
	    		if(Globals.home_alluploadcache.containsKey(Globals.user_hash))
	    		{
	    			readWriteLock.readLock().unlock();
	    			readWriteLock.writeLock().lock();
					try{
						if(Globals.home_alluploadcache.containsKey(Globals.user_hash))
		    			{
							// Entries are copied into the existing home_uploadCache object rather
							// than sharing the stored map. Adding or removing keys here does not
							// touch the all-users map until a save puts this map back.
							Globals.home_uploadCache.clear();
		    				Globals.home_uploadCache.putAll(Globals.home_alluploadcache.get(Globals.user_hash));
			            }
	        	}
	        	finally{
					readWriteLock.writeLock().unlock();
	        	}     
	    		}
	    		else{
					readWriteLock.readLock().unlock();
					readWriteLock.writeLock().lock();
					try{
						// When the user has no saved entry, they start with a fresh, empty cache
						// object.
						Globals.home_uploadCache = new HashMap<String, upload>();
	        	}
	        	finally{
					readWriteLock.writeLock().unlock();
	        	}     
	    		}
	        }  
	    }
	    
	    /**
	     * Loads everything save_prefs writes. Scalar fields come first, each with a default for a
	     * missing key. The collections are then cleared and refilled, so repeated calls do not
	     * pile up duplicates. All array parsing sits in one try block, so a malformed array ends
	     * the restore at that point and later fields keep their previous values.
	     */
	    public static void restore_prefs(Context ctx)
	    {
	    	  	SharedPreferences prefs =  getmSharedPreferences(ctx);		      		
	            Globals.user_hash 		= prefs.getString("user_hash", "");
	            Globals.user_username 	= prefs.getString("user_username", "");
	            Globals.user_password 	= prefs.getString("user_password", "");
	            Globals.user_fullname 	= prefs.getString("user_fullname", "");
	            Globals.user_email 		= prefs.getString("user_email", "");
	            Globals.user_invites 	= prefs.getString("user_invites", "");
	            Globals.user_defaultcloudaccount = prefs.getString("user_defaultcloudaccount", "");
	            Globals.user_defaultsharingaccount = prefs.getString("user_defaultsharingaccount", "");
	            // A missing key means uploads default to allowed and lastUpdated defaults to 0.
	            Globals.activity_upload_ok = prefs.getBoolean("activity_upload_ok", true);
	            Globals.lastUpdated		= prefs.getLong("lastUpdated", 0);
	            Globals.CurrentVideos 	= prefs.getString("currentvideos", "");
	            // This value can still be switched on by the ShowGardatix key read further down.
	            Globals.show_gardatix = prefs.getBoolean("show_gardatix_videos", true);
	            Globals.user_friends.clear();
	            Globals.user_friendinvites.clear();
	            Globals.user_friendrequests.clear();
	            Globals.home_viwindows_my.clear();
	            Globals.home_viwindows_friends.clear();
	            Globals.home_viwindows_gardatix.clear();
	            Globals.home_userCache.clear();
	            readWriteLock.writeLock().lock();
	            try{
	            	Globals.home_alluploadcache.clear();
	            }
	            finally{
					readWriteLock.writeLock().unlock();
	            }
	            try {
	            	  	// Each list is a JSON array string, and a missing key parses as "[]" and
	            	  	// leaves the list empty. For example, a stored ["a","b"] adds two entries.
	            	  	JSONArray jsonArray = new JSONArray(prefs.getString("user_friends", "[]"));
	            	  	int i;
	            	  	for(i=0; i<jsonArray.length();i++)
	            	  		Globals.user_friends.add(jsonArray.getString(i));

	            	  	jsonArray = new JSONArray(prefs.getString("user_friendinvites", "[]"));
	            	  	for(i=0; i<jsonArray.length();i++)
	            	  		Globals.user_friendinvites.add(jsonArray.getString(i));
	            	 
	            	  	jsonArray = new JSONArray(prefs.getString("user_friendrequests", "[]"));
	            	  	for(i=0; i<jsonArray.length();i++)
	            	  		Globals.user_friendrequests.add(jsonArray.getString(i));
	            	  	
	            	  	jsonArray = new JSONArray(prefs.getString("home_viwindows_my", "[]"));
	            	  	for(i=0; i<jsonArray.length();i++)
	            	  		Globals.home_viwindows_my.add(jsonArray.getString(i));
	            	  	
	            	  	jsonArray = new JSONArray(prefs.getString("home_viwindows_friends", "[]"));
	            	  	for(i=0; i<jsonArray.length();i++)	            	  		
	            	  		Globals.home_viwindows_friends.add(jsonArray.getString(i));
	            	  	
	            	  	jsonArray = new JSONArray(prefs.getString("home_viwindows_gardatix", "[]"));
	            	  	for(i=0; i<jsonArray.length();i++)	            	  		
	            	  		Globals.home_viwindows_gardatix.add(jsonArray.getString(i));
	            	  	
		            	// An empty or missing string keeps the current user_groups object;
		            	// otherwise the object is replaced by a newly parsed map.
		            	if(!prefs.getString("user_groups", "").equals("")) 
		      			{Globals.user_groups = new Gson().fromJson(prefs.getString("user_groups", ""), GroupsType);}  
		            	
		            	// home_userCache was cleared above, so an absent key leaves it empty; a
		            	// stored value replaces the whole object.
		            	if(!prefs.getString("home_userCache", "").equals("")) 
		      			{Globals.home_userCache = new Gson().fromJson(prefs.getString("home_userCache", ""), UserhashType);}   
		            	
	    				// Follows the same steps as restore_upload_prefs: replace the all-users
	    				// map, then re-check and copy the current user's entry under the write
	    				// lock.
	    				if(!prefs.getString("home_alluploadcache", "").equals("")) 
	    					{
	    					readWriteLock.writeLock().lock();
	    					try{
	    						Globals.home_alluploadcache = new Gson().fromJson(prefs.getString("home_alluploadcache", ""), AllUploadCacheType);  
	    					}
	    		        	finally{
	    						readWriteLock.writeLock().unlock();
	    		        	}
	    					readWriteLock.readLock().lock();
		    	    		if(Globals.home_alluploadcache.containsKey(Globals.user_hash))
		    	    		{
		    	    			readWriteLock.readLock().unlock();
		    	    			readWriteLock.writeLock().lock();
		    					try{				    		
		    						Log.e("reentrantreadwritelock", "Recheck state because another thread might have acquired write lock and changed state before we did.");
		    						if(Globals.home_alluploadcache.containsKey(Globals.user_hash))
		    			            {
		    		    				Globals.home_uploadCache.clear();
		    		    				Globals.home_uploadCache.putAll(Globals.home_alluploadcache.get(Globals.user_hash));
		    			            }
		    		        	}
		    		        	finally{
		    						readWriteLock.writeLock().unlock();
		    		        	}     
		    	    		}
		    	    		else{
								readWriteLock.readLock().unlock();
		    	    			readWriteLock.writeLock().lock();
		    					try{
		    						Globals.home_uploadCache = new HashMap<String, upload>();
		        	        	}
		        	        	finally{
		    						readWriteLock.writeLock().unlock();
		        	        	}     
		    	    		}
	    		        }  
	    				
	    				// HashMap.get returns null when the current hash has no entry, so
	    				// user_hasseen becomes null in that case.
	    				if(!prefs.getString("user_seenrequests", "").equals("")) 
	    				{
	    					Globals.user_seenrequests = new Gson().fromJson(prefs.getString("user_seenrequests", ""), seenrequestsType);
	    					Globals.user_hasseen = Globals.user_seenrequests.get(Globals.user_hash);
	    				}
	    				if(!prefs.getString("user_seenintro", "").equals("")) 
	    				{
	    					Globals.user_seenintro = new Gson().fromJson(prefs.getString("user_seenintro", ""), seenintroType);
	    					// intro_seen changes only when this user has an entry; otherwise it
	    					// keeps whatever value it already held.
	    					if(Globals.user_seenintro.containsKey(Globals.user_hash))
	    						Globals.intro_seen = Globals.user_seenintro.get(Globals.user_hash);
	    				}
	    				// A stored 0 and a missing key are treated alike and keep the current
	    				// upload_with. A stored 2, for example, sets upload_with to 2.
	    				if(prefs.getInt("UploadWith", 0)!=0)
	    				{
	    					Globals.upload_with = prefs.getInt("UploadWith", 0);
	    				}
	    				// Follows the same rule as UploadWith: only a non-zero stored width
	    				// replaces column_width.
	    				if(prefs.getInt("ColumnWidth", 0)!=0)
	    				{
	    					Globals.column_width = prefs.getInt("ColumnWidth", 0);
	    				}
	    				// Only a stored true is applied, so this key can turn show_gardatix on but
	    				// never off; a false leaves the value read from show_gardatix_videos.
	    				if(prefs.getBoolean("ShowGardatix", false))
	    				{
	    					Globals.show_gardatix = prefs.getBoolean("ShowGardatix", false);
	    				}
	    				// These keys literally begin with "Globals." and must match save_prefs
	    				// exactly. Each status is replaced only when a non-empty string is stored.
	    				if(!prefs.getString("Globals.user_vilynxstatus", "").equals("")) 
	    	      		{
	    					Globals.user_vilynxstatus = new Gson().fromJson(prefs.getString("Globals.user_vilynxstatus", ""), CloudAccountType);
	    	      		}
	    				if(!prefs.getString("Globals.user_dropboxstatus", "").equals("")) 
	    	      		{
	    					Globals.user_dropboxstatus = new Gson().fromJson(prefs.getString("Globals.user_dropboxstatus", ""), CloudAccountType);
	    	      		}
	    				if(!prefs.getString("Globals.user_boxstatus", "").equals("")) 
	    	      		{
	    					Globals.user_boxstatus = new Gson().fromJson(prefs.getString("Globals.user_boxstatus", ""), CloudAccountType);
	    	      		}
	    				if(!prefs.getString("Globals.user_facebookstatus", "").equals("")) 
	    	      		{
	    					Globals.user_facebookstatus = new Gson().fromJson(prefs.getString("Globals.user_facebookstatus", ""), CloudAccountType);
	    	      		}
	    				if(!prefs.getString("Globals.user_youtubestatus", "").equals("")) 
	    	      		{
	    					Globals.user_youtubestatus = new Gson().fromJson(prefs.getString("Globals.user_youtubestatus", ""), CloudAccountType);
	    	      		}
	    				if(!prefs.getString("Globals.user_googledrivestatus", "").equals("")) 
	    	      		{
	    					Globals.user_googledrivestatus = new Gson().fromJson(prefs.getString("Globals.user_googledrivestatus", ""), CloudAccountType);
	    	      		}
	    				if(!prefs.getString("Globals.user_twitterstatus", "").equals("")) 
	    	      		{
	    					Globals.user_twitterstatus = new Gson().fromJson(prefs.getString("Globals.user_twitterstatus", ""), CloudAccountType);
	    	      		}
	    				if(!prefs.getString("Globals.user_skydrivestatus", "").equals("")) 
	    	      		{
	    					Globals.user_skydrivestatus = new Gson().fromJson(prefs.getString("Globals.user_skydrivestatus", ""), CloudAccountType);
	    	      		}
				}
	            catch (JSONException e) {
	            	// The exception is logged and the method returns normally, with fields after
	            	// the failing array left unchanged.
	            	Log.d("mylogs", "Something went wrong here!!");
					e.printStackTrace();
				}

	    }
	    public static SharedPreferences getmSharedPreferences(Context ctx)
	    {
	        // Every method here uses this one private file, so all keys share a single namespace.
	        return ctx.getSharedPreferences("GardatixAppData", Context.MODE_PRIVATE);
	    }
	    /**
	     * Updates the current user's entry in the per-user intro map and persists only that map.
	     * commit() writes synchronously and blocks the caller until the file is written.
	     */
	    public static void save_intro_prefs(Context mycon)
	    {
	    	SharedPreferences prefs = getmSharedPreferences(mycon);
    		SharedPreferences.Editor editor = prefs.edit();
	    	if(Globals.user_seenintro.containsKey(Globals.user_hash)) Globals.user_seenintro.remove(Globals.user_hash);
	    	Globals.user_seenintro.put(Globals.user_hash, Globals.intro_seen);
	    	editor.putString("user_seenintro", new Gson().toJson(Globals.user_seenintro, seenintroType));
		  	editor.commit();
	    }
	    public static void save_update_prefs(Context mycon)
	    {
    		SharedPreferences prefs = getmSharedPreferences(mycon);	
    		SharedPreferences.Editor editor = prefs.edit();	
    		// The lists are written as Gson JSON arrays, the format restore_prefs reads back with
    		// JSONArray.
    		editor.putString("home_viwindows_my", new Gson().toJson(Globals.home_viwindows_my));
    		editor.putString("home_viwindows_friends", new Gson().toJson(Globals.home_viwindows_friends));
    		editor.putString("home_viwindows_gardatix", new Gson().toJson(Globals.home_viwindows_gardatix));
    	  	editor.commit();  
	    }
	    /**
	     * Stores the current user's home_uploadCache under their hash in the all-users map and
	     * then persists the whole map. A null or empty hash skips the save, so no entry is ever
	     * written under an empty key.
	     */
	    public static void save_upload_prefs(Context mycon)
	    {
    		SharedPreferences prefs = getmSharedPreferences(mycon);	
    		SharedPreferences.Editor editor = prefs.edit();	
      		
			if(!(Globals.user_hash == null) && !Globals.user_hash.equals("")){
    			Log.d("prefs", "User hash was not null. Saving alluploadcache");
    			// The old entry is found under the read lock and removed under the write lock,
    			// with a re-check in between because the lock was briefly free.
    			readWriteLock.readLock().lock();
	    		if(Globals.home_alluploadcache.containsKey(Globals.user_hash))
	    		{
	    			Log.e("reentrantreadwritelock", "Must release read lock before acquiring write lock");
	    			readWriteLock.readLock().unlock();
	    			readWriteLock.writeLock().lock();
					try{
			    		Log.e("reentrantreadwritelock", "Recheck state because another thread might have acquired write lock and changed state before we did.");
						if(Globals.home_alluploadcache.containsKey(Globals.user_hash))
	         			  Globals.home_alluploadcache.remove(Globals.user_hash);
	    			}
					finally{
						Log.e("reentrantreadwritelock", "Unlock write, still hold read");
						readWriteLock.writeLock().unlock();
					}
	    		}
	    		else{
	    			readWriteLock.readLock().unlock();
	    		}
	    		readWriteLock.writeLock().lock();
				try{
	        	  	// put stores the live home_uploadCache object itself, so the two maps stay
	        	  	// shared until a restore replaces one of them.
	        	  	Globals.home_alluploadcache.put(Globals.user_hash, Globals.home_uploadCache);
	        	  	// The map is serialised and committed while the write lock is still held, so
	        	  	// no other thread can change it mid-serialisation; callers wait for the disk
	        	  	// write.
	        	  	editor.putString("home_alluploadcache", new Gson().toJson(Globals.home_alluploadcache, AllUploadCacheType));
	        	  	editor.commit();
    			}
    			finally{
    				Log.e("reentrantreadwritelock", "Unlock read");
	    			readWriteLock.writeLock().unlock();
    			}
    		  }
    		else
    			Log.d("prefs", "User hash was null. Not saving alluploadcache");
	    }
	    /**
	     * Writes the account fields and the three friend lists, a subset of what save_prefs
	     * writes, in a single commit.
	     */
	    public static void save_login_prefs(Context mycon)
	    {
    		
    		SharedPreferences prefs = getmSharedPreferences(mycon);	
    		SharedPreferences.Editor editor = prefs.edit();	
    		editor.putString("user_hash", Globals.user_hash);
		  	editor.putString("user_username", Globals.user_username);
		  	editor.putString("user_password", Globals.user_password);
		  	editor.putString("user_fullname", Globals.user_fullname);
		  	editor.putString("user_email", Globals.user_email);
		  	editor.putString("user_invites", Globals.user_invites);
		  	editor.putString("user_defaultcloudaccount", Globals.user_defaultcloudaccount);
		  	editor.putString("user_defaultsharingaccount", Globals.user_defaultsharingaccount);
		  	
		  	// JSONArray wraps each collection so it matches the array parsing in restore_prefs.
		  	editor.putString("user_friends", new JSONArray(Globals.user_friends).toString());
		  	editor.putString("user_friendrequests", new JSONArray(Globals.user_friendrequests).toString());
		  	editor.putString("user_friendinvites", new JSONArray(Globals.user_friendinvites).toString());
		  	
		  	editor.commit();
	    }
	    public static void save_friends_prefs(Context mycon)
	    {
    		
    		SharedPreferences prefs = getmSharedPreferences(mycon);	
    		SharedPreferences.Editor editor = prefs.edit();	
	    	// Persists only the three friend lists.
	    	editor.putString("user_friends", new JSONArray(Globals.user_friends).toString());
		  	editor.putString("user_friendrequests", new JSONArray(Globals.user_friendrequests).toString());
		  	editor.putString("user_friendinvites", new JSONArray(Globals.user_friendinvites).toString());
		  	editor.commit();
	    }
	    /**
	     * Writes the full state that restore_prefs reads, using one editor and one commit at the
	     * end, so these keys are applied together.
	     */
	    public static void save_prefs(Context mycon)
	    {
	    	
    		SharedPreferences prefs = getmSharedPreferences(mycon);	
    		SharedPreferences.Editor editor = prefs.edit();	
    		editor.putString("user_hash", Globals.user_hash);
		  	editor.putString("user_username", Globals.user_username);
		  	editor.putString("user_password", Globals.user_password);
		  	editor.putString("user_fullname", Globals.user_fullname);
		  	editor.putString("user_email", Globals.user_email);
		  	editor.putString("user_invites", Globals.user_invites);
		  	editor.putString("user_defaultcloudaccount", Globals.user_defaultcloudaccount);
		  	editor.putString("user_defaultsharingaccount", Globals.user_defaultsharingaccount);
		  	
		  	editor.putString("user_friends", new JSONArray(Globals.user_friends).toString());
		  	editor.putString("user_friendrequests", new JSONArray(Globals.user_friendrequests).toString());
		  	editor.putString("user_friendinvites", new JSONArray(Globals.user_friendinvites).toString());
		  	editor.putString("user_groups", new Gson().toJson(Globals.user_groups));
		  	
		  	// Replaces the current user's entries in the per-user seen-requests and seen-intro
		  	// maps before the whole maps are serialised.
		  	if(Globals.user_seenrequests.containsKey(Globals.user_hash)) Globals.user_seenrequests.remove(Globals.user_hash);
		  	Globals.user_seenrequests.put(Globals.user_hash, Globals.user_hasseen);
		  	editor.putString("user_seenrequests", new Gson().toJson(Globals.user_seenrequests, seenrequestsType));
		  	if(Globals.user_seenintro.containsKey(Globals.user_hash)) Globals.user_seenintro.remove(Globals.user_hash);
		  	Globals.user_seenintro.put(Globals.user_hash, Globals.intro_seen);
		  	editor.putString("user_seenintro", new Gson().toJson(Globals.user_seenintro, seenintroType));
		  	// show_gardatix is written under two keys, show_gardatix_videos here and ShowGardatix
		  	// below, and restore_prefs reads both.
		  	editor.putBoolean("show_gardatix_videos", Globals.show_gardatix);
		  	
		  	editor.putString("home_viwindows_my", new Gson().toJson(Globals.home_viwindows_my));
		  	editor.putString("home_viwindows_friends", new Gson().toJson(Globals.home_viwindows_friends));
		  	editor.putString("home_viwindows_gardatix", new Gson().toJson(Globals.home_viwindows_gardatix));
		  	editor.putLong("lastUpdated", Globals.lastUpdated);
		  	editor.putString("currentvideos", Globals.CurrentVideos);
		  	editor.putString("home_userCache", new Gson().toJson(Globals.home_userCache, UserhashType));
		  	
    		// Uses the same remove-then-put sequence as save_upload_prefs, but without its own
    		// commit; the final commit below writes the map together with the other keys.
    		if(!(Globals.user_hash == null) && !Globals.user_hash.equals("")){
    			readWriteLock.readLock().lock();
    			if(Globals.home_alluploadcache.containsKey(Globals.user_hash))
	    		{
    				readWriteLock.readLock().unlock();
    				readWriteLock.writeLock().lock();
					try{
	    				if(Globals.home_alluploadcache.containsKey(Globals.user_hash))
	    					Globals.home_alluploadcache.remove(Globals.user_hash);
    				}
	    			finally{
	    				Log.e("reentrantreadwritelock", "Unlock write, still hold read");
	    				readWriteLock.writeLock().unlock();
	    			}
	    		}
	    		else{
	    			readWriteLock.readLock().unlock();
	    		}
	    		readWriteLock.writeLock().lock();
				try{
	        	  	Globals.home_alluploadcache.put(Globals.user_hash, Globals.home_uploadCache);	
	        	  	editor.putString("home_alluploadcache", new Gson().toJson(Globals.home_alluploadcache, AllUploadCacheType));
    			}
    			finally{
    				readWriteLock.writeLock().unlock();
    			}
    		  }
    		else{
    			Log.d("mylogs", "User hash was null. Not saving alluploadcache");
    		}
		  	editor.putBoolean("activity_upload_ok", Globals.activity_upload_ok);

		  	// A 0 is written as is, and restore_prefs ignores a stored 0.
		  	editor.putInt("UploadWith", Globals.upload_with);
		  	
		  	// Gson writes a null status as the text null, which is non-empty, so restore_prefs
		  	// parses it back to null.
		  	editor.putString("Globals.user_vilynxstatus", new Gson().toJson(Globals.user_vilynxstatus, CloudAccountType));
		  	editor.putString("Globals.user_dropboxstatus", new Gson().toJson(Globals.user_dropboxstatus, CloudAccountType));
		  	editor.putString("Globals.user_boxstatus", new Gson().toJson(Globals.user_boxstatus, CloudAccountType));
		  	editor.putString("Globals.user_facebookstatus", new Gson().toJson(Globals.user_facebookstatus, CloudAccountType));
		  	editor.putString("Globals.user_googledrivestatus", new Gson().toJson(Globals.user_googledrivestatus, CloudAccountType));
		  	editor.putString("Globals.user_youtubestatus", new Gson().toJson(Globals.user_youtubestatus, CloudAccountType));
		  	editor.putString("Globals.user_twitterstatus", new Gson().toJson(Globals.user_twitterstatus, CloudAccountType));
		  	editor.putString("Globals.user_skydrivestatus", new Gson().toJson(Globals.user_skydrivestatus, CloudAccountType));
		  	editor.putInt("ColumnWidth", Globals.column_width);
		  	editor.putBoolean("ShowGardatix", Globals.show_gardatix);
		  	editor.commit();
		}
}
