/*
 * Tests the playlist manager service under Robolectric by starting its EXPAND, SAVE, LOAD and
 * CANCEL actions through an AppHost and reading each step's local broadcasts as "ACTION STATUS"
 * strings. The manager's current playlist is static, so each test clears it first and builds one
 * with currentPlaylist when a step needs it. Expanding fills in tracks from resource arrays, while
 * saving and loading go through files in the app's private storage. The cancel test pauses the
 * service's worker looper so that a CANCEL is queued while another step waits.
 */
package did.chicapps.onedirection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts share this prefix, while extras are spelled out in full under EXTRA.
     */
    private static final String PREFIX = Audioplayer_1597592078_0004ff28ae_PlaylistManager.actionPrefix();
    private static final String EXTRA = "did.chicapps.onedirection.PlaylistManager.extra.";

    private final AppHost host = new AppHost();

    @Before
    public void noCurrentPlaylist() {
        // Clears the static current playlist so that no playlist carries over from an earlier
        // test.
        Audioplayer_1597592078_0004ff28ae_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action).setClass(host.app, Audioplayer_1597592078_0004ff28ae_PlaylistManager.class);
    }

    private Intent expandIntent() {
        // Passes the ids of four resource arrays, which supply each track's file, title,
        // description and type.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    // the broadcasts that the step brings, as "PLAYLIST_LOADED STATUS"
    private List<String> run(Intent intent) {
        host.startService(intent);
        return broadcasts();
    }

    private List<String> broadcasts() {
        List<String> lines = new ArrayList<>();
        for (Intent broadcast : host.newBroadcasts()) {
            // A broadcast without a STATUS extra shows up as "null".
            lines.add(broadcast.getAction().replace(PREFIX + "broadcast.", "") + " " + broadcast.getStringExtra(EXTRA + "STATUS"));
        }
        return lines;
    }

    // a current playlist with no tracks yet, as a load would leave it
    private void currentPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("mix-1", "Mix");
        // Values other than the defaults, so the load below can prove they survive a round trip.
        builder.repeatMode = 2;
        builder.currentIndex = 1;
        Audioplayer_1597592078_0004ff28ae_PlaylistManager.setCurrentPlaylist(
                builder.setTracks(new String[0], new String[0], new String[0], new String[0]).build());
    }

    @Test
    public void expandSaveAndLoad() {
        currentPlaylist();

        // With SAVE_AFTER_EXPANDING set, one step sends both the expanded and the saved broadcast.
        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"),
                run(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "mix")));
        // The expanded playlist, with its two tracks, is also handed to AudioService.playlist.
        assertEquals(2, AudioService.playlist.tracks.size());
        Audioplayer_1597592078_0004ff28ae_PlaylistManager.setCurrentPlaylist(null);
        // Both copies are cleared so that only the load can restore them.
        AudioService.playlist = null;

        assertEquals(List.of("PLAYLIST_LOADED null"),
                run(Audioplayer_1597592078_0004ff28ae_PlaylistManager.createLoadIntent(host.app, "mix")));
        Playlist loaded = Audioplayer_1597592078_0004ff28ae_PlaylistManager.getCurrentPlaylist();
        assertEquals("mix-1", loaded.instanceId);
        assertEquals(2, loaded.repeatMode);
        assertEquals(1, loaded.currentIndex);
        // A title taken from the resource arrays survives the save and the load.
        assertEquals("Chorus", loaded.tracks.get(1).title);
        assertEquals(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1597592078_0004ff28ae_PlaylistManager.readStatus(host.app));
        assertFalse(Audioplayer_1597592078_0004ff28ae_PlaylistManager.isLoading(host.app));

        assertEquals(List.of("PLAYLIST_SAVED null"), run(intent("SAVE").putExtra(EXTRA + "FILENAME", "copy")));
        assertEquals(List.of("PLAYLIST_LOADED null"),
                run(Audioplayer_1597592078_0004ff28ae_PlaylistManager.createLoadIntent(host.app, "copy")));
    }

    @Test
    public void loadReportsWhatItCannotLoad() throws Exception {
        currentPlaylist();
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old"));
        // The sleep makes the saved file older than the 1 ms MAX_AGE_MILLISECS below.
        Thread.sleep(5);

        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"),
                run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent("LOAD").putExtra(EXTRA + "FILENAME", "none")));
        // A LOAD with no FILENAME is an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertEquals(List.of("ERROR ERROR_LOADING"), run(intent("LOAD")));
        // A file that cannot be parsed gives ERROR_LOADING as its status.
        Files.write(host.app.getFileStreamPath("broken").toPath(), "{".getBytes());
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(intent("LOAD").putExtra(EXTRA + "FILENAME", "broken")));
    }

    @Test
    public void expandAndSaveNeedAPlaylistAndAFileName() {
        // EXPAND fails without a current playlist, and SAVE fails without a FILENAME.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expandIntent()));
        currentPlaylist();
        assertEquals(List.of("ERROR ERROR_SAVING"), run(intent("SAVE")));
    }

    // the broadcasts of a step that waits on the worker thread while a cancel arrives
    private List<String> cancelWhileWaiting(Intent intent) {
        // mServiceLooper is the IntentService worker's looper; pausing it queues both commands
        // before either runs.
        Looper worker = ReflectionHelpers.getField(host.service(intent), "mServiceLooper");
        shadowOf(worker).pause();
        host.startCommand(intent);
        host.startCommand(intent("CANCEL"));
        shadowOf(worker).unPause();
        // Unpausing and running until idle lets the first command see the cancel that arrived
        // during its wait.
        host.runUntilIdle();
        return broadcasts();
    }

    @Test
    public void cancelStopsALoadOrAnExpand() {
        currentPlaylist();
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "mix"));

        assertEquals(List.of("ERROR CANCELLED_LOADING"),
                cancelWhileWaiting(Audioplayer_1597592078_0004ff28ae_PlaylistManager.createLoadIntent(host.app, "mix")));
        // Only the first broadcast of the cancelled expand is checked.
        assertEquals("ERROR CANCELLED_EXPANDING", cancelWhileWaiting(expandIntent()).get(0));
    }
}
