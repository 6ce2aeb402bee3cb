/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.cyreno.djremix.karnasusayang;

import android.widget.Toast;

final class Audio462598ToastRunnable implements Runnable {
   final Audio462598 owner;

   Audio462598ToastRunnable(Audio462598 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
