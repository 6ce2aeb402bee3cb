package com.cyreno.djremix.karnasusayang;

final class Audio462612$16
  implements HtmlLoadTask.Listener
{
  final Audio462612 this$0;
  final AudioItem val$item;

  Audio462612$16(Audio462612 paramAudio462612, AudioItem paramAudioItem)
  {
    this$0 = paramAudio462612;
    val$item = paramAudioItem;
  }

  @Override
  public final void onLoaded(DialogResult paramDialogResult)
  {
    this$0.handleHtmlResult(val$item, paramDialogResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the HTML as lastBadHtml; any other error code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this$0.lastBadHtml = paramString;
  }
}
