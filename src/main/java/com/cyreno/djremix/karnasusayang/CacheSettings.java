/*
 * Keeps the application context in a static field so the cache folder can be resolved from
 * anywhere; init must run before getDirectory or isStorageReady, which both use that context.
 */
package com.cyreno.djremix.karnasusayang;

import android.content.Context;

import java.io.File;

/** The download cache's settings and folder; AudioApplication hands it the app's context. */
public final class CacheSettings {
	private static Context context;

	static void init(Context appContext) {
		context = appContext;
	}

	/** The folder that holds the downloads, among the app's private files. */
	static File getDirectory() {
		return new File(context.getFilesDir(), "audio_cache");
	}

	public static boolean isStorageReady() {
		File directory = getDirectory();
		// Creates the folder on first use; false when it is missing and cannot be made, for
		// example when a plain file already has that name.
		return directory.isDirectory() || directory.mkdirs();
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	/** Whether downloads still queued when the app stopped are started again. */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
