package did.chicapps.onedirection;

import android.os.AsyncTask;

import java.io.File;

// Deletes the given path in the background, then tells the callback whether that worked.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean complete);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a call with no paths throws. delete is false for a missing
        // file or a non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread.
        callback.onResult(deleted);
    }
}
