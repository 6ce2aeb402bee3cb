package com.cyreno.djremix.karnasusayang;

/**
 * Listens to an HTML load for one audio item and hands the result back to Audio462600.
 */
final class Audio462600HtmlListener implements HtmlRequest.Listener {

	final /* synthetic */ com.cyreno.djremix.karnasusayang.Audio462600 this$0;
	final /* synthetic */ AudioItem val$audioItem;

	Audio462600HtmlListener(Audio462600 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$audioItem = audioItem;
	}

	@Override
	public final void onDialogResult(DialogResult dialogResult) {
		this$0.showTrackInfo(val$audioItem, dialogResult);
	}

	@Override
	public final void onFailure(String uri, int resultCode) {
		// Only result codes -3 and -1 keep the stream's address as lastFetchedHtml, so it is not
		// asked again. Other codes are ignored.
		switch (resultCode) {
		case -3:
		case -1:
			this$0.lastFetchedHtml = uri;
			return;
		}
	}

}
