/*
 * Extracts track details from an asset on a worker thread and delivers them, or null, to the
 * callback on the UI thread.
 */
package com.mivorio.dev794332.app950418;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its AssetFileDescriptor, which it closes when done, and hands
 * them to a TrackInfoCallback.
 */
final class LocalFileTask extends MetadataTask<AssetFileDescriptor, TrackDetails> {
    private final TrackInfoCallback callback;

    LocalFileTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its offset and length select the asset's bytes
            // inside the file it belongs to.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read: no details.
            return null;
        } finally {
            // The finally frees the retriever and closes the descriptor whether reading worked or
            // not.
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
