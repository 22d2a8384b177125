/*
 * Runs File.delete on AsyncTask's background thread for the first path passed to execute, then
 * hands the outcome to the callback in onPostExecute, which AsyncTask runs on the main thread.
 */
package com.ZalteVia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether that worked.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback
    {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public AsyncFileDeleter(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only paths[0] is used; delete answers false for a missing file or a non-empty folder.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null) callback.onResult(success);
    }
}
