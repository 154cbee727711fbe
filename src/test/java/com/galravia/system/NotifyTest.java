/*
 * Checks how Notify turns a schedule string into daily alarms and notifications. Entries are
 * separated by ';' and fields by '+', each field written as key:value. Each test calls Init or
 * Clear, then fireAll delivers every scheduled alarm and runs the main looper. The checks then
 * read the shadowed alarm and notification managers, with shown reducing a notification to
 * "title/text".
 */
package com.galravia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
	private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
	private final AlarmManager alarms = game.getSystemService(AlarmManager.class);
	private final NotificationManager notifications = game.getSystemService(NotificationManager.class);
	/**
	 * Calendar counts Sunday as 1, so this gives 0 for Sunday through 6 for Saturday, the
	 * numbering the day: values below use.
	 */
	private final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

	private List<ScheduledAlarm> fireAll() {
		// Copied first, so the loop doesn't run over the shadow's own list while alarms fire.
		List<ScheduledAlarm> scheduled = new ArrayList<>(shadowOf(alarms).getScheduledAlarms());
		for (ScheduledAlarm alarm : scheduled) {
			shadowOf(alarms).fireAlarm(alarm);
		}
		// Runs the work the fired alarms queued on the main thread, so their notifications are
		// posted before this returns.
		shadowOf(Looper.getMainLooper()).idle();
		return scheduled;
	}

	private String shown(int id) {
		Notification posted = shadowOf(notifications).getNotification(id);
		// Null when nothing was posted under this id, otherwise title and text joined by '/'.
		return posted == null ? null : posted.extras.getCharSequence(Notification.EXTRA_TITLE) + "/" + posted.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void initSetsOneDailyAlarmPerEntryAndEachPostsItsOwnNotification() throws Exception {
		ComponentName launcher = new ComponentName(game, "com.unity3d.player.UnityPlayerActivity");
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		// A launcher activity with a MAIN/LAUNCHER filter gives the notification's tap intent a
		// target, and the check near the end expects that component.
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, main);
		// This earlier id 9 must be gone after the next Init: only two alarms are scheduled, and
		// no notification 9 is posted.
		Notify.Init(game, "id:9+time:12-00-00+title:Old+content:Old+day:" + today);
		Notify.Init(game, "id:3+time:23-59-59+title:Hi+content:Come back+day:" + today
				+ ";id:4+time:00-00-00+title:Two+content:Second+day:0-1-2-3-4-5-6");

		List<ScheduledAlarm> scheduled = fireAll();
		assertEquals(2, scheduled.size());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 23:59:59 today is still ahead, while 00:00:00 has already passed and moves to tomorrow.
		assertEquals(day.format(new Date()) + " 23:59:59", time.format(new Date(scheduled.get(0).triggerAtTime)));
		assertEquals(day.format(tomorrow.getTime()) + " 00:00:00", time.format(new Date(scheduled.get(1).triggerAtTime)));
		for (ScheduledAlarm alarm : scheduled) {
			assertEquals(AlarmManager.RTC, alarm.type);
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		}
		// The content for id 3 is kept in the SharedPreferences file "DailyNotify3".
		assertEquals("Come back", game.getSharedPreferences("DailyNotify3", 0).getString("content", null));
		assertEquals("Hi/Come back", shown(3));
		assertEquals("Two/Second", shown(4));
		assertEquals(launcher, shadowOf(shadowOf(notifications).getNotification(3).contentIntent).getSavedIntent().getComponent());
		assertNull(shown(9));
	}

	@Test
	public void onlyAListedWeekdayInsideTheSectionWithContentIsShown() {
		long now = System.currentTimeMillis();
		// Entry 1 is for tomorrow, entry 2's section 0-1000 ended in 1970, entry 3 has no content,
		// and entry 4's section spans a minute either side of now, so only entry 4 may post.
		Notify.Init(game, "id:1+time:12-00-00+title:A+content:Other day+day:" + (today + 1) % 7
				+ ";id:2+time:12-00-00+title:B+content:Over+day:" + today + "+section:0-1000"
				+ ";id:3+time:12-00-00+title:C+day:" + today
				+ ";id:4+time:12-00-00+title:D+content:Now+day:" + today + "+section:" + (now - 60000) + "-" + (now + 60000));
		fireAll();
		assertEquals(1, shadowOf(notifications).size());
		assertEquals("D/Now", shown(4));
	}

	@Test
	public void clearCancelsTheNamedIdsAndClearAllEveryOne() {
		Notify.Init(game, "id:1+time:12-00-00+content:A;id:2+time:12-00-00+content:B;id:710+time:12-00-00+content:C");
		// An empty string names no id and must leave all three alarms in place.
		Notify.Clear(game, "");
		Notify.Clear(game, "1+710");
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// The remaining alarm is identified by the "id" extra of its pending intent.
		assertEquals(2, shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent().getIntExtra("id", 0));
		Notify.Init(game, "id:1+time:12-00-00+content:A;id:710+time:12-00-00+content:C");
		Notify.ClearAll(game);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void aBadScheduleThrowsNothing() {
		// The first entry has an unknown key and no time, the second a non-numeric id; Init must
		// not throw and leaves one alarm.
		Notify.Init(game, "id:5+colour:red+content:A;id:x+time:12-00-00");
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
	}
}
