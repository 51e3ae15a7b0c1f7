/*
 * Runs File.delete on a worker thread and hands the boolean result to the callback on the main
 * thread.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result back on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. The result is false when the file does not exist or cannot
        // be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Runs on the main thread, so the callback may touch views.
        callback.onResult(success);
    }
}
