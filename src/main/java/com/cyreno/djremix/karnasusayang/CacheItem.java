/*
 * Holds a cached track's status: a state from the enum, the completed flag, the stored file path
 * and the last playback position; empty returns a fresh default item on each call.
 */
package com.cyreno.djremix.karnasusayang;

/** A track in the download cache. */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** Set once the download finished, cleared when the file is deleted. */
	public boolean completed;
	/** The downloaded file's path. */
	public String fileName = "";
	/** Where playback of the track last was, in ms. */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
