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
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
