/*
 * Takes only the activity, which serves as the toast's context. The toast uses the long duration,
 * and no track-info field is changed.
 */
package com.mivorio.dev794332.app950418;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio521217_NoTrackRunnable implements Runnable {
	final Audio521217 audio;
	
	Audio521217_NoTrackRunnable(Audio521217 audio) {
		super();
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
    	Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
