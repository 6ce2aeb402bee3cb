/*
 * CacheSettings.init runs once per process, before any of the app's screens or services are
 * created.
 */
package com.cyreno.djremix.karnasusayang;

import android.app.Application;

/** Gives the settings that are read without a Context the app's context. */
public class AudioApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		CacheSettings.init(this);
	}
}
