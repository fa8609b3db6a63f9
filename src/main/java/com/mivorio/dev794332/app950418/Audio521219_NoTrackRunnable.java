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
        activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast through = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
        through.show();
    }
}
