/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.cyreno.djremix.karnasusayang;

import android.widget.Toast;

final class Audio462597ToastRunnable implements Runnable {
   final Audio462597 owner;

   Audio462597ToastRunnable(Audio462597 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
