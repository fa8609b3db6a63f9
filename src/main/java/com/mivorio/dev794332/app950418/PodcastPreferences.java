/*
 * Reads the playback type from the app's default shared preferences, so every page sees the same
 * setting. A stored name that matches no PlaybackType makes valueOf throw
 * IllegalArgumentException.
 */
package com.mivorio.dev794332.app950418;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app-wide playback preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The chosen playback type ("PlaybackType" in the default preferences), STREAM when unset. */
    static PlaybackType getPlaybackType(Context context) {
        return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PlaybackType", PlaybackType.STREAM.name()));
    }
}
