package com.cyreno.djremix.karnasusayang;

final class Audio462599HtmlListener implements HtmlRequest.Listener {

	final Audio462599 this$0;
	final AudioItem item;

	Audio462599HtmlListener(Audio462599 audioItem, AudioItem item2) {
		this$0 = audioItem;
		item = item2;
	}

	@Override
	public final void onDialogResult(DialogResult result) {
		this$0.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String uri, int errCode) {
		// Only codes -3 and -1 keep the stream's address, so it is not asked again. Other error
		// codes are dropped.
		switch (errCode) {
			case -3:
			case -1: {
				this$0.lastBadHtml = uri;
				return;
			}

			default:
				return;
		}
	}
}
