/*
 * Runs each part of the plug-in once, in order, and prints what it produced. Alarms are scheduled
 * and fired, and the posted notifications are listed; a download runs if -Durl is given; memory is
 * read; an install is started if -Dapk is given; signal readings are taken; and a checked tap is
 * carried out. The test plays the system's part by firing alarms, sending the RSSI broadcast and
 * setting a signal strength, idling the main looper after each so queued callbacks run.
 */
package com.galravia.system;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the Unity game's part, calling each class as the game's scripts do, and the Android system's
 * part where a job waits on it. Run: mvn -q test -Dtest=UnityHostExample [-Dnotify=...] [-Durl=... -Dpath=...] [-Dapk=...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestActionTest.RecordingInputManager.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		// Sends every Android log line to standard output, including the Unity messages.
		ShadowLog.stream = System.out;
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Looper system = Looper.getMainLooper();

		// 0 for Sunday through 6 for Saturday, so the default schedule is for today.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		Notify.Init(game, System.getProperty("notify", "id:1+time:20-30-00+title:Daily reward+content:Come back for it+day:" + today));
		AlarmManager alarms = game.getSystemService(AlarmManager.class);
		// Each alarm is printed and then fired at once, without waiting for its time.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			System.out.println("alarm at " + new Date(alarm.triggerAtTime) + ", every " + alarm.interval + " ms");
			shadowOf(alarms).fireAlarm(alarm);
		}
		shadowOf(system).idle();
		for (StatusBarNotification posted : game.getSystemService(NotificationManager.class).getActiveNotifications()) {
			Notification shown = posted.getNotification();
			System.out.println("notification " + posted.getId() + ": " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
		}

		String url = System.getProperty("url");
		if (url != null) {
			System.out.println("size of " + url + ": " + Downloader.GetURLFileSize(url));
			Downloader.Download(game, url, System.getProperty("path", "download.bin"), "Updater", "OnDownload");
			// Blocks for up to ten seconds until the download's final message.
			UnityMessages.await("complete:|failed:");
		}

		System.out.println("available memory " + Global.GetAvailbaleMemory(game) + ", low " + new Global().isLowMemory(game));
		if (System.getProperty("apk") != null) {
			Global.InstallApp(game, System.getProperty("apk"));
			// Robolectric records the started intent instead of opening an installer, and the
			// intent is printed here.
			System.out.println("started " + shadowOf(game).getNextStartedActivity());
		}

		NetworkWifiSignal.Regist(game);
		NetworkPhoneSignal.Regist(game);
		// This broadcast and the default SignalStrength give both listeners a reading once the
		// looper runs.
		game.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		shadowOf(game.getSystemService(TelephonyManager.class)).setSignalStrength(new SignalStrength());
		shadowOf(system).idle();
		System.out.println("wifi signal " + NetworkWifiSignal.GetWifiSignal() + ", phone signal " + NetworkPhoneSignal.GetPhoneSignal());
		// Only the wifi listener is unregistered.
		NetworkWifiSignal.Unregist(game);

		TestAction.GetInstance().Init(game);
		// The tap is expected at (540, 960), the last two numbers.
		TestAction.GetInstance().AddTestOption(MotionEvent.ACTION_DOWN, "Canvas/Start", 200, 0, 540, 960);
		String check = UnityMessages.await("CheckAction");
		// The regex keeps the digits between the last '+' and the closing parenthesis, e.g.
		// "[TestAction].CheckAction(Canvas/Start+1)" gives 1, which is handed back to confirm the
		// check.
		TestAction.GetInstance().CheckSuccess(Integer.parseInt(check.replaceAll(".*\\+(\\d+)\\)$", "$1")));
		// Prints the injected tap, or null if none came within ten seconds.
		System.out.println("tap " + TestActionTest.RecordingInputManager.injected.poll(10, TimeUnit.SECONDS));
	}
}
