/*
 * Runs with a TrackInfo, or with null when the lookup found nothing. Dialog 3 is removed and
 * cancelTrackInfoLoad is called first. All six track info fields are then replaced, so nothing of
 * an earlier track stays. updateTrackInfoDialog runs, showingTrackInfo becomes true, and
 * prepareTrackInfoDialog is called before showDialog(2).
 */
package com.cyreno.djremix.karnasusayang;

/**
 * Fills the track info fields from a lookup for one item, then shows dialog 2 in place of dialog
 * 3.
 */
final class Audio462600LoadCallback implements LoadCallback {

	final Audio462600 owner;
	final AudioItem item;

	Audio462600LoadCallback(Audio462600 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio462600.cancelTrackInfoLoad(owner);
		owner.trackInfoTitle = item.title;
		// With no lookup data, artist, album and year become empty strings. Title and description
		// still come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio462600.updateTrackInfoDialog(owner);
		owner.showingTrackInfo = true;
		Audio462600.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}

}
