/*
 * Runs as an Android service that holds the current audio cache map and passes item reads and
 * writes to it. It starts separate download, load, save and update services, whose results come
 * back as local broadcasts. onCreate registers four receivers, and each one updates currentCache,
 * the pendingDownloads set and foregroundCount, then re-broadcasts an AudioCache action for the
 * rest of the app. Each started download raises foregroundCount, and a tracked download that
 * finishes, is cancelled or fails lowers it; at zero the cache is saved if it changed and the
 * foreground notification is removed. savingFilename and loadingFilename stop the same save or
 * load from starting twice, and the static cacheMaps lets other components find a cache by
 * filename.
 */
package did.chicapps.onedirection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// The AudioCacheService keeps track of the current AudioCacheMap and of the registered caches.
// Caches are loaded and saved through AudioCacheLoader and AudioCacheSaver, and files are downloaded
// via FileDownloader. Only one cache is loaded or saved at a time; a pending filename is loaded once
// the running save is done.
// The current cache is saved once all downloads that keep the service in the foreground have finished.
public class AudioCacheService extends Service implements AudioCacheApi {

    // statusListener receives the same status changes that are broadcast.
    private AudioCacheApi.StatusListener statusListener;

    // The cacheListener reports whether a cache file deletion succeeded.
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        // Turns AudioCacheMap's delete result into either a DELETED broadcast or an ERROR
        // broadcast. On failure the ERROR carries the item key as FILE and a localized message
        // that names the file path.
        @Override
        public void onFileDeleted(String key, String mediaUrl, final boolean wasDeleted) {
            if (wasDeleted) {
                broadcastDeleted(key, mediaUrl);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, mediaUrl));
            }
        }
    };

    // the service listens to cache status changes to track changes and forward them.
    private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.State newState) {
            // Stamping the time here makes hasUnsavedChanges true after any item state change, so
            // the next saveCurrentCache or ONLY_IF_CHANGED save really starts a saver.
            lastChangeTime = System.currentTimeMillis();
            // notify anyone who listens for broadcasts that a cache item state changed
            Intent intent = new Intent();
            // The state travels as its enum name, so receivers must compare the STATUS extra
            // against CacheItem.State names such as "DOWNLOADED".
            intent.setAction("did.chicapps.onedirection.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("did.chicapps.onedirection.extra.STATUS", newState.name());
            intent.putExtra("did.chicapps.onedirection.extra.FILE", key);

            // This listener is attached to a cache only in onCreate, switchCache or a
            // merge-and-delete load, and each of these runs after broadcastManager has been set.
            broadcastManager.sendBroadcast(intent);

            // make the same callback for a directly registered listener
            if (statusListener != null) {
                statusListener.onStatusChanged(key, newState);
            }
        }
    };

    /**
     * Counts the foreground requests made by showForeground that are still open. The download,
     * cancel and error handlers lower it, and when it reaches zero or below it is clamped to zero,
     * the cache is saved and the notification is removed.
     */
    private int foregroundCount;
    /**
     * Built lazily and reused, so progress updates change the same notification that
     * startForeground showed.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Holds the keys of downloads that were started here or reported as DOWNLOADING. It is set
     * back to null whenever its last key is removed, which is why isPending and the receivers
     * check for null first.
     */
    private Set<String> pendingDownloads;

    // lastChangeTime is updated whenever an item's state changes or a cache is loaded.
    private long lastChangeTime;
    // lastSavedTime tracks when a cache save completed, so the current cache is only saved
    // if it changed since then.
    private long lastSavedTime;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before the receivers below are registered and before any status change is
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // channel id that getNotificationBuilder passes, or the download notification has no
        // channel on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Keeps the download notification quiet: hidden on the lock screen, with no badge, no
            // lights and no vibration, and created with low importance.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a cache, so this only replaces a cache that is
        // null or is the shared AudioCacheMap.defaultMap.
        if (currentCache == null || currentCache == AudioCacheMap.defaultMap) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }

        // Without this, item state changes would not be stamped in lastChangeTime or broadcast.
        currentCache.statusListener = itemStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field. A new instance of the service therefore registers each receiver
        // exactly once.
        if (downloaderReceiver == null) {
            // One filter covers all five FileDownloader actions; FileDownloaderReceiver then
            // dispatches on the action string.
            IntentFilter downloaderFilter = new IntentFilter("did.chicapps.onedirection.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("did.chicapps.onedirection.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("did.chicapps.onedirection.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("did.chicapps.onedirection.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("did.chicapps.onedirection.FileDownloader.broadcast.ERROR");
            // Broadcasts that carry CATEGORY_DEFAULT, as this service's own broadcasts do, match a
            // filter only if the filter lists that category.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("did.chicapps.onedirection.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("did.chicapps.onedirection.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("did.chicapps.onedirection.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // An empty savingFilename means no save is running, so startSaver's equals check lets
            // the first save through.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("did.chicapps.onedirection.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("did.chicapps.onedirection.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("did.chicapps.onedirection.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("did.chicapps.onedirection.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // An empty loadingFilename means no load is running, so loadCache's equals check lets
            // the first load through.
            loadingFilename = "";
        }

        // Results from AudioCacheUpdater, which records downloads into caches other than the
        // current one.
        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("did.chicapps.onedirection.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("did.chicapps.onedirection.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("did.chicapps.onedirection.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onLowMemory()
    {
        // Nothing is released on low memory; the call only defers to the base class.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The work is chosen by the action string, and each branch reads the extras that belong to
        // its action.
        String intentAction = intent.getAction();

        // START and SET_ITEM do nothing beyond making sure the service is running.
        if (intentAction.equals("did.chicapps.onedirection.AudioCache.action.START")) {

        } else if (intentAction.equals("did.chicapps.onedirection.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("did.chicapps.onedirection.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // startSaver receives an empty or null name and ignores it.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save is skipped unless lastChangeTime is later than
            // lastSavedTime. For example, a change at 1000 followed by a save at 1500 means no
            // save happens.
            boolean onlyIfChanged = intent.getBooleanExtra("did.chicapps.onedirection.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (intentAction.equals("did.chicapps.onedirection.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("did.chicapps.onedirection.extra.FILENAME");

            // Uses the same fallback as SAVE_CACHE; loadCache ignores a name that is still empty.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);
        } else if (intentAction.equals("did.chicapps.onedirection.AudioCache.action.SET_ITEM")) {

        } else if (intentAction.equals("did.chicapps.onedirection.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes replaceIfExists, AUTOPLAY becomes play, and the
            // PendingIntent is sent once the file is downloaded.
            download(intent.getStringExtra("did.chicapps.onedirection.extra.FROM_URI"),
                    intent.getBooleanExtra("did.chicapps.onedirection.extra.OVERWRITE", false),
                    intent.getBooleanExtra("did.chicapps.onedirection.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("did.chicapps.onedirection.extra.AUTOPLAY_INTENT"));
        } else if (intentAction.equals("did.chicapps.onedirection.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("did.chicapps.onedirection.extra.FROM_URI"));
        }

        // The system will not recreate the service just to redeliver nothing after it is killed;
        // all work is driven by explicit start intents and bindings.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh ServiceBinder that wraps this same service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them had unbound.
        return true;
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered before currentCache is nulled, so no downloader, loader,
        // saver or updater result can reach a handler that reads a null cache.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while currentCache is still set. startSaver also registers the cache in the static
        // cacheMaps, so getCache keeps returning it after this instance is gone.
        saveCurrentCache();

        // The listeners are detached because the cache may stay in cacheMaps and must not call
        // back into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.cacheListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Every AudioCacheMap created by this service gets this fixed capacity.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call re-posts the same notification id, so only one notification shows; the count
     * records how many completions must arrive before stopForeground runs.
     */
    private void showForeground(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores a cache under filename, or removes the entry when newCache is null. A null or empty
     * filename is ignored, and the map is created on first use.
     */
    public static void registerCache(String filename, final AudioCacheMap newCache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                // a thread-safe map, since caches are registered from several components
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (newCache != null) {
                // A put replaces any cache already registered under the same filename.
                cacheMaps.put(filename, newCache);
            } else {
                cacheMaps.remove(filename);
            }

        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone. For
     * example, "songs.cache" sets "notfound_songs.cache" to true; apply writes the change
     * asynchronously.
     */
    private static void markNotFound(final Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // save a preference indicating that the cache file no longer exists
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any cache has been registered, or for an
     * unknown filename.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    /**
     * Ignored while the same filename is already saving. A different filename replaces
     * savingFilename, so only that save's SAVED, CANCELLED or ERROR broadcast is matched by
     * AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The cache is registered before the saver starts, so getCache(filename) returns it
            // while the save runs.
            registerCache(filename, cache);
            intent.putExtra("did.chicapps.onedirection.extra.FILENAME", filename);
            savingFilename = filename;
            // On Android O and later a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Called from onDestroy and whenever the last tracked download ends and foregroundCount
     * reaches zero.
     */
    private void saveCurrentCache() {
        // only save the cache if something changed since the last cache save.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * The set is created on first use. Adding a key that is already present leaves a single entry.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(filename);
    }

    /**
     * Both times start at 0, so nothing counts as unsaved until the first state change or load.
     * Equal times count as saved.
     */
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSavedTime; }

    /**
     * Unlike broadcastErrorMessage, this sends no ERROR_MESSAGE extra, so receivers must handle a
     * missing message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.onedirection.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // pass an empty filename when there is no specific file
        intent.putExtra("did.chicapps.onedirection.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For failed item deletions, callers pass the item's resource key as cacheFilename, so FILE is
     * not always a cache file name.
     */
    final void broadcastErrorMessage(String cacheFilename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.onedirection.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.onedirection.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("did.chicapps.onedirection.extra.FILE", cacheFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells the app that a cache file was loaded or merged, naming it in the FILENAME extra.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.onedirection.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.onedirection.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a matching load or save was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.onedirection.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.onedirection.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * As in the other item broadcasts, FROM_URI carries the resource key and TO_PATH the local
     * file path.
     */
    final void broadcastDownloaded(String key, String mediaUrl) {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.onedirection.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.onedirection.extra.FROM_URI", key);
        intent.putExtra("did.chicapps.onedirection.extra.TO_PATH", mediaUrl);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download in place of starting a download when the item is saved and its file still
     * exists.
     */
    private void broadcastAlreadyInCache(String key, String mediaUrl) {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.onedirection.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.onedirection.extra.FROM_URI", key);
        intent.putExtra("did.chicapps.onedirection.extra.TO_PATH", mediaUrl);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String mediaUrl) {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.onedirection.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.onedirection.extra.FROM_URI", key);
        intent.putExtra("did.chicapps.onedirection.extra.TO_PATH", mediaUrl);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String mediaUrl) {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.onedirection.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.onedirection.extra.FROM_URI", key);
        intent.putExtra("did.chicapps.onedirection.extra.TO_PATH", mediaUrl);
        broadcastManager.sendBroadcast(intent);
    }

    // these methods are from the AudioCacheApi

    @Override
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        // Only one listener is kept; setting another replaces it, and null stops the direct
        // callbacks while broadcasts continue.
        statusListener = listener;
    }

    @Override
    public final String getCacheDirectory() {
        // Returns an empty string once onDestroy has nulled currentCache.
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    @Override
    public final void setItemValue(String resourceUri, int value) {
        // This setter and the three after it do nothing once currentCache has been nulled by
        // onDestroy.
        if (currentCache != null) {
            currentCache.setValue(resourceUri, value);
        }
    }

    @Override
    public final void setItemValueAndState(String resourceUri, int value, CacheItem.State state) {
        if (currentCache != null) {
            currentCache.setValueAndState(resourceUri, value, state);
        }
    }

    @Override
    public final void setItemState(String resourceUri, CacheItem.State state) {
        if (currentCache != null) {
            currentCache.setState(resourceUri, state);
        }
    }

    @Override
    public final void setItemFlag(String resourceUri, boolean enabled) {
        if (currentCache != null) {
            currentCache.setFlag(resourceUri, enabled);
        }
    }

    @Override
    public final CacheItem getItem(String resourceUri) {
        // With no current cache it returns CacheItem.empty() rather than null, so callers need no
        // null check.
        if (currentCache != null) {
            return currentCache.getItem(resourceUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean hasItem(String resourceUri) {
        if (currentCache != null) {
            return currentCache.contains(resourceUri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isSaved(String resourceUri) {
        if (currentCache != null) {
            return currentCache.isSaved(resourceUri);
        } else {
            return false;
        }
    }

    @Override
    public final String getItemPath(String resourceUri) {
        if (currentCache != null) {
            return currentCache.getItemPath(resourceUri);
        } else {
            return "";
        }
    }

    @Override
    public final String getItemFileName(String resourceUri) {
        if (currentCache != null) {
            return currentCache.getItemFileName(resourceUri);
        } else {
            return "";
        }
    }

    // the download notification builder is created once and reused
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the one created in onCreate. setOnlyAlertOnce keeps the
            // frequent progress updates from alerting again, and setOngoing keeps the user from
            // dismissing the notification.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    final boolean isPending(String key) {
        // False for a null key, when no download is pending, or when the key is not in the set.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    // Makes the registered cache for filename the current cache, optionally merging the previous
    // current cache into it. If no registered cache matches filename, a new empty cache is
    // registered as current and loadCache is called immediately.
    final void switchCache(String filename, boolean mergePreviousCache) {
        // Looks the cache up in the static cacheMaps by filename.
        AudioCacheMap cache = getCache(filename);
        // With no registered cache, a new empty map becomes current and a load is requested;
        // mergePreviousCache has no effect in this branch. The loaded data arrives later through
        // AudioCacheLoaderReceiver.
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            currentCache.statusListener = itemStatusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            // The listeners are re-attached because a registered cache may have been created
            // elsewhere or detached by onDestroy.
            cache.cacheListener = cacheListener;
            cache.statusListener = itemStatusListener;
            // Merges only on request and never a cache into itself.
            if (mergePreviousCache && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches. Downloads started after this tag AUDIO_CACHE_FILENAME with the new
        // name, which FileDownloaderReceiver compares against.
        currentFilename = filename;
    }

    public final boolean downloadItem(String resourceUri) {
        // Downloads without replacing an existing file and without autoplay.
        return download(resourceUri, false, false,null);
    }

    public final boolean download(String resourceUri, boolean replaceIfExists, boolean play, final PendingIntent playIntent) {
        // A download already in flight counts as success and is not started again.
        if (isPending(resourceUri)) {
            // don't download the same file twice
            return true;
        }

        if (currentCache != null && resourceUri != null && resourceUri.length() > 0) {
            // A saved item whose file still exists is only marked READY and reported with
            // ALREADY_IN_CACHE. If the file is missing, the code falls through and downloads it
            // again.
            if (!replaceIfExists && currentCache.isSaved(resourceUri)) {
                String currentPath = currentCache.getItemPath(resourceUri);
                File file = new File(currentPath);
                if (file.exists()) {
                    currentCache.setState(resourceUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(resourceUri, currentPath);
                    return true;
                }
            }

            // Without connectivity, or without a current cache or a key, the method returns false
            // and leaves the item's state unchanged.
            if (ConnectivityChecker.isConnected()) {
                // The state becomes QUEUED, the directory is created, and a path from createPath
                // is stored, so that getItemPath below returns the target for TO_PATH.
                currentCache.setState(resourceUri, CacheItem.State.QUEUED);
                new File(currentCache.getDirectory()).mkdirs();
                currentCache.setPath(resourceUri, currentCache.createPath(resourceUri));

                Intent serviceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                serviceIntent.putExtra("did.chicapps.onedirection.extra.FROM_URI", resourceUri);
                serviceIntent.putExtra("did.chicapps.onedirection.extra.TO_PATH", currentCache.getItemPath(resourceUri));
                serviceIntent.putExtra("did.chicapps.onedirection.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("did.chicapps.onedirection.extra.AUTOPLAY", play);
                // Tags the download with the cache it belongs to, so the receiver can tell whether
                // the result is for the cache that is current when it arrives.
                serviceIntent.putExtra("did.chicapps.onedirection.extra.AUDIO_CACHE_FILENAME", currentFilename);
                serviceIntent.putExtra("did.chicapps.onedirection.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    serviceIntent.putExtra("did.chicapps.onedirection.extra.AUTOPLAY_INTENT", playIntent);
                }
                // The downloader always receives OVERWRITE false; replaceIfExists here only
                // decides whether the already-in-cache check above is skipped.
                serviceIntent.putExtra("did.chicapps.onedirection.extra.OVERWRITE", false);
                // HTML responses are not accepted as audio
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Passed as unacceptable MIME types, so an HTML reply is not taken for audio.
                unacceptableMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("did.chicapps.onedirection.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // each started download raises the foreground count
                showForeground(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The service enters the foreground before the downloader starts, so the count is
                // already raised when the downloader's results come in.
                startService(serviceIntent);
                // Recording the key makes repeat calls return early at the isPending check.
                addPendingDownload(resourceUri);
                return true;
            }
        }

        return false;
    }

    // starts an AudioCacheLoader unless the same file is already loading
    final void loadCache(String filename) {
        // A request for the filename already loading is ignored. A different filename replaces
        // loadingFilename, so the LOADED of the earlier load is then accepted only if it names
        // currentFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("did.chicapps.onedirection.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Clearing pendingFilename stops the saver receiver from starting this same load a
            // second time.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    // deletes the downloaded file of an item and resets the item to READY
    public final boolean deleteItem(final String resourceUri) {
        // Returns true when the item is saved and the device is connected, even though the
        // deletion itself finishes later; otherwise it returns false and changes nothing.
        if (currentCache != null && resourceUri != null && resourceUri.length() > 0) {
            if (ConnectivityChecker.isConnected() && currentCache.isSaved(resourceUri)) {
                final String mediaUrl = currentCache.getItemPath(resourceUri);
                if (mediaUrl != null && mediaUrl.length() > 0) {
                    File file = new File(mediaUrl);
                    if (file.exists()) {
                        // On success the flag is cleared, the state reset to READY and DELETED
                        // sent; on failure an ERROR names the key and the path.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean complete) {
                                if (complete) {
                                    currentCache.setFlag(resourceUri, false);
                                    currentCache.setState(resourceUri, CacheItem.State.READY);
                                    broadcastDeleted(resourceUri, mediaUrl);
                                } else {
                                    broadcastErrorMessage(resourceUri, getString(R.string.unable_to_delete_file, mediaUrl));
                                }
                            }
                        });
                        // The deletion runs on a background task, so the true returned below only
                        // means that it was started.
                        task.execute(mediaUrl);
                    } else {
                        // When the file is already gone, the item is reset directly without a
                        // DELETED broadcast.
                        currentCache.setFlag(resourceUri, false);
                        currentCache.setState(resourceUri, CacheItem.State.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    final void saveCache(String filename) {
        // Always saves currentCache, so giving a different filename registers the current cache
        // under that name and writes it there.
        startSaver(filename, currentCache);
    }

    /**
     * Handles the FileDownloader broadcasts and keeps the current cache, pendingDownloads and the
     * foreground count in step with them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            String intentCacheFilename = intent.getStringExtra("did.chicapps.onedirection.extra.AUDIO_CACHE_FILENAME");
            // When the tag does not match, an event is still applied to the current cache if that
            // cache contains the key.
            boolean isCurrentCache = intentCacheFilename != null && intentCacheFilename.equals(currentFilename);

            // The DOWNLOADED test below starts a separate if chain, but each action matches only
            // one branch.
            if ("did.chicapps.onedirection.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String key = intent.getStringExtra("did.chicapps.onedirection.extra.FROM_URI");
                // currentCache is not checked for null because this receiver is unregistered in
                // onDestroy before currentCache is cleared.
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    String mediaUrl = intent.getStringExtra("did.chicapps.onedirection.extra.TO_PATH");

                    currentCache.setState(key,CacheItem.State.DOWNLOADING);
                    // Add the download to the pendingDownloads collection.
                    addPendingDownload(key);

                    broadcastDownloading(key, mediaUrl);
                }
            }

            if ("did.chicapps.onedirection.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String key = intent.getStringExtra("did.chicapps.onedirection.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if(isCurrentCache || currentCache.contains(key)) {
                        String mediaUrl = intent.getStringExtra("did.chicapps.onedirection.extra.TO_PATH");

                        // The flag set here is cleared again by deleteItem.
                        currentCache.setFlag(key, true);
                        currentCache.setState(key, CacheItem.State.DOWNLOADED);
                        // The autoplay PendingIntent is sent only after the file is complete; if
                        // it has been cancelled, the exception is swallowed and nothing plays.
                        if (intent.getBooleanExtra("did.chicapps.onedirection.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("did.chicapps.onedirection.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // the autoplay intent is no longer valid; nothing to play
                                }
                            }
                        }

                        // Decided before the key is removed below, because isPending would be
                        // false afterwards.
                        boolean lowerForegroundCount = false;
                        if (isCurrentCache || isPending(key)) {
                            lowerForegroundCount = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, mediaUrl);

                        // Example: two downloads raise the count to 2. The first DOWNLOADED lowers
                        // it to 1; the second lowers it to 0, which saves the cache if it changed
                        // and removes the notification.
                        if (lowerForegroundCount) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                // Clamping to zero means the next showForeground counts from 1
                                // again.
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result tagged for another cache is handed to AudioCacheUpdater even if the
                    // current cache also holds the key.
                    if (!isCurrentCache) {
                        // the download belongs to another cache, so let an AudioCacheUpdater record it in that cache
                        String path = intent.getStringExtra("did.chicapps.onedirection.extra.TO_PATH");
                        if (intentCacheFilename != null && !intentCacheFilename.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("did.chicapps.onedirection.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // carry over the download's extras, such as the autoplay settings
                            updaterIntent.putExtras(intent.getExtras());
                            // KEY and PATH repeat FROM_URI and TO_PATH under the names that
                            // AudioCacheUpdaterReceiver reads.
                            updaterIntent.putExtra("did.chicapps.onedirection.extra.AUDIO_CACHE_FILENAME", intentCacheFilename);
                            updaterIntent.putExtra("did.chicapps.onedirection.extra.KEY", key);
                            updaterIntent.putExtra("did.chicapps.onedirection.extra.PATH", path);
                            // Started as a foreground service so the updater can run while the app
                            // is in the background on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("did.chicapps.onedirection.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String key = intent.getStringExtra("did.chicapps.onedirection.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    // Both counts default to 0 when the extra is missing.
                    long progressBytes = intent.getLongExtra("did.chicapps.onedirection.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("did.chicapps.onedirection.extra.TOTAL_BYTES", 0);
                    String filename = "";
                    String localPath = intent.getStringExtra("did.chicapps.onedirection.extra.TO_PATH");
                    // Keeps only the last path segment. For example, "/data/x/song.mp3" has its
                    // last '/' at index 7, so the name starts at 8 and is "song.mp3". A backslash
                    // is searched only when there is no '/', and a path with neither is shown
                    // whole.
                    if (localPath != null) {
                        filename = localPath;
                        int rightMost = localPath.lastIndexOf('/');
                        if (rightMost < 0) {
                            rightMost = localPath.lastIndexOf('\\');
                        }
                        if (rightMost >= 0) {
                            rightMost++;
                            filename = filename.substring(rightMost);
                        }
                    }

                    // Reuses the shared builder, so the title from getNotificationBuilder stays
                    // and only the text and progress bar change.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int)progressBytes, false)
                            .build();
                    // Using the startForeground id updates the foreground notification in place
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("did.chicapps.onedirection.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("did.chicapps.onedirection.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    // The count is lowered only for downloads of the current cache or for pending
                    // keys, just as with DOWNLOADED.
                    currentCache.setState(key,CacheItem.State.CANCELLED);
                    if (isCurrentCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Follows the same decrement, clamp, save and stop steps as a finished
                        // download.
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("did.chicapps.onedirection.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("did.chicapps.onedirection.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || currentCache.contains(key))) {
                    // The downloader's message, if there is one, is forwarded; the item stays in
                    // the ERROR state.
                    currentCache.setState(key,CacheItem.State.ERROR);
                    String errorMessage = intent.getStringExtra("did.chicapps.onedirection.extra.ERROR_MESSAGE");

                    if(errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message goes in the ERROR_MESSAGE extra, with an empty
                        // FILE; otherwise a generic error with an empty FILE is sent.
                        broadcastErrorMessage("", errorMessage);
                    } else {
                        broadcastError();
                    }

                    // A failed download releases its foreground slot just like a finished one.
                    if (isCurrentCache || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater runs started for other caches, matching them by the
     * KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("did.chicapps.onedirection.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("did.chicapps.onedirection.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("did.chicapps.onedirection.extra.PATH");

                    // The AUTOPLAY flag and intent reach here through the downloader extras copied
                    // into the updater intent.
                    boolean autoplayEnabled = intent.getBooleanExtra("did.chicapps.onedirection.extra.AUTOPLAY", false);
                    if (autoplayEnabled) {
                        PendingIntent playIntent = intent.getParcelableExtra("did.chicapps.onedirection.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // the autoplay intent is no longer valid; nothing to play
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches, but only a pending key removes its
                    // entry and lowers the foreground count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("did.chicapps.onedirection.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("did.chicapps.onedirection.extra.KEY");
                // Cancellation and failure act only on pending keys and send no broadcast of their
                // own.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("did.chicapps.onedirection.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("did.chicapps.onedirection.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, both ordinary loads and merge-and-delete loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("did.chicapps.onedirection.AudioCacheLoader.broadcast.LOADED".equals(intentAction)){
                String filename = intent.getStringExtra("did.chicapps.onedirection.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge-and-delete load folds the current cache into the loaded one, makes
                    // it current, deletes the loaded cache's file and marks that file as not
                    // found.
                    if (intent.getBooleanExtra("did.chicapps.onedirection.extra.MERGE_AND_DELETE", false)) {
                        // merge the current cache into the loaded one, make it current and delete its file
                        boolean merged = false;
                        // Nothing happens when the loaded file is the current one, or when no
                        // cache is registered under its name.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap targetCache = getCache(filename);
                            if (targetCache != null) {
                                targetCache.cacheListener = cacheListener;
                                targetCache.statusListener = itemStatusListener;
                                if (targetCache != currentCache && currentCache != null) {
                                    targetCache.mergeFrom(currentCache);
                                }
                                currentCache = targetCache;
                                // The merged cache is registered under currentFilename, while the
                                // entry for the loaded filename is removed below, so later saves
                                // of the current name write the merged data.
                                registerCache(currentFilename, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File localFile = getFileStreamPath(filename);
                                final String filePath = localFile.getAbsolutePath();
                                if (localFile.exists()) {
                                    // The deletion runs in the background and its result is
                                    // ignored.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean complete) {
                                            // the result of deleting the merged cache file is not used
                                        }
                                    });

                                    task.execute(filePath);
                                }

                                // Recorded even if the file did not exist, so the preference
                                // always reflects that the merged cache's file is gone.
                                markNotFound(AudioCacheService.this, filename);

                                // remove the merged cache from cacheMaps
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }
                        // Stamping lastChangeTime makes the merged data count as unsaved.
                        // loadingFilename is left unchanged on this path.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // Merges the previous current cache into the loaded one. If no cache is
                        // registered under filename, switchCache calls loadCache, which does
                        // nothing while filename is still loadingFilename.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // A load counts as a change, so the next ONLY_IF_CHANGED save or
                        // saveCurrentCache writes the cache back.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared only after switchCache, so that its nested loadCache still sees
                        // this file as loading.
                        loadingFilename = "";
                    }
                }
            } else if ("did.chicapps.onedirection.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("did.chicapps.onedirection.extra.FILENAME");
                // Only the load now in flight can be cancelled; other CANCELLED broadcasts are
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("did.chicapps.onedirection.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String filename = intent.getStringExtra("did.chicapps.onedirection.extra.FILENAME");
                // For a merge-and-delete load a missing file is only recorded, not reported; for
                // an ordinary load it is reported as an error.
                if (intent.getBooleanExtra("did.chicapps.onedirection.extra.MERGE_AND_DELETE", false)) {
                    // remember that the file doesn't exist
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // treat a file not found as an error
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("did.chicapps.onedirection.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("did.chicapps.onedirection.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped; only the ordinary load in flight
                // is reported and cleared.
                if (!intent.getBooleanExtra("did.chicapps.onedirection.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results and then starts any load that was waiting for the save to
     * finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("did.chicapps.onedirection.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra("did.chicapps.onedirection.extra.FILENAME");
                // Results for an earlier save that another save has since replaced are ignored.
                if (filename != null && filename.equals(savingFilename)) {

                    // Any state change after this time makes hasUnsavedChanges true again.
                    lastSavedTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("did.chicapps.onedirection.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("did.chicapps.onedirection.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Cleared before the pending load starts, so savingFilename and
                    // loadingFilename each hold only their own operation.
                    savingFilename = "";

                    // Whether the save succeeds, is cancelled or fails, the waiting load starts
                    // and pendingFilename is cleared.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("did.chicapps.onedirection.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("did.chicapps.onedirection.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("did.chicapps.onedirection.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("did.chicapps.onedirection.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    // The filename of the cache that is currently saving. When the saver
    // finishes, the pending cache is loaded.
    private String savingFilename;
    /**
     * Names the cache whose load is running, or is empty when no load is running; loadCache and
     * AudioCacheLoaderReceiver compare against it.
     */
    private String loadingFilename;
    // the pendingFilename names a cache to load once the running save has finished.
    private String pendingFilename = "";
    /**
     * Package-private and empty until a cache is switched to. It is the default for the SAVE_CACHE
     * and LOAD_CACHE intents and the tag given to new downloads.
     */
    String currentFilename = "";
    /**
     * Carries every broadcast in this service and all four receiver registrations, so each of them
     * stays inside the app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // the cache that item requests go to; it is null after onDestroy.
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
    // cacheMaps holds each registered cache by filename. It is static so that all
    // instances of AudioCacheService share the same caches.
    private static Map<String, AudioCacheMap> cacheMaps;
}
