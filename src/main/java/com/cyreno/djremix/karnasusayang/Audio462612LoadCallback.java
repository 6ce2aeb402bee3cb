/*
 * Finishes a tag lookup for one item. Dialog 3 is removed and cancelTrackInfoLoad is called. Title
 * and description then come from the item, artist, album and year from the result, and the
 * Shoutcast field is emptied. updateTrackInfoDialog and prepareTrackInfoDialog run on either side
 * of setting showingTrackInfo, and dialog 2 is shown last.
 */
package com.cyreno.djremix.karnasusayang;

final class Audio462612LoadCallback
  implements LoadCallback
{
  final Audio462612 owner;
  final AudioItem item;

  Audio462612LoadCallback(Audio462612 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo info)
  {
    owner.removeDialog(3);
    Audio462612.cancelTrackInfoLoad(owner);
    owner.trackInfoTitle = item.title;

    // Without track info, artist, album and year are blanked so that values from a previous track
    // don't show.
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Every field is set before showDialog; onPrepareDialog fills the dialog from them.
    Audio462612.updateTrackInfoDialog(owner);
    owner.showingTrackInfo = true;
    Audio462612.prepareTrackInfoDialog(owner);
    owner.showDialog(2);
  }
}
