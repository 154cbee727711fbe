/*
 * Keeps the latest GSM signal strength as a string, updated by one shared listener that Regist
 * attaches to the telephony service; GetPhoneSignal returns null until the first update arrives.
 */
package com.galravia.system;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class NetworkPhoneSignal extends PhoneStateListener   
{
	private static String phoneSignal;
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength)   
    {   
        super.onSignalStrengthsChanged(signalStrength);   
        // getGsmSignalStrength gives an ASU value from 0 to 31, or 99 when unknown.
        phoneSignal = ""+signalStrength.getGsmSignalStrength();
    }
    
    private static NetworkPhoneSignal _instance;

    /**
     * Creates the listener lazily, so repeated Regist calls reuse the same object.
     */
    private static NetworkPhoneSignal getInstance()
    {
        if (_instance == null)
        {
            _instance = new NetworkPhoneSignal();
        }
        return _instance;
    }
	public static void Regist(Context context){
        TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);   
        telMgr.listen(getInstance(), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);  
	}
	
	public static String GetPhoneSignal(){
		return phoneSignal;
	}
}
