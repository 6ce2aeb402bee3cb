/*
 * Takes the same steps as the load callback with a null result, in a different order.
 * prepareTrackInfoDialog is called right after dialog 3 is removed and cancelTrackInfoLoad runs,
 * before any field changes, and updateTrackInfoDialog comes after the fields. showingTrackInfo is
 * set just before showDialog(2).
 */
package com.cyreno.djremix.karnasusayang;

/**
 * Shows the same track info as a lookup that returned nothing. Title and description come from the
 * item and the other fields are empty.
 */
final class Audio462600TrackInfoRunnable implements Runnable {

	final Audio462600 owner;
	final AudioItem item;

	Audio462600TrackInfoRunnable(Audio462600 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio462600.cancelTrackInfoLoad(owner);
		Audio462600.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio462600.updateTrackInfoDialog(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
