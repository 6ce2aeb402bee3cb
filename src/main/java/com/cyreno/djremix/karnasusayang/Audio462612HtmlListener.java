package com.cyreno.djremix.karnasusayang;

final class Audio462612HtmlListener
  implements HtmlRequest.Listener
{
  final Audio462612 this$0;
  final AudioItem val$item;

  Audio462612HtmlListener(Audio462612 paramAudio462612, AudioItem paramAudioItem)
  {
    this$0 = paramAudio462612;
    val$item = paramAudioItem;
  }

  @Override
  public final void onDialogResult(DialogResult paramDialogResult)
  {
    this$0.showTrackInfo(val$item, paramDialogResult);
  }

  @Override
  public final void onFailure(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the stream's address as lastBadHtml, so it is not asked again;
    // any other error code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this$0.lastBadHtml = paramString;
  }
}
