/*
 * Receives the result of a track-info load for one item, then fills the owner's track-info fields
 * and opens dialog 2 after removing dialog 3. A null TrackInfo still shows the dialog with artist,
 * album and year blank; title and description always come from the item, and the Shoutcast field
 * is always cleared.
 */
package com.cyreno.djremix.karnasusayang;

final class Audio462597LoadCallback implements LoadCallback {
   final Audio462597 owner;
   final AudioItem item;

   Audio462597LoadCallback(Audio462597 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackInfo info) {
      this.owner.removeDialog(3);
      Audio462597.cancelTrackInfoLoad(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio462597.updateTrackInfoDialog(this.owner);
      this.owner.showingTrackInfo = true;
      Audio462597.prepareTrackInfoDialog(this.owner);
      this.owner.showDialog(2);
   }
}
