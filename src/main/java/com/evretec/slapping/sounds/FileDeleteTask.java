/*
 * Runs File.delete off the main thread, then hands the result to the callback in onPostExecute,
 * which runs on the main thread.
 */
package com.evretec.slapping.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background, executed with its path, and tells the callback whether it was
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onFileDeleted(boolean deleted);
    }

    private final Callback callback;

    public FileDeleteTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. false also covers a file that didn't exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onFileDeleted(deleted);
    }
}
