/*
 * Handles one start intent at a time on the IntentService's worker thread. The FILENAME extra
 * names a file among the app's private files; its map is read and registered with
 * AudioCacheService. A local broadcast then reports LOADED, FILE_NOT_FOUND or ERROR, carrying the
 * same file name and the MERGE_AND_DELETE flag passed through.
 */
package com.cyreno.djremix.karnasusayang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a cache file among the app's private files and registers its map with the cache. */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.cyreno.djremix.karnasusayang.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent("com.cyreno.djremix.karnasusayang.AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA + "FILENAME", filename);
		done.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
