/*
 * Stores one user's identity fields and picks the best available display name from them.
 */
package com.gardatix.apicalls;

public class user {
    // Normal user object
    public String hash;
    public String name;
    public String email;
    public String fullname; // Full user name
    public String rank;

    public user (String mhash, String mname, String memail, String mfullname, String mrank) {
        hash=mhash;
        name=mname;
        email=memail;
        fullname=mfullname;
        rank=mrank;
    }

    public String get_name() {
        // Falls back in order: full name, then name unless it is empty or equal to the hash, then
        // email, and finally the hash itself, which may be null.
        if (fullname!=null && !fullname.equals("")) return fullname;
        else if (name!=null && !name.equals("") && !name.equals(hash)) return name;
        else if (email!=null && !email.equals("")) return email;
        else return hash;
    }

    /**
     * Hash and rank stay unchanged.
     */
    public void update(String mname, String memail, String mfullname) {
        name=mname;
        email=memail;
        fullname=mfullname;
    }
}
