package com.mivorio.dev794332.app950418;

/**
 * Receives the tags LocalFileTask or RemoteTrackTask read, on the UI thread.
 */
interface TrackInfoCallback {
    /** @param details the tags, or null if the file could not be read */
    void onTrackDetails(TrackDetails details);
}
