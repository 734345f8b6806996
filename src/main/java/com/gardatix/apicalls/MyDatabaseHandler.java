/*
 * Stores viwindow objects in one SQLite table keyed by hash and rebuilds them as a list on read.
 * There are three write paths, and each maps the same object fields onto the columns.
 * addViwindows2 replaces whole rows in bulk inside one transaction. addViwindows upserts each row
 * inside one transaction. addViwindow upserts a single row and leaves some stored columns
 * untouched on update. getAllViwindows reads every row back by column position, so the CREATE
 * TABLE order in onCreate and the reader's indexes must stay in step.
 */
package com.gardatix.apicalls;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Database handler: Contains all necessary methods needed to convert to/ from object and database
 * Addition: addViwindow(viwindow obj)
 * Deletion: deleteViwindow(viwindow hash)
 * Retrieval: getAllViwindows()
 * List fields are stored as JSON through Gson
 */
public class MyDatabaseHandler extends SQLiteOpenHelper {
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which discards
   * every stored row.
   */
  private static final int DATABASE_VERSION = 11;
  private static final String DATABASE_NAME = "gardatix.db";
  private static final String TABLE_VIWINDOWS = "viwindowsdb";
  private static final String KEY_HASH = "hash";
  private static final String KEY_TITLE = "title";
  private static final String KEY_OWNER = "owner";
  private static final String KEY_LOCATION = "location";
  private static final String KEY_SHARING = "sharing";
  private static final String KEY_ALLAUTH = "allauth";
  private static final String KEY_NUMVIDEOS = "numvideos";
  private static final String KEY_IMAGEHEIGHT = "imageheight";
  private static final String KEY_IMAGEWIDTH = "imagewidth";
  private static final String KEY_STARTTIMES = "starttimes";
  private static final String KEY_STOPTIMES = "stoptimes";
  private static final String KEY_STARTTIMES_ORIGINAL = "starttimes_original";
  private static final String KEY_STOPTIMES_ORIGINAL = "stoptimes_original";
  private static final String KEY_TYPE= "type";
  private static final String KEY_RCVFROM = "rcvfrom";
  private static final String KEY_RECORDED = "recorded";
  private static final String KEY_RECEIVED = "received";
  private static final String KEY_PROCESSED = "processed";
  private static final String KEY_LASTRCV = "lastrcv";
  private static final String KEY_LASTCACHED = "lastcached";
  private static final String KEY_MAPPING = "map";
  private static String KEY_TWITTERSHARES= "twitter_shares";
  private static String KEY_FACEBOOKSHARES= "facebook_shares";
  private static final String KEY_MESSAGE= "message_share";
  private static final String KEY_VIDEOPATH= "video_path";

  private static final String KEY_VIWINDOW = "viwindow";

  /**
   * Gson TypeToken capturing the viwindow class as a reflect Type, the form Gson.fromJson needs
   * for typed deserialisation.
   */
  static java.lang.reflect.Type ViwindowType =new TypeToken<viwindow>() {}.getType();
  /**
   * The database file is only opened, and onCreate/onUpgrade only run, on the first
   * getWritableDatabase or getReadableDatabase call, not here.
   */
  public MyDatabaseHandler(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Column order fixes the cursor indexes used in getAllViwindows: hash 0, title 1, owner 2,
    // rcvfrom 3 to lastcached 8, location 9, numvideos 10, imageheight 11, imagewidth 12, time
    // lists 13 to 16, map 17, sharing 18, allauth 19, share counts 20 and 21, message 22,
    // video_path 23. Hash is the primary key, so a second row with the same hash conflicts.
    String CREATE_VIWINDOWS_TABLE = "CREATE TABLE " + TABLE_VIWINDOWS + " ("
            + KEY_HASH + " STRING PRIMARY KEY,"
            + KEY_TITLE + " TEXT,"
            + KEY_OWNER + " TEXT,"
            + KEY_RCVFROM + " TEXT,"
            + KEY_RECORDED + " TEXT,"
            + KEY_RECEIVED + " TEXT,"
            + KEY_PROCESSED + " TEXT,"
            + KEY_LASTRCV + " TEXT,"
            + KEY_LASTCACHED + " TEXT,"
            + KEY_LOCATION  + " TEXT,"
            + KEY_NUMVIDEOS  + " INTEGER,"
            + KEY_IMAGEHEIGHT  + " INTEGER,"
            + KEY_IMAGEWIDTH  + " INTEGER,"
            + KEY_STARTTIMES  + " TEXT,"
            + KEY_STOPTIMES  + " TEXT,"
            + KEY_STARTTIMES_ORIGINAL  + " TEXT,"
            + KEY_STOPTIMES_ORIGINAL  + " TEXT,"
            + KEY_MAPPING  + " TEXT,"
            + KEY_SHARING + " TEXT,"
            + KEY_ALLAUTH + " TEXT,"
            + KEY_TWITTERSHARES + " INTEGER,"
            + KEY_FACEBOOKSHARES + " INTEGER,"
            + KEY_MESSAGE + " TEXT,"
            + KEY_VIDEOPATH + " TEXT"
            + ")";
    db.execSQL(CREATE_VIWINDOWS_TABLE);
  }

