/*
 * Schedules and shows daily local notifications. Init parses a packed schedule string, saves each
 * entry's text and filters in SharedPreferences named by id, and sets a repeating daily alarm that
 * broadcasts back to this receiver. When an alarm fires, onReceive reloads the entry and shows it
 * only if today's weekday is listed and the current time lies inside the optional window. It posts
 * the notification under the entry id. Clear and ClearAll cancel alarms by rebuilding matching
 * PendingIntents.
 */
package com.galravia.system;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.regex.Pattern;

public class Notify extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		// The id selects both the preferences file and the notification slot, so a later
		// notification with the same id replaces the one shown.
		int id = intent.getExtras().getInt("id");
		SharedPreferences setting = context.getSharedPreferences(PREFS_NAME+id, Context.MODE_PRIVATE); 
		String day = setting.getString("day", "");
		String title = setting.getString("title", "");
		String content = setting.getString("content", "");
		String section = setting.getString("section", "");

		Log.i("Unity", "收到推送 > "+title + "。" + content + "。" + section);
		if(content == null || content.isEmpty()){return;}

		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so this gives 0 for Sunday through 6 for
		// Saturday; a day value of "1-3-5" matches Monday, Wednesday and Friday, and the default
		// "-1" never matches.
		int nowWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1;
		String[] days = day.split(Pattern.quote("-"));
		boolean find = false;
		for(int i=0;i<days.length;i++){
			if(days[i].equals(String.valueOf(nowWeekDay))){
				find = true;
				break;
			}
		}
		if(!find){return;}
		
		// section is "start-end" in epoch milliseconds, both ends inclusive; an empty section
		// means no window.
		if(section != null && !section.isEmpty()){
			String[] arrDate =  section.split(Pattern.quote("-"));
			long sd = Long.parseLong(arrDate[0]);
			long ed = Long.parseLong(arrDate[1]);
			long now = System.currentTimeMillis();
			if(now < sd || now > ed){ return; } //在时间外，不推送
		}
		int smallIcon = getResID(context, "ic_launcher", "drawable");
		if(smallIcon <= 0){
			smallIcon = context.getApplicationInfo().icon;
		}
		
		// Tapping the notification opens the app's launch activity, and auto-cancel removes the
		// notification on tap.
		PendingIntent pi = PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), 0);
        NotificationCompat.Builder builder =  
            new NotificationCompat.Builder(context)  
            .setSmallIcon(smallIcon)  
            .setContentTitle(title)  
            .setContentText(content);  
        builder.setContentIntent(pi);  
        builder.setDefaults(Notification.DEFAULT_SOUND);  
        builder.setAutoCancel(true);
        
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());		
	}
	
	/**
	 * Cancels earlier alarms first, then parses on the UI thread. Example:
	 * "id:3+time:8-30-0+title:Hi+content:Go+day:1-2-3-4-5" schedules id 3 daily at 08:30:00 and
	 * shows it on weekdays only.
	 */
	public static void Init(final Activity activity,final String content)
    {
        ClearAll(activity);
	    activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences settings = null;
				try{
		            if(content == null || content.isEmpty()){return;}
					String[] list = content.split(Pattern.quote(";"));
					for(String info : list){
						int id = -1;
						Calendar time = Calendar.getInstance();
						// These defaults reset for each entry, and an entry without an id keeps
						// -1. The inner content shadows the method parameter, so the catch below
						// logs the whole input string.
						String title = "", content = "", day = "-1", section = "";
						String[] arrData = info.split(Pattern.quote("+"));
						for(String data: arrData){
							String[] keyValue = data.split(Pattern.quote(":"));
							if("id".equals(keyValue[0])){
								id = Integer.parseInt(keyValue[1]);
							}else if("time".equals(keyValue[0])){
								String[] tag = keyValue[1].split(Pattern.quote("-"));
								int hour = Integer.parseInt(tag[0]);
								int min = Integer.parseInt(tag[1]);
								int second = Integer.parseInt(tag[2]);
								time.set(Calendar.HOUR_OF_DAY, hour);
								time.set(Calendar.MINUTE, min);
								time.set(Calendar.SECOND, second);
							}else if("title".equals(keyValue[0])){
								title = keyValue[1];
							}else if("content".equals(keyValue[0])){
								content = keyValue[1];
							}else if("day".equals(keyValue[0])){
								day = keyValue[1];
							}else if("section".equals(keyValue[0])){
								section = keyValue[1];
							}else{
								Log.i("Unity","类型错误"+keyValue[0]);
							}
						}
						// A time already past today moves to the same time tomorrow, so the first
						// trigger is not in the past.
						if(time.getTimeInMillis() < System.currentTimeMillis()){ time.add(Calendar.DATE, 1); }
						settings = activity.getSharedPreferences(PREFS_NAME+id, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("day", day);
						editor.putString("title", title);
						editor.putString("content", content);
						editor.putString("section", section);
						editor.commit();					
						Intent intent = new Intent(activity, Notify.class);
						intent.putExtra("id", id);
						// Intents that differ only in extras count as the same PendingIntent, so
						// the request code startTag+id keeps each entry's alarm distinct;
						// FLAG_CANCEL_CURRENT replaces any earlier one with that code.
						PendingIntent sender = PendingIntent.getBroadcast(activity, startTag+id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
						am.cancel(sender);
						// RTC alarms do not wake the device, and the alarm repeats every day after
						// the first trigger.
						am.setRepeating(AlarmManager.RTC, time.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
					}
				}catch (Exception e) {
					// A parse error stops the loop, so entries before the bad one stay scheduled
					// and the rest are not.
					Log.i("Unity", "解析推送失败" + content);
				}
			}
		});
    }
	
	/**
	 * ids is "+"-separated, so "3+7" cancels the alarms for ids 3 and 7; a non-numeric id throws
	 * NumberFormatException out of this method.
	 */
	public static void Clear(Context context , String ids){
		Intent intent = new Intent(context, Notify.class);
		if(ids == null || ids.isEmpty()){return;}
		String[] arrData = ids.split(Pattern.quote("+"));
		for(int i=0;i<arrData.length;i++ ){
			int id = Integer.parseInt(arrData[i]);
			// Extras take no part in PendingIntent matching, so only the request code startTag+id
			// decides which alarm is cancelled.
			intent.putExtra("id", id+startTag);
			PendingIntent pIntent = PendingIntent.getBroadcast(context, startTag+id, intent, 0);
			if(pIntent != null)
			{
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(pIntent);
			}
		}
	}
	
	public static void ClearAll(Context context){
		// This covers ids 0 through 710 only, that is, request codes 10000 to 10710.
		final int maxid = 711;
		Intent intent = new Intent(context, Notify.class);
		for(int i=0;i<maxid;i++ ){
			intent.putExtra("id", i+startTag);
			PendingIntent pIntent = PendingIntent.getBroadcast(context, startTag+i, intent, 0);
			if(pIntent != null)
			{
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(pIntent);
			}
		}
	}
    /**
     * Looks up a resource by name and type in the app's own package; getIdentifier returns 0 when
     * none exists, and onReceive then falls back to the app icon.
     */
    public int getResID (Context context, String sName, String sClass){
        int id = context.getResources().getIdentifier (sName, sClass, context.getPackageName ());
        if(id <= 0)  Log.i ("unity", "找不到资源"+sName);
        return id;
    } 

	/**
	 * This offset is added to every id to form alarm request codes.
	 */
	private static int startTag = 10000;
	private static final String PREFS_NAME = "DailyNotify";
}
