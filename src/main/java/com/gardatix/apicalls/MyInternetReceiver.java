/*
 * Handles connectivity broadcasts by recording whether wifi and mobile data are connected in
 * Globals, with ethernet counted as wifi. After every broadcast it restarts the upload through
 * Globals, unless the broadcast reported no connectivity at all.
 */
package com.gardatix.apicalls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class MyInternetReceiver extends BroadcastReceiver {
  /**
   * Holds the result of the last broadcast. It is false before the first one arrives, so
   * check_status_update would start an upload.
   */
  public boolean noConnectivity;
  public Context mcontext;
  @Override
  public void onReceive(Context context, Intent intent) {
    // When the extra is missing, it defaults to false, and the per-network checks below decide the
    // state.
    noConnectivity= intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    if (noConnectivity) {
      Globals.wifi =false;
      Globals.mobile=false;
      Log.d("mylogs","Wifi status:" + Globals.wifi +", 3G status: " + Globals.mobile );
    } else {
      ConnectivityManager mycon =
              (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // With no ConnectivityManager, both flags are cleared and no network is checked.
      if(mycon!=null){
        NetworkInfo wifi_info = mycon.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile_info = mycon.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo ethernet_info = mycon.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if(wifi_info!=null){
          Globals.wifi=wifi_info.isConnected();

        }
        else{
          Globals.wifi=false;

        }
        // Ethernet counts as wifi when there is no wifi connection
        if(Globals.wifi==false){
          if(ethernet_info!=null) {
            Globals.wifi=ethernet_info.isConnected();
            Log.d("network","Ethernet is "+Globals.wifi);
          }
        }
        if(mobile_info!=null){
          Globals.mobile=mobile_info.isConnected();
        }
        else{
          Globals.mobile=false;
        }
      }
      else{
        Globals.wifi=false;
        Globals.mobile=false;
      }
      Log.d("network", "Wifi status: " + Globals.wifi+" 3G status" +Globals.mobile);
    }
    // The received context is stored, but start_upload passes Globals.context instead.
    mcontext=context;
    check_status_update();
  }
  /**
   * Relies on noConnectivity from the latest onReceive, so it should be called after that field is
   * set.
   */
  public void check_status_update(){
    if(!noConnectivity){

      Log.i("upload","Restarting service (file upload) at :"+Globals.activity_last_uploaded);
      start_upload();
    }
    else{
      Log.d("upload","No connectivty");
    }
  }

  public void start_upload(){
     Globals.start_upload(Globals.context);
  }
}
