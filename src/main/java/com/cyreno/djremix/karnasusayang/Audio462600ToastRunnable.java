/*
 * Ends a failed track info request: the text shown is unable_to_get_track_info, and the owner's
 * track info fields and showingTrackInfo stay as they were.
 */
package com.cyreno.djremix.karnasusayang;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No track info dialog follows.
 */
final class Audio462600ToastRunnable implements Runnable {

	final Audio462600 owner;

	Audio462600ToastRunnable(Audio462600 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
