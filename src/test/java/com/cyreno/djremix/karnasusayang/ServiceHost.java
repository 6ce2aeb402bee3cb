/*
 * The constructor clears the broadcast manager's singleton, then creates the audio and cache
 * services and registers their binders with the shadow application, so that later bindService
 * calls receive them. Tests then call settle, which repeatedly drains the shadow's queue of
 * started intents through deliver, drops the ones that bindings leave there, and idles the main
 * looper. The services map ensures each service class is created only once, so starts and binds
 * reach the same instance.
 */
package com.cyreno.djremix.karnasusayang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for services under Robolectric: creates each service once, hands bound
 * clients its binder, and delivers every started intent to the service it names.
 */
final class ServiceHost {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<String, Service>();
	private int startId;

	/** Binds reach the player, but for the cache service's own. */
	ServiceHost() {
		// The process is new for each test: the support library's broadcast manager starts empty.
		try {
			java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// With the static instance set to null, the next getInstance builds a fresh manager,
			// so receivers registered in an earlier test are not carried over.
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent(app, AudioService.class)));
		Intent cache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				service(AudioCacheService.class).onBind(cache));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		Service service = services.get(type.getName());
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type.getName(), service);
		}
		return (T) service;
	}

	/** Delivers started intents and runs the main thread until both are quiet for a while. */
	void settle() {
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 20000;
		// The loop ends after 300 ms with no delivery, or after 20 s in all; for example, a
		// delivery at 1000 ms moves the earliest end to 1300 ms.
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
			boolean busy = deliver();
			shadowOf(Looper.getMainLooper()).idle();
			if (busy) {
				quietSince = System.currentTimeMillis();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Robolectric lists bind intents with the started ones; Android starts no service with them. */
	private boolean isBind(Intent intent) {
		return intent.filterEquals(new Intent(app, AudioCacheService.class))
				|| intent.filterEquals(new Intent("com.cyreno.djremix.karnasusayang.audio.action.START", null, app, AudioService.class));
	}

	private boolean deliver() {
		boolean delivered = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// Skipped intents still leave the queue, because getNextStartedService has already
			// removed them.
			if (isBind(intent)) {
				continue;
			}
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				// startId counts up from 1 across all services, so each onStartCommand gets a new
				// id.
				service(type).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			delivered = true;
		}
		return delivered;
	}
}
