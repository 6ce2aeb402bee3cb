/*
 * Shows dialog 2 without lookup data. After dialog 3 is removed and cancelTrackInfoLoad is called,
 * prepareTrackInfoDialog runs before any field is set and updateTrackInfoDialog after, unlike the
 * load callback. showingTrackInfo is set just before showDialog(2).
 */
package com.cyreno.djremix.karnasusayang;

final class Audio462612TrackInfoRunnable
  implements Runnable
{
  final Audio462612 owner;
  final AudioItem item;

  Audio462612TrackInfoRunnable(Audio462612 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio462612.cancelTrackInfoLoad(owner);
    Audio462612.prepareTrackInfoDialog(owner);
    // With no lookup result, only the item's title and description are shown; the other fields are
    // blanked first.
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio462612.updateTrackInfoDialog(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
