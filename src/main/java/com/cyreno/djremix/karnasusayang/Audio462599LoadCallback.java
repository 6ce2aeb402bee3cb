package com.cyreno.djremix.karnasusayang;

final class Audio462599LoadCallback implements LoadCallback {

	final Audio462599 this$0;
	final AudioItem item;

	Audio462599LoadCallback(Audio462599 audioItem, AudioItem item2) {
		this$0 = audioItem;
		item = item2;
	}

	@Override
	public final void onLoaded(TrackInfo result) {
		this$0.removeDialog(3);
		Audio462599.cancelTrackInfoLoad(this$0);
		this$0.trackInfoTitle = item.title;
		// Without a result, artist, album and year are blanked. Title and description always come
		// from the item.
		if (result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio462599.updateTrackInfoDialog(this$0);
		this$0.showingTrackInfo = true;
		Audio462599.prepareTrackInfoDialog(this$0);
		// Dialog 3 is removed before dialog 2 is shown with the filled fields.
		this$0.showDialog(2);
	}
}
