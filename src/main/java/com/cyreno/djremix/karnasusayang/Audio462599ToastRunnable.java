package com.cyreno.djremix.karnasusayang;

import android.widget.Toast;

final class Audio462599ToastRunnable implements Runnable {

	final Audio462599 this$0;

	Audio462599ToastRunnable(Audio462599 audioItem) {
		this$0 = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
