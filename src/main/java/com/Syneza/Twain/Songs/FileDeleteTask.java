/*
 * Deletes files on AsyncTask's background thread and hands one combined result to the callback on
 * the UI thread.
 */
package com.Syneza.Twain.Songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on it whether all of them went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onDeleteFinished(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps going after a failure, so every path is tried; one missing or undeletable
            // file makes the result false, and no paths gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
