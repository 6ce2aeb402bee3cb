package com.cyreno.djremix.karnasusayang;

final class Audio462612TrackInfoRunnable
  implements Runnable
{
  final Audio462612 this$0;
  final AudioItem val$item;

  Audio462612TrackInfoRunnable(Audio462612 paramAudio462612, AudioItem paramAudioItem)
  {
    this$0 = paramAudio462612;
    val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio462612.cancelTrackInfoLoad(this$0);
    Audio462612.prepareTrackInfoDialog(this$0);
    // With no lookup result, only the item's title and description are shown; the other fields are
    // blanked first.
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Audio462612.updateTrackInfoDialog(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
