/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched. No track-info
 * field on the activity is touched.
 */
package com.mivorio.dev794332.app950418;

import android.widget.Toast;

final class Audio521214_NoTrackRunnable implements Runnable {

	private final Audio521214 activity;
	
	Audio521214_NoTrackRunnable(Audio521214 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast instead. Toast needs a looper thread, so this
		// runs on the UI thread.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
