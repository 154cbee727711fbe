/*
 * Tracks Wi-Fi strength as a level string from 0 to 4. Regist registers one shared receiver for
 * RSSI-change broadcasts, and each broadcast recomputes the level. GetWifiSignal returns the last
 * level, or null before any broadcast. Unregist acts only once a receiver has been created.
 */
package com.galravia.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkWifiSignal extends BroadcastReceiver
{
	private static String wifiSignal;
	private int level;
    public NetworkWifiSignal() {
    }
    
    private static NetworkWifiSignal _instance;

    private static NetworkWifiSignal getInstance()
    {
        if (_instance == null)
        {
            _instance = new NetworkWifiSignal();
        }
        return _instance;
    }
    public static void Regist(Context context)
    {
         context.registerReceiver(getInstance(), 
			new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
    }
    public static void Unregist(Context context)
    {
        if (_instance != null) {
            // _instance is kept after unregistering, so a later Regist registers the same receiver
            // again.
            context.unregisterReceiver(_instance);
        }
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// Maps the current RSSI in dBm into five buckets, from 0 for the weakest to 4 for the
		// strongest.
		level = WifiManager.calculateSignalLevel(info.getRssi(), 5);  
		wifiSignal = String.valueOf(level);   
	}
	
	public static String GetWifiSignal(){
		return wifiSignal;
	}
}
