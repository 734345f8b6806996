/*
 * Holds one linked account's server data: its type, id, state, display name and storage figures,
 * all kept as given, with the storage amounts stored as strings.
 */
package com.gardatix.apicalls;

public class cloudaccount{
   String type = "";
   String id = "";
   String state = "";
   String name = "";
   Boolean storage_full = false;
   String storage_use = "";
   String storage_use_bytes = "";
   String storage_capacity_bytes = "";

   public cloudaccount(String mtype, String mid, String mstate, String mname, Boolean mstorage_full, String mstorage_use, String mstorage_use_bytes, String mstorage_capacity_bytes){
      type = mtype;
      id = mid;
      state = mstate;
      name = mname;
      storage_use = mstorage_use;
      storage_full = mstorage_full;
      storage_use_bytes = mstorage_use_bytes;
      storage_capacity_bytes = mstorage_capacity_bytes;
   }
    
   /**
    * Assigns the same eight fields as the constructor, so an existing instance can be refilled in
    * place instead of being replaced.
    */
   public void Populate(String mtype, String mid, String mstate, String mname, Boolean mstorage_full, String mstorage_use, String mstorage_use_bytes, String mstorage_capacity_bytes){
      type = mtype;
      id = mid;
      state = mstate;
      name = mname;
      storage_full = mstorage_full;
      storage_use = mstorage_use;
      storage_use_bytes = mstorage_use_bytes;
      storage_capacity_bytes = mstorage_capacity_bytes;
   }
   
    /**
     * Returns the state behind a fixed text prefix.
     */
    public String read_status(){
       String result = "Something" + state;
       return result;
    }
}
