/*
 * doInBackground points a MediaMetadataRetriever at the first descriptor's offset and length
 * inside the app package. It returns what readTags builds, or null when the retriever throws a
 * RuntimeException. onPostExecute passes that value, null included, to the callback.
 */
package com.cyreno.djremix.karnasusayang;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track among the app's assets. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final LoadCallback callback;

	public AssetInfoTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released and the descriptor closed on success and on failure alike;
			// an IOException from close leaves the returned value unchanged.
			try {
				retriever.release();
				files[0].close();
			} catch (IOException e) {
				// the tags, if any, were read
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onLoaded(info);
	}
}
