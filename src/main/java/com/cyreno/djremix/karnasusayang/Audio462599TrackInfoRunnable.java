/*
 * Shows dialog 2 for an item when there is no lookup result. Dialog 3 is removed and
 * cancelTrackInfoLoad is called first. prepareTrackInfoDialog runs before the fields are replaced
 * and updateTrackInfoDialog after, then showingTrackInfo is set and the dialog is shown.
 */
package com.cyreno.djremix.karnasusayang;

final class Audio462599TrackInfoRunnable implements Runnable {

	final Audio462599 owner;
	final AudioItem item;

	Audio462599TrackInfoRunnable(Audio462599 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio462599.cancelTrackInfoLoad(owner);
		Audio462599.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		// No track info is available on this path, so only the item's title and description are
		// shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio462599.updateTrackInfoDialog(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
