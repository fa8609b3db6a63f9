/*
 * Audio521209 gets this through newNoTrackRunnable. It closes dialog 3 without opening dialog 2,
 * and it leaves the lookup task, the pending item and showingTrackInfo unchanged.
 */
package com.mivorio.dev794332.app950418;

import android.widget.Toast;

/**
 * Runnable that closes the progress dialog and tells the user that no track info could be retrieved
 */
class Audio521209_NoTrackRunnable implements Runnable {
	final Audio521209 audio;
    Audio521209_NoTrackRunnable(final Audio521209 audio) {
        this.audio = audio;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // No track info fields are changed here.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
