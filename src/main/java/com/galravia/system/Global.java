/*
 * Static helpers for the host app: one hands an APK file path to the system installer, the others
 * read the ActivityManager's current memory snapshot.
 */
package com.galravia.system;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Global {
	public static void InstallApp(Context context,String path){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The new-task flag lets a context that is not an Activity start the installer activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://"+path),"application/vnd.android.package-archive");  
		context.startActivity(intent);
	}

	public static long GetAvailbaleMemory(Context context) {// 获取android当前可用内存大小
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // The value is in bytes.
        return mi.availMem;
	}
	
	/**
	 * Reports the system's low-memory flag from the same kind of snapshot; unlike the other
	 * helpers it must be called on an instance.
	 */
	public boolean isLowMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.lowMemory;
	}
}
