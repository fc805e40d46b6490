/*
 * Holds a playlist in memory, together with a store that round-trips it through JSON in a private
 * file and a builder that assembles it from parallel arrays. PlaylistStore.save writes every field
 * that the Playlist(store, context) constructor reads back, plus savedAt, which load requires.
 * load checks the file's shape, so the constructor can read with opt methods and their defaults.
 * Store and builder each carry a volatile state that another thread can set to CANCELLED; both
 * check it between steps and then stop.
 */
package did.chicapps.onedirection;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// A playlist: its id, name, playback settings and tracks. PlaylistStore keeps it in an app's private
// file as JSON; PlaylistBuilder makes its tracks from the four string arrays that EXPAND names.
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        /**
         * Tracks are made only within this package, by the constructor that reads JSON and by the
         * builder.
         */
        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String instanceId;
    public String name;
    public int repeatMode;
    public boolean shuffleEnabled;
    public boolean autoPlay;
    public int currentIndex;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Used only by PlaylistBuilder.build, which sets every field.
     */
    private Playlist() {
    }

    // the playlist that a store loaded
    public Playlist(PlaylistStore store, Context context) {
        // Reads the JSON left by the store's last load or save, so one of them must have finished
        // first; a missing field becomes an empty string, 0 or false.
        JSONObject json = store.json;
        instanceId = json.optString("instanceId");
        name = json.optString("name");
        repeatMode = json.optInt("repeatMode");
        shuffleEnabled = json.optBoolean("shuffleEnabled");
        autoPlay = json.optBoolean("autoPlay");
        currentIndex = json.optInt("currentIndex");
        JSONArray array = json.optJSONArray("tracks");
        // A missing tracks array leaves the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            // Either path that fills the store's JSON, load's check or save's writing, leaves only
            // objects in this array.
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
    }

    public static class PlaylistStore {

        public enum StoreState { IDLE, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so that a thread other than the one loading or saving can set CANCELLED and be
         * seen by isCancelled.
         */
        public volatile StoreState state = StoreState.IDLE;
        // when the loaded or saved playlist was saved
        public long timestampMillis;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        // FileNotFoundException when there is no such private file; content that is no playlist
        // ends FAILED
        public void load(Context context, String fileName) throws IOException {
            state = StoreState.RUNNING;
            File file = context.getFileStreamPath(fileName);
            // The buffer is sized from the file's length, then filled through openFileInput, which
            // raises FileNotFoundException for a missing file.
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
                in.readFully(bytes);
            }
            // Cancellation is seen only here, after the read and before parsing; state stays
            // CANCELLED and nothing is parsed.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // savedAt is required, so a file without it ends FAILED.
                timestampMillis = json.getLong("savedAt");
                JSONArray array = json.getJSONArray("tracks");
                // Each entry is fetched only so that getJSONObject throws if one is not an object,
                // which ends FAILED.
                for (int i = 0; i < array.length(); i++) {
                    array.getJSONObject(i);
                }
                state = StoreState.DONE;
            } catch (JSONException e) {
                // Malformed content is reported through state rather than thrown, unlike a failed
                // read.
                state = StoreState.FAILED;
            }
        }

        /**
         * Needs the store that was built with a playlist; savedAt is taken from the clock at this
         * call and also kept in timestampMillis.
         */
        public void save(Context context, String fileName) throws IOException {
            state = StoreState.RUNNING;
            timestampMillis = System.currentTimeMillis();
            JSONArray array = new JSONArray();
            try {
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The layout matches what load checks and what the Playlist constructor reads.
                json = new JSONObject().put("savedAt", timestampMillis)
                        .put("instanceId", playlist.instanceId).put("name", playlist.name)
                        .put("repeatMode", playlist.repeatMode).put("shuffleEnabled", playlist.shuffleEnabled)
                        .put("autoPlay", playlist.autoPlay).put("currentIndex", playlist.currentIndex)
                        .put("tracks", array);
            } catch (JSONException e) {
                // JSONException is checked, so it is passed on as IOException, the same way as a
                // failed write.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file; DONE is set only after the
            // bytes are written.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            state = StoreState.DONE;
        }
    }

    public static class PlaylistBuilder {

        public enum BuilderState { IDLE, RUNNING, DONE, CANCELLED }

        public volatile BuilderState state = BuilderState.IDLE;
        public int repeatMode;
        public boolean shuffleEnabled;
        public boolean autoPlay;
        public int currentIndex;

        private final String instanceId;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistBuilder(String instanceId, String name) {
            this.instanceId = instanceId;
            this.name = name;
        }

        /**
         * The arrays are kept as given, and build reads them in parallel by index.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        // the playlist with a track for each file, or null once cancelled
        public Playlist build() {
            // A cancel before build returns null without ever entering RUNNING.
            if (isCancelled()) {
                return null;
            }
            state = BuilderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.instanceId = instanceId;
            playlist.name = name;
            playlist.repeatMode = repeatMode;
            playlist.shuffleEnabled = shuffleEnabled;
            playlist.autoPlay = autoPlay;
            playlist.currentIndex = currentIndex;
            // files sets the track count, and each other array must be at least as long: with
            // three files, indices 0 to 2 are read from every array.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            // A cancel during the loop also returns null, dropping the tracks made so far.
            if (isCancelled()) {
                return null;
            }
            state = BuilderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }
}
