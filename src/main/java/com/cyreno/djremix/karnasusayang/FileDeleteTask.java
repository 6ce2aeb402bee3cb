/*
 * Deletes one file on an AsyncTask worker and reports the outcome to an optional listener from
 * onPostExecute.
 */
package com.cyreno.djremix.karnasusayang;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells the listener, on the main thread, if it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface OnFileDeleteListener {
		void onDeleted(boolean ok);
	}

	private final OnFileDeleteListener listener;

	public FileDeleteTask(OnFileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// A file that is already gone counts as deleted; false only when it still exists after
		// delete fails.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		if (listener != null) {
			listener.onDeleted(ok);
		}
	}
}
