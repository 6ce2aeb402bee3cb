/*
 * The context is unused, and STREAM is always returned.
 */
package com.cyreno.djremix.karnasusayang;

import android.content.Context;

/** The player settings of the app. */
public final class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
