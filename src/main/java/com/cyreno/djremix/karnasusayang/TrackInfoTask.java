/*
 * A base AsyncTask for track-info lookups. Its helper readTags turns the retriever's artist, album
 * and year into a TrackInfo.
 */
package com.cyreno.djremix.karnasusayang;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A track-info lookup off the main thread; a cancelled one reports nothing. */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Reads the artist, album and year of a file that the retriever has opened. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		info.album = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		info.year = valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		return info;
	}

	private static String valueOf(String tag) {
		// extractMetadata returns null for a key the file does not carry; mapping that to "" keeps
		// every TrackInfo field non-null.
		return tag != null ? tag : "";
	}
}
