package did.chicapps.onedirection;

// Only the two hooks that the playlist manager calls: each keeps the playlist that it is given as the
// one that the app plays. The player itself is not part of this project.
public class AudioService {

    /**
     * Volatile so that readers on other threads see the last playlist set.
     */
    static volatile Playlist playlist;

    /**
     * Both hooks replace the whole playlist; the last call wins.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