  /**
   * Runs whenever the stored version is older than DATABASE_VERSION, for example 10 to 11, and
   * rebuilds the table empty rather than migrating it.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    Log.d("mylogs","MyDatabaseHandler, Upgrading database from " + oldVersion +" to " + newVersion);
    // Both Globals flags are raised here, so other code can see that the table was recreated
    // during this open.
    Globals.force_upgrade=true;
    Globals.newdb=true;
    // The drop must come first, because onCreate's CREATE TABLE has no IF NOT EXISTS and would
    // fail on an existing table.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIWINDOWS);
    // Creating database again
    onCreate(db);
  }

  /**
   * Bulk write through InsertHelper. Synchronized on this handler, so it does not interleave with
   * addViwindow. Because prepareForReplace is used, a hash already in the table has its whole row
   * replaced instead of causing a conflict.
   */
  synchronized void addViwindows2(HashMap<String, viwindow> myviwis) {
    SQLiteDatabase db = this.getWritableDatabase();

    DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE_VIWINDOWS);

    // Column indexes are resolved once against the table and then reused for every row in the
    // loop.
    final int ihash = ih.getColumnIndex(KEY_HASH);
    final int ititle = ih.getColumnIndex(KEY_TITLE);
    final int iowner = ih.getColumnIndex(KEY_OWNER);
    final int ircvfrom = ih.getColumnIndex(KEY_RCVFROM);
    final int irecorded = ih.getColumnIndex(KEY_RECORDED);
    final int ireceived = ih.getColumnIndex(KEY_RECEIVED);
    final int iprocessed = ih.getColumnIndex(KEY_PROCESSED);
    final int ilastrcv = ih.getColumnIndex(KEY_LASTRCV);
    final int ilastcached = ih.getColumnIndex(KEY_LASTCACHED);
    final int ilocation = ih.getColumnIndex(KEY_LOCATION);
    final int inumvideos = ih.getColumnIndex(KEY_NUMVIDEOS);
    final int iimageheight = ih.getColumnIndex(KEY_IMAGEHEIGHT);
    final int iimagewidth  = ih.getColumnIndex(KEY_IMAGEWIDTH);
    final int istarttimes = ih.getColumnIndex(KEY_STARTTIMES);
    final int istoptimes = ih.getColumnIndex(KEY_STOPTIMES);
    final int istarttimeso = ih.getColumnIndex(KEY_STARTTIMES_ORIGINAL);
    final int istoptimeso = ih.getColumnIndex(KEY_STOPTIMES_ORIGINAL);
    final int imapping = ih.getColumnIndex(KEY_MAPPING);
    final int isharing = ih.getColumnIndex(KEY_SHARING);
    final int iauth = ih.getColumnIndex(KEY_ALLAUTH);
    final int itwittershares = ih.getColumnIndex(KEY_TWITTERSHARES);
    final int ifacebookshares = ih.getColumnIndex(KEY_FACEBOOKSHARES);
    final int imessage = ih.getColumnIndex(KEY_MESSAGE);
    final int ivideopath = ih.getColumnIndex(KEY_VIDEOPATH);

