/*
 * Holds the owner and item of one request. A dialog result goes with that item to
 * owner.showTrackInfo; a failure is never shown to the user and is only sometimes noted in
 * lastBadHtml.
 */
package com.cyreno.djremix.karnasusayang;

final class Audio462612HtmlListener
  implements HtmlRequest.Listener
{
  final Audio462612 owner;
  final AudioItem item;

  Audio462612HtmlListener(Audio462612 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onDialogResult(DialogResult result)
  {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onFailure(String uri, int code)
  {
    // Only codes -3 and -1 record the stream's address as lastBadHtml, so it is not asked again;
    // any other error code is ignored.
    if ((code == -3) || (code == -1))
      owner.lastBadHtml = uri;
  }
}
