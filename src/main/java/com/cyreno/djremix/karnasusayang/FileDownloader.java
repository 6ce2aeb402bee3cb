/*
 * Runs as a started service that queues download requests on a single worker thread, so files are
 * fetched one at a time in arrival order. Each request intent carries the source URI, target path
 * and options; progress and results go out as local broadcasts that echo those extras back. A
 * CANCEL request only marks the URI in a concurrent set, which the worker checks before starting
 * and between chunks, so a cancel takes effect at the next chunk rather than in the middle of a
 * read.
 */
package com.cyreno.djremix.karnasusayang;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP for the cache, one at a time, reporting each as DOWNLOADING, PROGRESS
 * and then one of DOWNLOADED, ERROR or CANCELLED. CANCEL stops a queued or running download.
 */
public class FileDownloader extends Service {
	private static final String PACKAGE = "com.cyreno.djremix.karnasusayang.";
	private static final String EXTRA = PACKAGE + "extra.";
	private static final String BROADCAST = PACKAGE + "FileDownloader.broadcast.";

	private final ExecutorService queue = Executors.newSingleThreadExecutor();
	/**
	 * Written by onStartCommand on the main thread and read by the worker, hence a concurrent set
	 * keyed by source URI.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if ((PACKAGE + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			cancelled.add(fromUri);
		} else {
			// A fresh request clears an earlier cancel of the same URI so it is not dropped on
			// arrival.
			cancelled.remove(fromUri);
			queue.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Interrupts the running download and discards queued ones; the discarded requests get no
		// broadcast at all.
		queue.shutdownNow();
		super.onDestroy();
	}

	private void download(Intent request) {
		String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
		File toFile = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		// Cancelled while still queued: CANCELLED is sent without a DOWNLOADING before it.
		if (cancelled.remove(fromUri)) {
			send("CANCELLED", request, null);
			return;
		}
		send("DOWNLOADING", request, null);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
			}
			String type = connection.getContentType();
			// Drops parameters so "audio/mpeg; charset=UTF-8" compares as "audio/mpeg"; a missing
			// type becomes empty.
			String mimeType = type != null ? type.split(";")[0].trim() : "";
			if (refused != null && refused.contains(mimeType)) {
				throw new IOException(fromUri + ": refused type " + mimeType);
			}
			// getContentLength is -1 when the length is unknown, so receivers then see a total of
			// 0 and cannot compute a fraction from it.
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (cancelled.remove(fromUri)) {
						// Closes the stream before deleting so nothing more is written and the
						// partial file is removed.
						out.close();
						toFile.delete();
						send("CANCELLED", request, null);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					Intent progress = new Intent();
					progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
					progress.putExtra(EXTRA + "TOTAL_BYTES", total);
					// One PROGRESS broadcast per chunk of up to 8192 bytes, with the running byte
					// count.
					send("PROGRESS", request, progress);
				}
			}
			send("DOWNLOADED", request, null);
		} catch (IOException e) {
			// Any failure, including a non-200 reply or a refused type, removes the partial file
			// before ERROR is sent.
			toFile.delete();
			Intent error = new Intent();
			error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
			send("ERROR", request, error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Every broadcast names the download and echoes its cache file, path and autoplay extras. */
	private void send(String event, Intent request, Intent extras) {
		Intent intent = extras != null ? extras : new Intent();
		intent.setAction(BROADCAST + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		if (request.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
			intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.app.PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
