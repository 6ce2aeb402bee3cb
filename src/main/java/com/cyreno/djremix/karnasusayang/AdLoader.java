/*
 * Both static methods have empty bodies, so screens can call them at any point of their life, with
 * any arguments, and nothing follows.
 */
package com.cyreno.djremix.karnasusayang;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not include: it loads and shows no ad, and
 * leaves the ad container empty.
 */
public final class AdLoader {
	public static void loadAd(Activity activity, LinearLayout container) {
	}

	public static void refresh() {
	}
}
