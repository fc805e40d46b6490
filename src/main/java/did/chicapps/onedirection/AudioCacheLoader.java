package did.chicapps.onedirection;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the app's private file FILENAME into an AudioCacheMap, registers it under that name
// (AudioCacheService.registerCache) and broadcasts AudioCacheLoader.broadcast.LOADED,
// FILE_NOT_FOUND, CANCELLED or ERROR with the extras of the request (FILENAME, MERGE_AND_DELETE).
public class AudioCacheLoader extends IntentService {

    /**
     * The result name is appended to this prefix, for example
     * "...AudioCacheLoader.broadcast.LOADED".
     */
    private static final String BROADCAST = "did.chicapps.onedirection.AudioCacheLoader.broadcast.";

    private volatile boolean cancelled = false;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String filename = workIntent.getStringExtra("did.chicapps.onedirection.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.readFrom(getFileStreamPath(filename));
            // A read that ends after the service is destroyed registers nothing and reports
            // CANCELLED.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of IOException, its superclass, so a missing file is reported apart
            // from a broken one.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        FileDownloader.broadcast(this, workIntent, BROADCAST + result);
    }

    @Override
    public void onDestroy() {
        // The worker thread reads this after the read, so a request that is running now ends
        // CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
