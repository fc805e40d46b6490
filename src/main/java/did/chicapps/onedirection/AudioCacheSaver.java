/*
 * Writes the cache that AudioCacheService holds under a file name to the app's private file of
 * that name on the IntentService worker thread, then answers with a local broadcast that carries
 * the request's extras.
 */
package did.chicapps.onedirection;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

// Writes the cache registered under FILENAME (AudioCacheService.getCache) to the app's private file of
// that name, and broadcasts AudioCacheSaver.broadcast.SAVED, CANCELLED or ERROR with FILENAME.
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "did.chicapps.onedirection.AudioCacheSaver.broadcast.";

    private volatile boolean cancelled = false;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the notification of a service that is started by startForegroundService
    static Notification foregroundNotification(Context context) {
        // Uses the channel id audio_cache and a title taken from a string resource;
        // AudioCacheUpdater shows the same notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the intent is queued, so a service
        // started by startForegroundService enters the foreground without waiting for earlier work
        // to finish.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String filename = workIntent.getStringExtra("did.chicapps.onedirection.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stays when nothing is registered under the name or when the write fails.
        String result = "ERROR";
        // Cancellation is checked once, before the write; a write that is already under way is not
        // stopped.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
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
