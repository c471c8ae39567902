/*
 * Turns any received broadcast into one app broadcast with action NETWORKCONNECTED, whose boolean
 * extra connectedInfos is true when mobile or Wi-Fi is connected and false otherwise.
 */
package com.pelrerex.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkConnectReceiver extends BroadcastReceiver {
    @Override
	public void onReceive(Context context, Intent intent) {
         ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo mobleinfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
         NetworkInfo wifiinfo =manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
         Intent netinfo =new Intent("NETWORKCONNECTED");
         // Mobile is checked first, and Wi-Fi only when mobile is absent or down. A null
         // NetworkInfo counts as not connected.
         if(mobleinfo!=null&&mobleinfo.isConnected()){
            netinfo.putExtra("connectedInfos",true);
            context.sendBroadcast(netinfo);
         }else if(wifiinfo!=null&&wifiinfo.isConnected()){
            netinfo.putExtra("connectedInfos", true);
            context.sendBroadcast(netinfo);
         }else{
            netinfo.putExtra("connectedInfos", false);
            context.sendBroadcast(netinfo);
         }
	}

}
