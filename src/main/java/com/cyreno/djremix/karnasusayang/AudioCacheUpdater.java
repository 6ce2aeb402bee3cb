/*
 * Marks one finished download in a cache map and saves that map. It uses the map registered for
 * AUDIO_CACHE_FILENAME if there is one, else the map read from the file, else a new empty map. The
 * KEY entry gets PATH, completed and DOWNLOADED, and the whole map is written. A local broadcast
 * ending in SAVED or ERROR returns KEY, plus PATH and the autoplay extras on success.
 */
package com.cyreno.djremix.karnasusayang;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a finished download in a cache file that is not the current one, and saves it. */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.cyreno.djremix.karnasusayang.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/** The cache's services write files in the foreground, under the cache's channel. */
	static void startForeground(Service service) {
		// Notification channels exist from API 26; creating the channel again with the same id on
		// a later start is allowed.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("audio_cache",
					service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
		// AudioCacheSaver calls this too, so both services share one notification id and one
		// channel.
		service.startForeground(R.id.audio_download_notification, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		Intent done = new Intent();
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA + "KEY", key);
		String result = "ERROR";
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(file);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			// setStatus comes last, so a statusListener on a registered map sees the path and
			// completed flag already set.
			map.setPath(key, path);
			map.setCompleted(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(file);
			result = "SAVED";
			done.putExtra(EXTRA + "PATH", path);
			done.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			done.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.app.PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		done.setAction("com.cyreno.djremix.karnasusayang.AudioCacheUpdater.broadcast." + result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
