/*
 * Deletes a batch of paths off the UI thread and reports one pass or fail for the whole batch.
 */
package com.mivorio.dev794332.app950418;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a worker thread, then tells its callback on the UI thread whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The &= keeps going after a failure, so every path is tried; a single false, such as
            // a missing file, makes the whole result false.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
