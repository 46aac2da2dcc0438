/*
 * Runs File.delete on the first path away from the main thread and hands the outcome to the
 * callback in onPostExecute.
 */
package com.brirenex.laguikon;

import android.os.AsyncTask;

import java.io.File;

/*
    Deletes a file in the background and reports whether it is gone.
*/

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already missing also counts as success: delete returns false for it, but
        // exists is false too.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null)
            callback.onDeleteResult(result);
    }
}
