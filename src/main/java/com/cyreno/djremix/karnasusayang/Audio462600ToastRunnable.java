package com.cyreno.djremix.karnasusayang;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No track info dialog follows.
 */
final class Audio462600ToastRunnable implements Runnable {

	final /* synthetic */ com.cyreno.djremix.karnasusayang.Audio462600 this$0;

	Audio462600ToastRunnable(Audio462600 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
