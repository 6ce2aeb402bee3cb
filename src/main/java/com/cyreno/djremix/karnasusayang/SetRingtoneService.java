package com.cyreno.djremix.karnasusayang;

import android.app.IntentService;
import android.content.Intent;

/** Sets a track as the ringtone, notification sound or alarm; its work lands with ringtones. */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
