/*
 * Fetches the status page of the server behind a stream URI in the background, parses it with
 * DialogResult.parse and reports to the listener; the uri and errorCode fields carry the request
 * and the failure reason from doInBackground to onPostExecute.
 */
package com.cyreno.djremix.karnasusayang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads a live stream's status from the 7.html page of its server. */
public class HtmlLoadTask extends TrackInfoTask<String, DialogResult> {
	private final HtmlRequest.Listener listener;
	private String uri;
	private int errorCode;

	public HtmlLoadTask(HtmlRequest.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected DialogResult doInBackground(String... uris) {
		uri = uris[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// SHOUTcast servers answer 7.html only to browser-like clients.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = HtmlRequest.ERROR_HTTP;
				return null;
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				// Stops once 64 KiB are held; the last chunk read can push the page up to 4095
				// bytes past that.
				for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536; ) {
					page.write(buffer, 0, n);
				}
			}
			DialogResult result = DialogResult.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
			if (result == null) {
				errorCode = HtmlRequest.ERROR_FORMAT;
			}
			return result;
		} catch (IOException e) {
			errorCode = HtmlRequest.ERROR_CONNECTION;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(DialogResult result) {
		if (result == null) {
			listener.onFailure(uri, errorCode);
			// A failure is reported twice: onFailure with the code, then onDialogResult with the
			// shared empty result, so the listener always gets a result.
			result = DialogResult.empty();
		}
		listener.onDialogResult(result);
	}
}
