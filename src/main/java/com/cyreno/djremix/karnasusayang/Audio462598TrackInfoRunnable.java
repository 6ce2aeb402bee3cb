/*
 * Shows the track-info dialog for one item from the item's own title and description alone, with
 * artist, album, year and Shoutcast blank. Unlike the load callback, it calls
 * prepareTrackInfoDialog before setting the fields, then updateTrackInfoDialog.
 */
package com.cyreno.djremix.karnasusayang;

final class Audio462598TrackInfoRunnable implements Runnable {
   final Audio462598 owner;
   final AudioItem item;

   Audio462598TrackInfoRunnable(Audio462598 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio462598.cancelTrackInfoLoad(this.owner);
      Audio462598.prepareTrackInfoDialog(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio462598.updateTrackInfoDialog(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
