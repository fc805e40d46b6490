/*
 * Downloads one file per request on the IntentService worker thread. It reports DOWNLOADING before
 * connecting and PROGRESS after each chunk is written, then one of DOWNLOADED, CANCELLED or ERROR.
 * The cache services share the broadcast helper, so each of their answers also carries its
 * request's extras. Whenever the download does not finish, the file at TO_PATH is deleted.
 */
package did.chicapps.onedirection;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

// Fetches FROM_URI over HTTP into TO_PATH and reports each step in a local broadcast
// (FileDownloader.broadcast.DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carries the
// extras of the request.
public class FileDownloader extends IntentService {

    private static final String EXTRA = "did.chicapps.onedirection.extra.";
    private static final String BROADCAST = "did.chicapps.onedirection.FileDownloader.broadcast.";

    // set once the service is stopped, so that a running download ends as CANCELLED
    private volatile boolean cancelled = false;

    public FileDownloader() {
        super("FileDownloader");
    }

    // sends action through LocalBroadcastManager with the extras of the request that it answers
    static void broadcast(Context context, Intent request, String action) {
        Intent intent = new Intent(action);
        // A receiver's intent filter must list the DEFAULT category to match, because every
        // category of the intent has to be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which download or file an answer
        // belongs to.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        File toFile = new File(workIntent.getStringExtra(EXTRA + "TO_PATH"));
        broadcast(this, workIntent, BROADCAST + "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(workIntent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", workIntent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // getResponseCode sends the request; a code of 400 or more becomes an IOException and
            // so an ERROR broadcast.
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = workIntent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and without parameters, so audio/MPEG;
            // charset=x becomes audio/mpeg and the list's entries must be lowercase; without a
            // list or a Content-Type the check is skipped.
            if (contentType != null && unacceptable != null &&
                    unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("unacceptable content type " + contentType);
            }
            // This is -1 when the server sends no length, and TOTAL_BYTES is then -1 in every
            // PROGRESS.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked after each read, so the chunk just read is dropped and the loop
                    // ends.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // A copy of the request carries the counts, so they never reach workIntent or
                    // the final broadcast.
                    broadcast(this, new Intent(workIntent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes), BROADCAST + "PROGRESS");
                }
            }
            if (cancelled) {
                // The partial file is removed before CANCELLED is sent.
                toFile.delete();
                broadcast(this, workIntent, BROADCAST + "CANCELLED");
            } else {
                broadcast(this, workIntent, BROADCAST + "DOWNLOADED");
            }
        } catch (IOException e) {
            // Any I/O failure, including a rejected response before the file was opened, removes
            // TO_PATH and sends the exception's message with ERROR.
            toFile.delete();
            broadcast(this, new Intent(workIntent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), BROADCAST + "ERROR");
        } finally {
            if (connection != null) {
                // Runs on every path, after the streams are closed.
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
