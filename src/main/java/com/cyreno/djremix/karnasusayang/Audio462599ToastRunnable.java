/*
 * Ends a failed track info request: removes dialog 3 and shows unable_to_get_track_info as a long
 * toast.
 */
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
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
