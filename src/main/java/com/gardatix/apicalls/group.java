/*
 * Holds a group's id, name and two contact lists, copied into new ArrayLists so the caller's later
 * changes don't reach them; a null list makes addAll throw.
 */
package com.gardatix.apicalls;

import java.util.ArrayList;
import java.util.List;

public class group{
	String id;
	String name;
    List<String> contacts;
    List<String> tempcontacts;      
    public group(String mid, String mname, List<String> mcontacts, List<String> mtempcontacts){
        id = mid;
        name = mname;
        contacts = new ArrayList<String>();
        tempcontacts = new ArrayList<String>();
		contacts.addAll(mcontacts);
		tempcontacts.addAll(mtempcontacts);
    }
}
