package com.cyreno.djremix.karnasusayang;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Part of the download cache that AudioCacheService drives; its work lands with the cache. */
public class AudioCacheUpdater extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
