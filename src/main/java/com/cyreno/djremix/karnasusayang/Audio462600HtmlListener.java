/*
 * Keeps the owner and item it was built with, so each request reports for its own item.
 * onDialogResult forwards the result to owner.showTrackInfo, and onFailure changes nothing except
 * lastBadHtml, and that only for two codes.
 */
package com.cyreno.djremix.karnasusayang;

/**
 * Listens to an HTML load for one audio item and hands the result back to Audio462600.
 */
final class Audio462600HtmlListener implements HtmlRequest.Listener {

	final Audio462600 owner;
	final AudioItem item;

	Audio462600HtmlListener(Audio462600 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDialogResult(DialogResult dialogResult) {
		owner.showTrackInfo(item, dialogResult);
	}

	@Override
	public final void onFailure(String uri, int resultCode) {
		// Only result codes -3 and -1 keep the stream's address as lastBadHtml, so it is not
		// asked again. Other codes are ignored.
		switch (resultCode) {
		case -3:
		case -1:
			owner.lastBadHtml = uri;
			return;
		}
	}

}
