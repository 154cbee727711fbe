/*
 * Checks that NetworkWifiSignal follows wifi RSSI broadcasts only while registered, and that
 * NetworkPhoneSignal reports the GSM strength the telephony service announces. Both readings come
 * from static getters, checked after the main looper has run the delivered callbacks.
 */
package com.galravia.system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {
	private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Sets the shadow's signal level, broadcasts an RSSI change, and runs the main looper so that
	 * any registered receiver handles it before this returns.
	 */
	private void rssiChanges(float levelInPercent) {
		ShadowWifiManager.setSignalLevelInPercent(levelInPercent);
		game.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiLevelFollowsRssiUntilUnregist() {
		NetworkWifiSignal.Regist(game);
		rssiChanges(0.5f);
		// Half strength reads as "2".
		assertEquals("2", NetworkWifiSignal.GetWifiSignal());
		NetworkWifiSignal.Unregist(game);
		rssiChanges(1f);
		// Still "2": after Unregist the full-strength broadcast no longer reaches the receiver, so
		// the last value stays.
		assertEquals("2", NetworkWifiSignal.GetWifiSignal());
	}

	@Test
	public void phoneSignalIsTheReportedGsmStrength() {
		NetworkPhoneSignal.Regist(game);
		// Only the GSM part carries a value, -89 dBm; the other parts are defaults.
		shadowOf(game.getSystemService(TelephonyManager.class)).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
				new CellSignalStrengthGsm(-89, 0, 0), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
				new CellSignalStrengthLte(), new CellSignalStrengthNr()));
		shadowOf(Looper.getMainLooper()).idle();
		// "12" is the GSM ASU for -89 dBm, (-89 + 113) / 2.
		assertEquals("12", NetworkPhoneSignal.GetPhoneSignal());
	}
}
