package com.cyreno.djremix.karnasusayang;

import android.widget.Toast;

final class Audio462612ToastRunnable
  implements Runnable
{
  final Audio462612 this$0;

  Audio462612ToastRunnable(Audio462612 paramAudio462612)
  {
    this$0 = paramAudio462612;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
