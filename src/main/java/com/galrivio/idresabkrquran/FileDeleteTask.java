/*
 * Runs File.delete off the main thread and hands its result to the callback on the main thread.
 */
package com.galrivio.idresabkrquran;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false means nothing was deleted, whether the file was
        // missing or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback lets the delete run with no report.
        if (callback != null) callback.onResult(result);
    }
}
