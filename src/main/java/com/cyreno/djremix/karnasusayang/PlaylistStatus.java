/*
 * Lists the outcomes of loading, expanding and saving a playlist; PlaylistManagerTest sees them as
 * broadcast statuses such as NOT_FOUND or STALE.
 */
package com.cyreno.djremix.karnasusayang;

/** What a playlist manager last did; stored and broadcast by name. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	STALE,
	FRESH,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
