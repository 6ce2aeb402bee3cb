package com.cyreno.djremix.karnasusayang;

/**
 * Fills the track info fields from a lookup for one item, then shows dialog 2 in place of dialog
 * 3.
 */
final class Audio462600LoadCallback implements LoadCallback {

	final /* synthetic */ com.cyreno.djremix.karnasusayang.Audio462600 this$0;
	final /* synthetic */ AudioItem val$audioItem;

	Audio462600LoadCallback(Audio462600 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$audioItem = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio462600.cancelTrackInfoLoad(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		// With no lookup data, artist, album and year become empty strings. Title and description
		// still come from the item.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Audio462600.updateTrackInfoDialog(this$0);
		this$0.showingTrackInfo = true;
		Audio462600.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}

}
