/*
 * The fields start empty, so a tag the file lacks reads as an empty string, not null.
 */
package com.cyreno.djremix.karnasusayang;

/** The tags of a track's file. */
class TrackInfo {
	String artist = "";
	String album = "";
	String year = "";
}
