package com.cyreno.djremix.karnasusayang;

/**
 * Shows the same track info as a lookup that returned nothing. Title and description come from the
 * item and the other fields are empty.
 */
final class Audio462600TrackInfoRunnable implements Runnable {

	final /* synthetic */ com.cyreno.djremix.karnasusayang.Audio462600 this$0;
	final /* synthetic */ AudioItem val$audioItem;

	Audio462600TrackInfoRunnable(Audio462600 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio462600.cancelTrackInfoLoad(this$0);
		Audio462600.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		Audio462600.updateTrackInfoDialog(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