    // Decides whether the transaction is committed in the finally path.
    Boolean ok=false;
    try {
      db.beginTransaction();

      for (Map.Entry<String, viwindow> record : myviwis.entrySet()) {
        viwindow myvi=record.getValue();

        // Must be called before the binds of each row. It resets the helper to its replace
        // statement for the next execute.
        ih.prepareForReplace();

        ih.bind(ihash, myvi.read_hash());
        ih.bind(ititle, myvi.read_title());
        ih.bind(iowner, myvi.read_author());
        ih.bind(ircvfrom, myvi.rcvfrom);
        ih.bind(irecorded, myvi.recorded);
        ih.bind(ireceived, myvi.received);
        ih.bind(iprocessed, myvi.processed);
        ih.bind(ilastrcv, myvi.lastrcv);
        ih.bind(ilastcached, myvi.lastcached);
        ih.bind(ilocation, myvi.location);
        ih.bind(inumvideos,  myvi.numvideos );
        ih.bind(iimageheight, myvi.imageheight);
        ih.bind(iimagewidth, myvi.imagewidth);
        // Each list column is written as Gson JSON text, for example ["10","20"], which
        // getAllViwindows later parses back with JSONArray.
        ih.bind(istarttimes,new Gson().toJson(myvi.start_times) );
        ih.bind(istoptimes,new Gson().toJson(myvi.stop_times));
        ih.bind(istarttimeso, new Gson().toJson(myvi.start_times_original));
        ih.bind(istoptimeso,new Gson().toJson(myvi.stop_times_original));
        ih.bind(imapping,new Gson().toJson(myvi.mapping));
        ih.bind(isharing,new Gson().toJson(myvi.sharing));
        ih.bind(iauth,new Gson().toJson(myvi.allauth));
        ih.bind(itwittershares,  myvi.twitter_shares);
        ih.bind(ifacebookshares,  myvi.facebook_shares);
        ih.bind(imessage,  myvi.message_share);
        ih.bind(ivideopath,  myvi.video_path);

        ih.execute();

        // Set after every executed row, so it is true only when the map held at least one entry
        // and no row threw.
        ok=true;
        if(myviwis==null){
         ok=false;
          break;
        }
      }


      // An empty map leaves ok false, so the transaction ends without being marked successful.
      if(ok){
        db.setTransactionSuccessful();
      }


    } finally {
      // If setTransactionSuccessful was not reached, endTransaction rolls back every row executed
      // so far. ih.close then releases the helper's compiled statements.
      db.endTransaction();
      ih.close();
    }

  }
  /**
   * Row-by-row upsert: look up the hash, insert if it is absent, otherwise update every column. An
   * SQLException leaves the loop before setTransactionSuccessful, so the whole batch is rolled
   * back and the exception reaches the caller.
   */
  void addViwindows(HashMap<String, viwindow> myviwis) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.beginTransaction();
    try {

      for (Map.Entry<String, viwindow> record : myviwis.entrySet()) {
        viwindow myvi=record.getValue();
        // Only the existence of a row matters here, so just two columns are fetched for the hash
        // lookup.
        Cursor c = db.query(TABLE_VIWINDOWS,
                new String[]{KEY_HASH,
                        KEY_TITLE
                },
                KEY_HASH + "=?",
                new String[]{myvi.read_hash()}, null, null, null, null);

        // Unlike addViwindow, this full set is also used on update, so every column, including
        // counts, sizes, time lists and mapping, is overwritten.
        ContentValues values = new ContentValues();
        values.put(KEY_HASH, myvi.read_hash());
        values.put(KEY_TITLE, myvi.read_title());
        values.put(KEY_OWNER, myvi.read_author());
        values.put(KEY_RCVFROM, myvi.rcvfrom);
        values.put(KEY_RECORDED,myvi.recorded);
        values.put(KEY_RECEIVED,myvi.received);
        values.put(KEY_PROCESSED,myvi.processed);
        values.put(KEY_LASTRCV, myvi.lastrcv);
        values.put(KEY_LASTCACHED, myvi.lastcached);
        values.put(KEY_LOCATION, myvi.location);
        values.put(KEY_NUMVIDEOS, myvi.numvideos);
        values.put(KEY_IMAGEWIDTH, myvi.imagewidth);
        values.put(KEY_IMAGEHEIGHT, myvi.imageheight);
        values.put(KEY_STARTTIMES,new Gson().toJson(myvi.start_times) );
        values.put(KEY_STOPTIMES,new Gson().toJson(myvi.stop_times));
        values.put(KEY_STARTTIMES_ORIGINAL, new Gson().toJson(myvi.start_times_original));
        values.put(KEY_STOPTIMES_ORIGINAL, new Gson().toJson(myvi.stop_times_original));
        values.put(KEY_MAPPING, new Gson().toJson(myvi.mapping));
        values.put(KEY_SHARING, new Gson().toJson(myvi.sharing));
        values.put(KEY_ALLAUTH, new Gson().toJson(myvi.allauth));
        values.put(KEY_TWITTERSHARES, myvi.twitter_shares);
        values.put(KEY_FACEBOOKSHARES, myvi.facebook_shares);
        values.put(KEY_MESSAGE, myvi.message_share);
        values.put(KEY_VIDEOPATH, myvi.video_path);


        // An empty cursor means no row has this hash yet.
        if (!c.moveToFirst()) {
          try {
            db.insert(TABLE_VIWINDOWS, null, values);
          } catch (SQLiteConstraintException e) {
            Log.w("Viwindow database", "This viwindow already exists in db");
          }
        } else {
          // Rows are matched by hash, the same key used in the lookup above.
          db.update(TABLE_VIWINDOWS, values, KEY_HASH + " = ?",
                  new String[]{String.valueOf(myvi.read_hash())});
        }
        // Closed on each iteration, since a new cursor is opened for every entry.
        c.close();

        if(myviwis==null){
          break;
        }
      }
      db.setTransactionSuccessful();

    } catch (SQLException e) {
      throw e;
    }
    finally
    {
      // End Transaction
      db.endTransaction();
    }
  }
  /**
   * Single-row upsert with no explicit transaction. The query and the write are separate
   * statements, and synchronized keeps other calls to this method or addViwindows2 from running
   * between them.
   */
  synchronized void addViwindow(viwindow myvi){
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor c = db.query(TABLE_VIWINDOWS,
            new String[]{KEY_HASH,
                    KEY_TITLE
            }, KEY_HASH + "=?",
            new String[]{myvi.read_hash()}, null, null, null, null);
    ContentValues values = new ContentValues();
    values.put(KEY_HASH, myvi.read_hash());
    values.put(KEY_TITLE, myvi.read_title());
    values.put(KEY_OWNER, myvi.read_author());
    values.put(KEY_RCVFROM, myvi.rcvfrom);
    values.put(KEY_RECORDED,myvi.recorded);
    values.put(KEY_RECEIVED,myvi.received);
    values.put(KEY_PROCESSED,myvi.processed);
    values.put(KEY_LASTRCV, myvi.lastrcv);
    values.put(KEY_LASTCACHED, myvi.lastcached);
    values.put(KEY_LOCATION, myvi.location);
    values.put(KEY_SHARING, new Gson().toJson(myvi.sharing));
    values.put(KEY_ALLAUTH, new Gson().toJson(myvi.allauth));
    values.put(KEY_TWITTERSHARES, myvi.twitter_shares);
    values.put(KEY_FACEBOOKSHARES, myvi.facebook_shares);
    values.put(KEY_MESSAGE, myvi.message_share);
    values.put(KEY_VIDEOPATH, myvi.video_path);


    // Numvideos, image size, the four time lists and mapping are only included for a new row. On
    // update they keep their stored values: a stored row with numvideos 3 updated from an object
    // with 5 still reads 3.
    if (!c.moveToFirst()) {
      values.put(KEY_NUMVIDEOS, myvi.numvideos);
      values.put(KEY_IMAGEWIDTH, myvi.imagewidth);
      values.put(KEY_IMAGEHEIGHT, myvi.imageheight);
      values.put(KEY_STARTTIMES,new Gson().toJson(myvi.start_times) );
      values.put(KEY_STOPTIMES,new Gson().toJson(myvi.stop_times));
      values.put(KEY_STARTTIMES_ORIGINAL, new Gson().toJson(myvi.start_times_original));
      values.put(KEY_STOPTIMES_ORIGINAL, new Gson().toJson(myvi.stop_times_original));
      values.put(KEY_MAPPING, new Gson().toJson(myvi.mapping));


      try {
        db.insert(TABLE_VIWINDOWS, null, values);
      } catch (SQLiteConstraintException e) {
        Log.w("Viwindow database", "This viwindow already exists in db");
      }
    } else {
      // The update writes only the columns put before the branch.
      db.update(TABLE_VIWINDOWS, values, KEY_HASH + " = ?",
              new String[]{String.valueOf(myvi.read_hash())});
    }
    c.close();
  }

  /**
   * With a null or empty type, the query selects every row.
   */
  public List<viwindow> getAllViwindows(String type) {
    List<viwindow> viwindowList = new ArrayList<viwindow>();
    // Select All Query
    String selectQuery = "";
    Log.e("mylogs","getting all viwindows");
    if(type==null || type.equals("")){
      selectQuery = "SELECT  * FROM " + TABLE_VIWINDOWS ;
    }


    // Rows are read through the writable handle, which also triggers onCreate or onUpgrade if this
    // is the first open.
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);
    // looping through all rows and adding to list
    if (cursor.moveToFirst()) {
      do {

        // Fresh lists for each row, so each viwindow gets its own list objects.
        List<String> mstart_times=new ArrayList<String>();
        List<String> mstop_times=new ArrayList<String>();
        List<String> mstart_times_original=new ArrayList<String>();
        List<String> mstop_times_original=new ArrayList<String>();
        List<String> mmapping=new ArrayList<String>();
        List<String> msharing=new ArrayList<String>();
        List<String> mauth=new ArrayList<String>();

        mstart_times.clear();
        mstop_times.clear();
        mstart_times_original.clear();
        mstop_times_original.clear();
        mmapping.clear();
        msharing.clear();
        mauth.clear();

        try {
          // Each JSON element is read with getString, so ["10","20"] yields "10" and "20", and a
          // numeric element such as 10 comes back as the text "10".
          JSONArray mjson=new JSONArray(cursor.getString(13));
          int j;
          for(j=0;j<mjson.length();j++){
            mstart_times.add(mjson.getString(j));
          }
          mjson=new JSONArray(cursor.getString(14));
          for(j=0;j<mjson.length();j++){
            mstop_times.add(mjson.getString(j));
          }
          mjson=new JSONArray(cursor.getString(15));
          for(j=0;j<mjson.length();j++){
            mstart_times_original.add(mjson.getString(j));
          }
          mjson=new JSONArray(cursor.getString(16));
          for(j=0;j<mjson.length();j++){
            mstop_times_original.add(mjson.getString(j));
          }
          mjson=new JSONArray(cursor.getString(17));
          for(j=0;j<mjson.length();j++){
            mmapping.add(mjson.getString(j));
          }
          mjson=new JSONArray(cursor.getString(18));
          for(j=0;j<mjson.length();j++){
            msharing.add(mjson.getString(j));
          }
          mjson=new JSONArray(cursor.getString(19));
          for(j=0;j<mjson.length();j++){
            mauth.add(mjson.getString(j));
          }

        } catch (JSONException e) {
          e.printStackTrace();
        }

        // Arguments are taken by onCreate column position, so the constructor and the schema must
        // change together.
        viwindow myvi=new viwindow(cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getString(9),
                cursor.getInt(10),
                cursor.getInt(12),
                cursor.getInt(11),
                mstart_times,
                mstop_times,
                mstart_times_original,
                mstop_times_original,
                mmapping,
                mauth,
                msharing,
                cursor.getInt(20),
                cursor.getInt(21),
                cursor.getString(22),
                cursor.getString(23)
        );



        // Adding to list
        viwindowList.add(myvi);
      } while (cursor.moveToNext());
    }
    // The cursor is closed only after every row has been copied into viwindow objects.
    cursor.close();

    return viwindowList;
  }

  // Deleting single viwindow
  public void deleteViwindow(String hash) {
    // A hash with no matching row deletes nothing and raises no error.
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete(TABLE_VIWINDOWS, KEY_HASH + " = ?",
            new String[] { String.valueOf(hash) });
    // Closes the shared connection. The next getWritableDatabase call on this helper reopens it.
    db.close();
  }

  // Getting viwindows count
  public int getViwindowsCount() {
    // Counts by fetching every row and reading the cursor's row count.
    String countQuery = "SELECT  * FROM " + TABLE_VIWINDOWS;
    SQLiteDatabase db = this.getReadableDatabase();
    Cursor cursor = db.rawQuery(countQuery, null);
    return cursor.getCount();
  }

}
