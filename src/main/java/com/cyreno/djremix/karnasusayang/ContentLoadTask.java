/*
 * Reads a remote track's tags with MediaMetadataRetriever in doInBackground and hands the
 * TrackInfo, or null on failure, to the callback in onPostExecute.
 */
package com.cyreno.djremix.karnasusayang;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote track from its address. */
public class ContentLoadTask extends TrackInfoTask<String, TrackInfo> {
	private final LoadCallback callback;

	public ContentLoadTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A source that cannot be opened throws a RuntimeException here, which ends in a null
			// result.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Runs in every case so the retriever's native resources are freed, even after a
				// failed read.
				retriever.release();
			} catch (IOException e) {
				// nothing was read
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onLoaded(info);
	}
}
