/*
 * Holds the metadata of one shared item whose per-index ("vibit") start, stop and mapping values
 * are read by index with defaults. Sharing and reshare checks compare the owner, the sender and
 * the two sharing lists against the shared static Globals.user_hash. write_share rebuilds sharing
 * and allauth together, while clear_share touches only sharing. Each list is set by the
 * constructor and must be non-null before its readers are called.
 */
package com.gardatix.apicalls;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class viwindow {

    /**
     * The constructor stores the caller's list references directly, so later changes by the caller
     * show through here.
     */
    List<String> start_times = null;
    List<String> stop_times = null;
    List<String> start_times_original = null;
    List<String> stop_times_original = null;
     List<String> mapping = null;
    List<String> sharing = null;
    List<String> allauth = null;
    private String hash;
    private String title;
    private String owner;
   String rcvfrom;
    String recorded;
    String received;
    String processed;
    String lastrcv;
    String lastcached;
    String location;
    int numvideos;
    int imagewidth;
    int imageheight;
    int facebook_shares = 0;
    int twitter_shares = 0;
    String message_share;
    String video_path;

    public viwindow (String mhash,
                      String mtitle,
                      String mowner,
                      String mrcvfrom,
                      String mrecorded,
                      String mreceived,
                      String mprocessed,
                      String mlastrcv,
                      String mlastcached,
                      String mlocation,
                      int mnumvideos,
                     int mimagewidth,
                      int mimageheight,
                     List<String> mstart_times,
                     List<String> mstop_times,
                     List<String> mstart_times_original,
                     List<String> mstop_times_original,
                     List<String> mmapping,
                     List<String> auth,
                     List<String> share,
                     int mtwitter_shares,
                     int mfacebook_shares,
                     String mmessage_share,
                     String mvideo_path
                     ) {
        hash=mhash;
        title=mtitle;

        owner=mowner;
        rcvfrom=mrcvfrom;
        recorded=mrecorded;
        received=mreceived;
        processed=mprocessed;
        lastrcv=mlastrcv;
        lastcached=mlastcached;
        allauth=auth;
        location=mlocation;
        numvideos=mnumvideos;
        imagewidth=mimagewidth;
        imageheight=mimageheight;
        start_times=mstart_times;
        stop_times=mstop_times;
        start_times_original=mstart_times_original;
        stop_times_original=mstop_times_original;
        mapping=mmapping;
        sharing=share;
        twitter_shares=mtwitter_shares;
        facebook_shares=mfacebook_shares;
        message_share=mmessage_share;
        video_path=mvideo_path;
    }

    /**
     * An index at or past the end returns "0". A negative vibit still reaches get and throws
     * IndexOutOfBoundsException.
     */
    public String read_starttime(int vibit) {
        if (start_times.size()<=vibit) {
            Log.i("GetViwindowVideoBits", "reading starttime. vibit "+vibit+", starttime: "+start_times.size()+", 0");
            return "0";
        }
        Log.i("GetViwindowVideoBits","reading starttime. vibit "+vibit+", starttime: "+start_times.get(vibit));
        return start_times.get(vibit);
    }

    /**
     * There is no bounds check here, so an index outside stop_times throws
     * IndexOutOfBoundsException.
     */
    public String read_stoptime(int vibit) {
        Log.i("GetViwindowVideoBits","reading stoptime. vibit "+vibit+", stoptime: "+stop_times.get(vibit));
        return stop_times.get(vibit);
    }

    /**
     * When the count is 1, any vibit is mapped to entry 0. For example, vibit 3 with numvideos 1
     * returns start_times_original.get(0).
     */
    public String read_starttime_original(int vibit) {
        if (read_vibits()==1) {
            Log.e("mylogs", "IndexOutOfBoundsException!! starttime: "+start_times_original+"; vibit: "+vibit+"; read_vibits: "+read_vibits());
            return start_times_original.get(0);
        } else {
            Log.e("mylogs", "IndexOutOfBoundsException!! starttime: "+start_times_original+"; vibit: "+vibit+"; read_vibits: "+read_vibits());
            return start_times_original.get(vibit);
        }
    }

    /**
     * Both ends are checked: for example, -1 or size() returns "0".
     */
    public String read_stoptime_original(int vibit) {
        if (vibit<0 || vibit>=stop_times_original.size()) return "0";
        return stop_times_original.get(vibit);
    }

    /**
     * Negative or out-of-range rows and null entries return "5".
     */
    public String read_mapping(int row) { // Read mapping
        if (row<0 || row>=mapping.size() || mapping.get(row)==null) return "5";
        return mapping.get(row);
    }

    /**
     * Returns the numvideos value given to the constructor, not the size of any list.
     */
    public int read_vibits() {
        return numvideos;
    }

    public String read_hash() {
        return hash;
    }

    public void write_hash(String mhash) {
        hash=mhash;
    }

    public List<String> read_share() {
        return sharing;
    }

    /**
     * Copies mysharing into a new list, so the caller's list is not kept. With the user hash "u"
     * and mysharing ["a","b"], a reshareable call gives ["u","a","b"]. A null mysharing or null
     * reshareable throws NullPointerException.
     */
    public void write_share(List<String> mysharing, Boolean reshareable) {
        List<String> temp= new ArrayList<>();
        temp.addAll(mysharing);

        if (reshareable) {
            // Reshareable: the current user is put first in the authorized list
            if (!temp.contains(Globals.user_hash)) temp.add(0, Globals.user_hash);
            // allauth and sharing now refer to the same list object, so a later change to one is
            // seen through the other.
            allauth=temp;
        } else allauth=new ArrayList<String>();

        sharing=temp;
    }

    /**
     * allauth is left as it was, so is_reshareable can still return true after clearing.
     */
    public void clear_share() {
        sharing=new ArrayList<String>();
    }

    public int read_imagewidth() {
        return imagewidth;
    }

    public int read_imageheight() {
        return imageheight;
    }

    public String read_author() {
        return owner;
    }

    /**
     * The owner sees the recorded time; anyone else sees the last-received time. A null owner
     * throws NullPointerException.
     */
    public String read_date() {
        if (owner.equals(Globals.user_hash)) return recorded;
        else return lastrcv;
    }

    public String read_title() {
        return title;
    }

    /**
     * Public means the sharing list holds the entry "0".
     */
    public Boolean is_public() {
        return (sharing.contains("0"));
    }

    public Boolean is_mine() {
        return owner.equals(Globals.user_hash);
    }

    /**
     * True when the current user is in allauth: the owner has allowed resharing, or a receiver
     * may reshare.
     */
    public Boolean is_reshareable() {
        return (allauth.contains(Globals.user_hash));
    }

    public Boolean is_reshared() {
        // True only when rcvfrom is non-empty and differs from both the current user and the
        // owner.
        if (rcvfrom==null || rcvfrom.equals("") || rcvfrom.equals(Globals.user_hash) || owner.equals(rcvfrom)) return false;
        else return true;
    }

}
