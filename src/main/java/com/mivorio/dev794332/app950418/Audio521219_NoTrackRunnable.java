/*
 * Ends a track-info request that produced no track. The waiting dialog is removed and a long toast
 * with unable_to_get_track_info is shown, while the track-info fields keep their values.
 */
package com.mivorio.dev794332.app950418;

import android.widget.Toast;

final class Audio521219_NoTrackRunnable
    implements Runnable {

    final Audio521219 activity;

    Audio521219_NoTrackRunnable(Audio521219 audio) {
        super();
        activity = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the message appears.
        activity.removeDialog(Audio521219.GET_TRACK_INFO_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
