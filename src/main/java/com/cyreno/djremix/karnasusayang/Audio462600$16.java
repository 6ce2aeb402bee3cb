package com.cyreno.djremix.karnasusayang;

/**
 * Listens to an HTML load for one audio item and hands the result back to Audio462600.
 */
final class Audio462600$16 implements HtmlLoadTask.Listener {

	final /* synthetic */ com.cyreno.djremix.karnasusayang.Audio462600 this$0;
	final /* synthetic */ AudioItem val$audioItem;

	Audio462600$16(Audio462600 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$audioItem = audioItem;
	}

	@Override
	public final void onResult(DialogResult dialogResult) {
		Audio462600.access$3300(this$0, val$audioItem, dialogResult);
	}

	@Override
	public final void onMessage(String htmlOrError, int resultCode) {
		// Only result codes -3 and -1 keep the text as lastFetchedHtml. Other codes are ignored.
		switch (resultCode) {
		case -3:
		case -1:
			this$0.lastFetchedHtml = htmlOrError;
			return;
		}
	}

}
