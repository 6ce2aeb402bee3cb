/*
 * Declares the callback told of each cached track's new CacheState.
 */
package com.cyreno.djremix.karnasusayang;

/** Told when a cached track's state changes; the key is the track's URI. */
public interface OnStatusChangeListener {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
