/*
 * Gives the tag lookup tasks one AsyncTask base type and a shared helper for releasing the reader.
 */
package com.mivorio.dev794332.app950418;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track info lookups (ShoutcastStatusTask, LocalFileTask, RemoteTrackTask), so that
 * one field of the activity holds, and cancels, whichever runs. A cancelled lookup never delivers:
 * AsyncTask then calls onCancelled instead of onPostExecute.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Releases a tag reader; its failure to release is of no concern to the lookup. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            // Only the release's IOException is caught and logged, so a lookup's result stands
            // even when freeing the reader fails.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
