/*
 * Deletes each given path on a background thread and reports one combined result to the callback
 * on the main thread. The result is false if any existing file could not be deleted.
 */
package com.mivorio.dev245803.app709073;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and reports whether it is gone
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path with no file counts as deleted, and with no paths at all the result is true.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
