/*
 * Repeats a caller's Runnable on the main looper every 500 ms until stop clears the running flag
 * and drops the pending post.
 */
package com.cyreno.djremix.karnasusayang;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable on the main thread every half second until stopped. */
public class BlinkController {
	private static final long INTERVAL = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private boolean running;

	public BlinkController(final Runnable runnable) {
		blink = new Runnable() {
			@Override
			public void run() {
				if (running) {
					runnable.run();
					handler.postDelayed(this, INTERVAL);
				}
			}
		};
	}

	public void start() {
		// Guards against a second self-reposting chain, which would run the task twice per
		// interval.
		if (!running) {
			running = true;
			handler.post(blink);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(blink);
	}
}
