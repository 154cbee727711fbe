/*
 * Drives TestAction through one checked tap. After AddTestOption it asks the game whether the
 * target is ready through a CheckAction message, injects the touch only once CheckSuccess is
 * called with the same number, and draws a marker where it tapped. RecordingInputManager takes
 * over event injection, so taps are queued for the test instead of dispatched. Native graphics
 * mode makes the marker view draw real pixels into a bitmap.
 */
package com.galravia.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.input.InputManagerGlobal;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestActionTest.RecordingInputManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestActionTest {
	/** Records the events that reach the input manager, which Robolectric takes without dispatching them. */
	@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
	public static class RecordingInputManager extends ShadowInputManagerGlobal {
		/**
		 * Static, so every test in the run shares it; it is filled from whichever thread injects
		 * and read with poll timeouts.
		 */
		static final BlockingQueue<MotionEvent> injected = new LinkedBlockingQueue<>();

		@Implementation
		protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) {
			// MotionEvent.obtain copies the event, so the queued one is independent of the object
			// passed in.
			injected.add(MotionEvent.obtain((MotionEvent) event));
			return true;
		}
	}

	@Test
	public void aCheckedTapWaitsForCheckSuccessThenIsInjectedAndMarked() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		TestAction.GetInstance().Init(game);
		TestAction.GetInstance().AddTestOption(MotionEvent.ACTION_DOWN, "Canvas/Start", 20, 0, 120, 80);

		// Waits up to ten seconds (500 × 20 ms) for three Unity messages, the third of which must
		// be the check request.
		for (int i = 0; i < 500 && UnityMessages.all().size() < 3; i++) Thread.sleep(20);
		// The number after '+' is the one that CheckSuccess must be given.
		assertEquals("[TestAction].CheckAction(Canvas/Start+1)", UnityMessages.all().get(2));
		// No tap may arrive before the check succeeds.
		assertNull(RecordingInputManager.injected.poll(100, TimeUnit.MILLISECONDS));
		TestAction.GetInstance().CheckSuccess(1);

		MotionEvent tap = RecordingInputManager.injected.poll(10, TimeUnit.SECONDS);
		assertEquals(MotionEvent.ACTION_DOWN, tap.getAction());
		// The tap lands at (120, 80), the last two numbers passed to AddTestOption.
		assertEquals(120f, tap.getX(), 0f);
		assertEquals(80f, tap.getY(), 0f);
		int sent = UnityMessages.all().size();
		Thread.sleep(100);
		// No further messages may follow the tap within 100 ms.
		assertEquals(sent, UnityMessages.all().size());

		ViewGroup content = game.findViewById(android.R.id.content);
		Bitmap screen = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// The content view's last child is the marker, drawn here into a 200×200 bitmap.
		content.getChildAt(content.getChildCount() - 1).draw(new Canvas(screen));
		assertEquals(Color.RED, screen.getPixel(120, 80));
		// Away from the tap the pixel is fully transparent (0).
		assertEquals(0, screen.getPixel(10, 10));
	}
}
