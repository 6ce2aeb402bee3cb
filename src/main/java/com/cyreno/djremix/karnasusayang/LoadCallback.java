/*
 * Declares the single callback a tag-reading task reports its result to.
 */
package com.cyreno.djremix.karnasusayang;

/** Receives the tags read from a track's file; null when they could not be read. */
interface LoadCallback {
	void onLoaded(TrackInfo info);
}
