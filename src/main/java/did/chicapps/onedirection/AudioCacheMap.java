/*
 * Keeps an audio cache's items by key in insertion order, capped at maxItems, and saves or loads
 * them as a JSON array. Setters create an item on first use under the map's lock, while getItem
 * hands back a fresh empty item for an unknown key without storing it. Adding past the cap evicts
 * the first-inserted item and deletes its file. statusListener hears each setState after the lock
 * is released, and cacheListener hears each deleted file from inside the put that caused the
 * eviction.
 */
package did.chicapps.onedirection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

// The items of one audio cache by resource URI, at most maxItems of them: past that the eldest item
// is dropped and its file deleted. AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater keep it in
// one file format, a JSON array of its items in order (writeTo and readFrom).
public class AudioCacheMap {

    public interface CacheListener {
        void onFileDeleted(String key, String mediaUrl, boolean wasDeleted);
    }

    /**
     * A shared map sized by AudioCacheService.defaultCacheSize with no cache listener, created
     * when the class is first loaded.
     */
    public static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    /**
     * Both listeners are volatile and read once into a local before the null check, so setting one
     * to null from another thread cannot lead to a call on null.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile CacheListener cacheListener;

    /**
     * Guarded by this map's lock in every method that touches it; a plain LinkedHashMap keeps
     * insertion order, so setting an existing key again does not make it younger.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, CacheListener cacheListener) {
        this.cacheListener = cacheListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each put; with maxItems 2, putting a, b, then c
                // gives size 3, so a is dropped.
                if (size() <= maxItems) {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                // Only a regular file is deleted, and the listener hears only of those, along with
                // whether the delete succeeded.
                if (file.isFile()) {
                    boolean deleted = file.delete();
                    CacheListener listener = AudioCacheMap.this.cacheListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                // The entry is removed even when there was no file to delete or the delete failed.
                return true;
            }
        };
    }

    // a folder that needs no Context: the app's temporary folder on a device
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // a path in the cache directory for a URL: its hash, then its last path segment
    public String createPath(String resourceUri) {
        // Takes what follows the last slash, or the whole string if there is none, and turns each
        // character other than a letter, digit, underscore, dot or hyphen into an underscore: a
        // URI ending in /My Song!.mp3 gives My_Song_.mp3.
        String name = resourceUri.substring(resourceUri.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        // The hex hashCode prefix keeps equal names that come from different URIs apart.
        return new File(getDirectory(), Integer.toHexString(resourceUri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Callers hold the lock; inserting a new item here can evict the eldest one.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so lookups never add keys or cause an eviction.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public String getItemPath(String key) {
        return getItem(key).path;
    }

    public String getItemFileName(String key) {
        return new File(getItemPath(key)).getName();
    }

    public synchronized void setValue(String key, int value) {
        item(key).value = value;
    }

    public synchronized void setFlag(String key, boolean enabled) {
        item(key).saved = enabled;
    }

    public boolean isSaved(String key) {
        return getItem(key).saved;
    }

    /**
     * The lock covers only the write; the listener runs outside it, so it may call back into this
     * map.
     */
    public void setState(String key, CacheItem.State state) {
        synchronized (this) {
            item(key).state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setValueAndState(String key, int value, CacheItem.State state) {
        setValue(key, value);
        setState(key, state);
    }

    // adds copies of the other cache's items that this one does not hold
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken, so the two locks are never held together; keys already here keep their item, and
        // new ones go at the end in the other map's order and can evict.
        JSONArray otherItems = other.toJson();
        synchronized (this) {
            for (int i = 0; i < otherItems.length(); i++) {
                JSONObject json = otherItems.optJSONObject(i);
                String key = json.optString("key");
                if (!items.containsKey(key)) {
                    items.put(key, itemFromJson(json));
                }
            }
        }
    }

    private synchronized JSONArray toJson() {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Each item becomes an object with key, path, value, saved and state, the state
                // written by its enum name.
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("value", item.value).put("saved", item.saved).put("state", item.state.name()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array;
    }

    private static CacheItem itemFromJson(JSONObject json) {
        CacheItem item = new CacheItem();
        item.path = json.optString("path");
        item.value = json.optInt("value");
        item.saved = json.optBoolean("saved");
        // A missing state keeps READY; an unknown name makes valueOf throw
        // IllegalArgumentException, which readFrom reports as IOException.
        item.state = CacheItem.State.valueOf(json.optString("state", item.state.name()));
        return item;
    }

    public void writeTo(File file) throws IOException {
        // The JSON is built under the lock and then written without it, replacing the file's
        // content.
        byte[] bytes = toJson().toString().getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    // FileNotFoundException when there is no such file, IOException when its content is no cache
    public static AudioCacheMap readFrom(File file) throws IOException {
        // The buffer is sized from the file's current length; FileInputStream raises
        // FileNotFoundException for a missing file, which AudioCacheLoader reports as
        // FILE_NOT_FOUND.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        // The loaded map starts with no listeners, and each put below goes through the same cap as
        // any other insertion.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Unlike mergeFrom, a repeated key here replaces the earlier item and keeps that
                // item's position.
                cache.items.put(json.getString("key"), itemFromJson(json));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("not an audio cache: " + file, e);
        }
        return cache;
    }
}
