package com.cyreno.djremix.karnasusayang;

final class Audio462612LoadCallback
  implements LoadCallback
{
  final Audio462612 this$0;
  final AudioItem val$item;

  Audio462612LoadCallback(Audio462612 paramAudio462612, AudioItem paramAudioItem)
  {
    this$0 = paramAudio462612;
    val$item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    Audio462612.cancelTrackInfoLoad(this$0);
    this$0.trackInfoTitle = val$item.title;

    // Without track info, artist, album and year are blanked so that values from a previous track
    // don't show.
    if (paramTrackInfo != null)
    {
      this$0.trackInfoArtist = paramTrackInfo.artist;
      this$0.trackInfoAlbum = paramTrackInfo.album;
      this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    // Every field is set before populateTrackInfoDialog, which fills the dialog from them before
    // it is shown.
    Audio462612.updateTrackInfoDialog(this$0);
    this$0.showingTrackInfo = true;
    Audio462612.prepareTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
