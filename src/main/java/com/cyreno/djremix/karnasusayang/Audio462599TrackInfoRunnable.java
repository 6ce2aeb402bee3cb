package com.cyreno.djremix.karnasusayang;

final class Audio462599TrackInfoRunnable implements Runnable {

	final Audio462599 this$0;
	final AudioItem item;

	Audio462599TrackInfoRunnable(Audio462599 audioItem, AudioItem item2) {
		this$0 = audioItem;
		item = item2;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio462599.cancelTrackInfoLoad(this$0);
		Audio462599.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = item.title;
		// No track info is available on this path, so only the item's title and description are
		// shown.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio462599.updateTrackInfoDialog(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
