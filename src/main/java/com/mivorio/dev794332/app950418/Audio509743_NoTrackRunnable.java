/*
 * Created by Audio509743.newNoTrackRunnable. It writes no trackInfo field and leaves
 * showingTrackInfo and the pending item unchanged.
 */
package com.mivorio.dev794332.app950418;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failed track-info lookup in a long toast.
 */
final class Audio509743_NoTrackRunnable implements Runnable {

	final Audio509743 owner;
	
	Audio509743_NoTrackRunnable(Audio509743 audio) {
		owner = audio;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
