package com.mivorio.dev391844.app447748;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports back on the main thread. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        /** True when every file is gone afterwards. */
        void onComplete(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete() && file.exists()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
