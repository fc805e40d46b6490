package did.chicapps.onedirection;

// One item of an AudioCacheMap: the path of its file, its value, whether it is saved and its state.
public class CacheItem {

    // the state names go out in AudioCache.broadcast.STATUS_CHANGE
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Stays "" until set, and getItemFileName then gives "".
     */
    public String path = "";
    public int value;
    public boolean saved;
    /**
     * READY is also what itemFromJson uses when a stored item has no state.
     */
    public State state = State.READY;

    /**
     * Gives a new item on each call, so changes to it are never shared.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
