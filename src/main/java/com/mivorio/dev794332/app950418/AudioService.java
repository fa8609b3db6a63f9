package com.mivorio.dev794332.app950418;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. For now it holds only what the playlist model and the playlist managers
 * call: the player states and the two hooks the managers call when a playlist was loaded or
 * expanded.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The playlist a manager loaded last, kept for a PLAY that waits for it. */
    static volatile Playlist loadedPlaylist;

    /** Called by a playlist manager after a fresh load, with the loaded list (may be null). */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called by a playlist manager after an expansion, with the list before it. */
    static void onPlaylistExpanded(Playlist playlist) {
        // Without a running service there is no index or state to carry over.
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
