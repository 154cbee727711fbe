package com.galravia.system;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowLog;

/** The messages that the stand-in UnityPlayer logged, as the game would receive them. */
final class UnityMessages {
	static List<String> all() {
		List<String> messages = new ArrayList<>();
		// Every message logged under the tag "Unity", in logging order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Waits up to ten seconds for a message that matches the pattern. */
	static String await(String regex) throws InterruptedException {
		Pattern pattern = Pattern.compile(regex);
		// 500 tries 20 ms apart give about ten seconds. Earlier messages match too, and the first
		// match wins.
		for (int i = 0; i < 500; i++) {
			for (String message : all()) {
				if (pattern.matcher(message).find()) return message;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no Unity message like " + regex + " in " + all());
	}
}
