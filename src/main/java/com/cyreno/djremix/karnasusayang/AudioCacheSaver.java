/*
 * For each start intent, writes the map that AudioCacheService holds under the FILENAME extra to
 * the private file of that name. It then sends a local broadcast ending in SAVED, or in ERROR when
 * no map is registered or the write fails.
 */
package com.cyreno.djremix.karnasusayang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes a registered cache map to its file, in the foreground so that it finishes. */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "com.cyreno.djremix.karnasusayang.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called before super queues the intent, so the service is already in the foreground when
		// the write starts.
		AudioCacheUpdater.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent done = new Intent("com.cyreno.djremix.karnasusayang.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
