// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which the game's build supplies:
// only the member the plug-in calls. Each message goes to the Android log, so a run shows what the game would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// This only logs. Unity's own method delivers the message to the named object.
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
