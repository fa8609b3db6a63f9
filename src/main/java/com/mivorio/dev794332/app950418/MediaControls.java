/*
 * Adds to MediaPlayer a seekable flag, which supports reports back.
 */
package com.mivorio.dev794332.app950418;

import android.media.MediaPlayer;

/**
 * The playback service's player: a MediaPlayer that tells which controls its current source
 * supports.
 */
class MediaControls extends MediaPlayer {
    enum Action { SEEK_TO }

    /** False while the source is a live stream, which can't seek. */
    boolean seekable;

    boolean supports(Action action) {
        // Every action gets the same answer, the seekable flag.
        return seekable;
    }
}
