package com.cyreno.djremix.karnasusayang;

final class Audio462599$16 implements HtmlLoadTask.Listener {

	final Audio462599 this$0;
	final AudioItem item;

	Audio462599$16(Audio462599 audioItem, AudioItem item2) {
		this$0 = audioItem;
		item = item2;
	}

	@Override
	public final void onResult(DialogResult result) {
		Audio462599.access$3300(this$0, item, result);
	}

	@Override
	public final void onError(String html, int errCode) {
		// Only codes -3 and -1 keep the failing HTML. Other error codes are dropped.
		switch (errCode) {
			case -3:
			case -1: {
				this$0.lastBadHtml = html;
				return;
			}

			default:
				return;
		}
	}
}
