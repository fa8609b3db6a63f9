/*
 * Ends a track-info request without a result: dialog 3 closes and the user sees the
 * unable-to-get-track-info message. No field is changed.
 */
package com.mivorio.dev794332.app950418;

import android.widget.Toast;

final class Audio521218_NoTrackRunnable implements Runnable {
    final Audio521218 audio;

    Audio521218_NoTrackRunnable(Audio521218 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        // Removes dialog 3 and shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
