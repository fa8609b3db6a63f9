/*
 * Closes dialog 3 and shows a long toast, leaving every trackInfo field and showingTrackInfo as
 * they were.
 */
package com.mivorio.dev794332.app950418;

import android.widget.Toast;

final class Audio509696_NoTrackRunnable implements Runnable {
    final Audio509696 audio;

    Audio509696_NoTrackRunnable(Audio509696 audio) {
        this.audio = audio;
    }


    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
