/*
 * Completes a tag lookup for one item. Dialog 3 is removed and cancelTrackInfoLoad is called.
 * Every track info field is then replaced: artist, album and year come from the result, title and
 * description from the item, and the Shoutcast field is emptied. updateTrackInfoDialog runs,
 * showingTrackInfo is set, and prepareTrackInfoDialog and showDialog(2) follow.
 */
package com.cyreno.djremix.karnasusayang;

final class Audio462599LoadCallback implements LoadCallback {

	final Audio462599 owner;
	final AudioItem item;

	Audio462599LoadCallback(Audio462599 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo result) {
		owner.removeDialog(3);
		Audio462599.cancelTrackInfoLoad(owner);
		owner.trackInfoTitle = item.title;
		// Without a result, artist, album and year are blanked. Title and description always come
		// from the item.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio462599.updateTrackInfoDialog(owner);
		owner.showingTrackInfo = true;
		Audio462599.prepareTrackInfoDialog(owner);
		// Dialog 3 is removed before dialog 2 is shown with the filled fields.
		owner.showDialog(2);
	}
}
