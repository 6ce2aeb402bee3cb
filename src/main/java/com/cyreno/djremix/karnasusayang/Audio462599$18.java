package com.cyreno.djremix.karnasusayang;

final class Audio462599$18 implements Runnable {

	final Audio462599 this$0;
	final AudioItem item;

	Audio462599$18(Audio462599 audioItem, AudioItem item2) {
		this$0 = audioItem;
		item = item2;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio462599.access$5300(this$0);
		Audio462599.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		// No track info is available on this path, so only the item's title and description are
		// shown.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio462599.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
