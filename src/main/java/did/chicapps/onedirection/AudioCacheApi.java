package did.chicapps.onedirection;

// What a client that binds to AudioCacheService (through ServiceBinder) can ask of its current cache.
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setState calls this after releasing its lock, on the thread that changed the
     * state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State newState);
    }

    String getCacheDirectory();

    void setItemValue(String resourceUri, int value);

    /**
     * AudioCacheMap sets the value before the state, so a status listener already sees the new
     * value.
     */
    void setItemValueAndState(String resourceUri, int value, CacheItem.State state);

    void setItemState(String resourceUri, CacheItem.State state);

    void setItemFlag(String resourceUri, boolean enabled);

    CacheItem getItem(String resourceUri);

    boolean hasItem(String resourceUri);

    boolean isSaved(String resourceUri);

    String getItemPath(String resourceUri);

    String getItemFileName(String resourceUri);

    // the listener is given every item state change of the service's caches
    void setStatusListener(StatusListener listener);
}
