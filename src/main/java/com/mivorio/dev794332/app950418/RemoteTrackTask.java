/*
 * Points a MediaMetadataRetriever at the first URL given to the task and builds TrackDetails from
 * it in doInBackground. onPostExecute then hands the callback those details, or null when the
 * source could not be read.
 */
package com.mivorio.dev794332.app950418;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL and hands them to a TrackInfoCallback.
 */
final class RemoteTrackTask extends MetadataTask<String, TrackDetails> {
    private final TrackInfoCallback callback;

    RemoteTrackTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map sends the request without extra HTTP headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a file the retriever can read: no details.
            return null;
        } finally {
            // release is MetadataTask's, and the finally block calls it on success and failure
            // alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
