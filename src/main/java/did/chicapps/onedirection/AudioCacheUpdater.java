package did.chicapps.onedirection;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

// Records a download that finished for a cache file other than the current one: with action
// AudioCacheUpdater.action.SET_DOWNLOADED it marks KEY downloaded at PATH in the cache of
// AUDIO_CACHE_FILENAME (its registered map, or else its file), saves that file and broadcasts
// AudioCacheUpdater.broadcast.SAVED, CANCELLED or ERROR with the extras of the request.
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "did.chicapps.onedirection.extra.";
    private static final String BROADCAST = "did.chicapps.onedirection.AudioCacheUpdater.broadcast.";

    private volatile boolean cancelled = false;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Other actions are dropped without any broadcast.
        if (!"did.chicapps.onedirection.AudioCacheUpdater.action.SET_DOWNLOADED".equals(workIntent.getAction())) {
            return;
        }
        String filename = workIntent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = workIntent.getStringExtra(EXTRA + "KEY");
        // Stays CANCELLED only when the service was destroyed before this request began.
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                File file = getFileStreamPath(filename);
                // The registered map is preferred, so its clients and status listener see the
                // change. A map read from the file is not registered.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    // A missing cache file throws FileNotFoundException here and is reported as
                    // ERROR.
                    cache = AudioCacheMap.readFrom(file);
                }
                // Path and flag are set before the state, so a status listener sees DOWNLOADED
                // only with them in place.
                cache.setPath(key, workIntent.getStringExtra(EXTRA + "PATH"));
                cache.setFlag(key, true);
                cache.setState(key, CacheItem.State.DOWNLOADED);
                // The listener has already been told DOWNLOADED; a failing write leaves the file
                // as it was.
                cache.writeTo(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        FileDownloader.broadcast(this, workIntent, BROADCAST + result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
