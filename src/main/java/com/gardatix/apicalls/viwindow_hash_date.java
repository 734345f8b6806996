package com.gardatix.apicalls;

/**
 * Pairs a hash with a date string, both package-private.
 */
public class viwindow_hash_date {
    String hash;
    String date;

    public viwindow_hash_date(String mhash, String mdate) {
        hash=mhash;
        date=mdate;
    }
}
