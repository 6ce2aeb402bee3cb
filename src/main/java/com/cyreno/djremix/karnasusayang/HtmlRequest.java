/*
 * Defines the distinct negative error codes a status lookup reports and the listener that receives
 * both its failures and its result.
 */
package com.cyreno.djremix.karnasusayang;

/** The outcome of a request for a live stream's status page. */
final class HtmlRequest {
	/** The server could not be reached. */
	static final int ERROR_CONNECTION = -1;
	/** The server answered with an HTTP error. */
	static final int ERROR_HTTP = -2;
	/** The page is not a status page. */
	static final int ERROR_FORMAT = -3;

	interface Listener {
		void onDialogResult(DialogResult result);

		/** The stream's address and the error code; the lookup then reports an empty result. */
		void onFailure(String uri, int code);
	}
}
