package com.cyreno.djremix.karnasusayang;

/**
 * Forwards an HTML request's dialog result to the owner and keeps the stream's address on some
 * failures.
 */
final class Audio462598HtmlListener implements HtmlRequest.Listener {
   final Audio462598 owner;
   final AudioItem item;

   Audio462598HtmlListener(Audio462598 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onDialogResult(DialogResult result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onFailure(String uri, int code) {
      // Only codes -3 and -1 store the stream's address, so it is not asked again. Other failures
      // are ignored.
      if(code == -3 || code == -1) {
         this.owner.lastBadHtml = uri;
      }

   }
}
