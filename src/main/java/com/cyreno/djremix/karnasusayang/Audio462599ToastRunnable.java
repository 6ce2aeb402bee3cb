package com.cyreno.djremix.karnasusayang;

import android.widget.Toast;

final class Audio462599ToastRunnable implements Runnable {

	final Audio462599 owner;

	Audio462599ToastRunnable(Audio462599 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
