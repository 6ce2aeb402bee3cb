/*
 * Clamps a negative time to 0 and truncates it to whole seconds, so 90000 gives "1:30" and 3725000
 * gives "1:02:05". Locale.US keeps the digits ASCII.
 */
package com.cyreno.djremix.karnasusayang;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormatter {
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
