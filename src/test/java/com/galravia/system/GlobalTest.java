/*
 * Checks that Global opens an install screen for an APK path and reads memory figures from
 * ActivityManager, with Robolectric shadows recording the started intent and supplying the memory
 * values.
 */
package com.galravia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalTest {
	private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void installAppViewsTheApkInANewTask() {
		Global.InstallApp(game, "/sdcard/update.apk");
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The path becomes a file URI and is paired with the APK MIME type below.
		assertEquals("file:///sdcard/update.apk", started.getDataString());
		assertEquals("application/vnd.android.package-archive", started.getType());
		// Masked, so only the new-task flag is checked and other flags may be set too.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void memoryReadingsAreActivityManagers() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = 123456789L;
		info.lowMemory = true;
		// Both calls below must report back the values of this shadowed MemoryInfo.
		shadowOf(game.getSystemService(ActivityManager.class)).setMemoryInfo(info);
		assertEquals(123456789L, Global.GetAvailbaleMemory(game));
		assertTrue(new Global().isLowMemory(game));
	}
}
