/*
 * Immutable holder of one status reading of a stream server, with one shared empty instance for
 * when no reading exists.
 */
package com.mivorio.dev794332.app950418;

/**
 * Status of a live stream's server, as its SHOUTcast status page (/7.html) gives it. Read by
 * ShoutcastStatusTask.
 */
final class TrackInfo {
    /**
     * All counts are 0 and the title is empty, and empty() always returns this one object, so
     * identity checks work.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server is streaming. */
    final int serverStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    /**
     * Private behind a getter; the empty instance holds an empty string here.
     */
    private final String songTitle;

    TrackInfo(int serverStatus, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The song playing now; empty, never null, when unknown. */
    String getSongTitle() {
        return songTitle;
    }

    /** The "no status" result. Callers compare it by identity. */
    static TrackInfo empty() {
        return EMPTY;
    }
}
