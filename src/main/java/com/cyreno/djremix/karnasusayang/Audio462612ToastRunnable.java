/*
 * Removes dialog 3, then shows the unable_to_get_track_info text as a long toast; no other owner
 * state changes.
 */
package com.cyreno.djremix.karnasusayang;

import android.widget.Toast;

final class Audio462612ToastRunnable
  implements Runnable
{
  final Audio462612 owner;

  Audio462612ToastRunnable(Audio462612 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
