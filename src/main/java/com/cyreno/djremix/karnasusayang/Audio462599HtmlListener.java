/*
 * Bridges one HtmlRequest to its owner for a single item: a dialog result goes with the item to
 * showTrackInfo, and a failure at most records the address in lastBadHtml, never telling the user.
 */
package com.cyreno.djremix.karnasusayang;

final class Audio462599HtmlListener implements HtmlRequest.Listener {

	final Audio462599 owner;
	final AudioItem item;

	Audio462599HtmlListener(Audio462599 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDialogResult(DialogResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String uri, int errCode) {
		// Only codes -3 and -1 keep the stream's address, so it is not asked again. Other error
		// codes are dropped.
		switch (errCode) {
			case -3:
			case -1: {
				owner.lastBadHtml = uri;
				return;
			}

			default:
				return;
		}
	}
}
