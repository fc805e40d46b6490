/*
 * Tests the audio cache service under Robolectric by sending it intents through an AppHost, then
 * checking three things: the local broadcasts each start produces, the state the bound service
 * reports, and the files it leaves in the app's private storage. A loopback HTTP server, started
 * before each test, serves every download, so a download's outcome depends only on the path it
 * asks for. The start and broadcasts helpers turn each batch of new broadcasts into short "ACTION
 * SUBJECT" strings, so a test can compare whole sequences at once. The service helper binds to
 * reach the running instance for direct calls.
 */
package did.chicapps.onedirection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Shared start of every action, extra and broadcast name; broadcasts() strips it so tests can
     * compare short names.
     */
    private static final String PREFIX = "did.chicapps.onedirection.";

    /**
     * JUnit makes a new instance of the class for each test method, so each test works with a host
     * of its own.
     */
    private final AppHost host = new AppHost();
    private HttpServer server;
    private String base;

    // answers /missing* with 404, *.html as text/html and anything else as audio: the path itself
    @Before
    public void startServer() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default;
        // binding to loopback keeps the server on this machine.
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is the request path itself, so a downloaded file of "/one.mp3" contains
            // exactly the bytes "/one.mp3", which lets a test prove where the file came from.
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A path under /missing still gets its body, but with status 404; every other path
            // gets 200 with the exact body length.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The real port is read back only after binding, because port 0 was requested.
        base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    // starts AudioCacheService with action and string extras (name, value, ...); returns the
    // broadcasts that follow as "ACTION SUBJECT": AudioCache's actions bare, the others after the
    // package, each with its extra FROM_URI, FILE or FILENAME
    private List<String> start(String action, String... extras) {
        // setClass makes the intent explicit. For "DOWNLOAD" the action becomes
        // "did.chicapps.onedirection.AudioCache.action.DOWNLOAD".
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2) {
            // Extras come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
            // on the missing value.
            intent.putExtra(PREFIX + "extra." + extras[i], extras[i + 1]);
        }
        host.startService(intent);
        // Only the broadcasts that have arrived by the time host.startService returns are counted
        // for this step.
        return broadcasts();
    }

    private List<String> broadcasts() {
        List<String> lines = new ArrayList<>();
        for (Intent broadcast : host.newBroadcasts()) {
            String action = broadcast.getAction().replace(PREFIX + "AudioCache.broadcast.", "");
            String subject = broadcast.getStringExtra(PREFIX + "extra.FROM_URI");
            subject = subject != null ? subject : broadcast.getStringExtra(PREFIX + "extra.FILE");
            // The subject falls back from FROM_URI to FILE to FILENAME. If none is present, string
            // concatenation writes "null".
            subject = subject != null ? subject : broadcast.getStringExtra(PREFIX + "extra.FILENAME");
            lines.add(action.replace(PREFIX, "") + " " + subject);
        }
        return lines;
    }

    private AudioCacheService service() {
        Intent intent = new Intent(host.app, AudioCacheService.class);
        // Each call binds again through the host and unwraps the binder, so the returned instance
        // is the running service, not a new one.
        return (AudioCacheService) ((ServiceBinder<?>) host.service(intent).onBind(intent)).getService();
    }

    private File privateFile(String name) {
        // This is the same private-files location the service resolves FILENAME extras against, as
        // the readFrom checks below depend on.
        return host.app.getFileStreamPath(name);
    }

    @Test
    public void downloadSavesItemThenCurrentCache() throws Exception {
        // Saves an empty cache under "current" so that the load which follows has a file to read.
        start("SAVE_CACHE", "FILENAME", "current");
        // a change counts as unsaved only in a later millisecond than the last save
        Thread.sleep(2);
        // Loading makes "current" the current cache file, so the finished download is saved into
        // it.
        assertTrue(start("LOAD_CACHE", "FILENAME", "current").contains("LOADED current"));
        String url = base + "/one.mp3";

        List<String> broadcasts = start("DOWNLOAD", "FROM_URI", url);

        assertTrue(broadcasts.toString(), broadcasts.containsAll(List.of("DOWNLOADING " + url, "DOWNLOADED " + url)));
        // The save of the current cache comes after the download broadcasts, as the very last
        // broadcast.
        assertEquals("SAVED current", broadcasts.get(broadcasts.size() - 1));
        String path = service().getItemPath(url);
        assertEquals("/one.mp3", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertEquals(CacheItem.State.DOWNLOADED, service().getItem(url).state);
        // Reading the file back from disk shows the saved flag was written out, not just held in
        // memory.
        assertTrue(AudioCacheMap.readFrom(privateFile("current")).isSaved(url));

        // A second request for a cached URL fetches nothing: it sends only a status change and
        // ALREADY_IN_CACHE.
        assertEquals(List.of("STATUS_CHANGE " + url, "ALREADY_IN_CACHE " + url), start("DOWNLOAD", "FROM_URI", url));
        // the request answered from the cache leaves no download behind, so the next one saves too
        Thread.sleep(2);
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Built by hand because start() only adds string extras, while AUTOPLAY is a boolean and
        // AUTOPLAY_INTENT a PendingIntent.
        host.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").setClass(host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", base + "/two.mp3").putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));
        assertTrue(broadcasts().contains("SAVED current"));
        // The PendingIntent fires through the context, not through LocalBroadcastManager, so it
        // shows up in the shadow application's broadcast list rather than in broadcasts().
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void failedFetchEndsInError() {
        // Covers two failures: a 404 response, and a 200 response whose content type is text/html
        // instead of audio.
        for (String url : List.of(base + "/missing.mp3", base + "/page.html")) {
            List<String> broadcasts = start("DOWNLOAD", "FROM_URI", url);

            assertFalse(broadcasts.toString(), broadcasts.contains("DOWNLOADED " + url));
            assertTrue(broadcasts.toString(), broadcasts.get(broadcasts.size() - 1).startsWith("ERROR "));
            assertEquals(CacheItem.State.ERROR, service().getItem(url).state);
            // A failed fetch leaves no file at the item's path.
            assertFalse(new File(service().getItemPath(url)).exists());
        }
    }

    @Test
    public void withoutNetworkNothingIsQueued() {
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection at all.
        shadowOf(manager).setActiveNetworkInfo(null);

        // Not even a status change is broadcast, and the item is never added.
        assertEquals(List.of(), start("DOWNLOAD", "FROM_URI", base + "/one.mp3"));
        assertFalse(service().hasItem(base + "/one.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        String url = base + "/one.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        String path = service().getItemPath(url);

        // Deleting sends a status change first and then DELETED.
        assertEquals(List.of("STATUS_CHANGE " + url, "DELETED " + url), start("DELETE", "FROM_URI", url));
        assertFalse(new File(path).exists());
        // The item stays in the cache, reset to READY and no longer marked saved.
        assertEquals(CacheItem.State.READY, service().getItem(url).state);
        assertFalse(service().isSaved(url));
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        // A plain save broadcasts twice: once from AudioCacheSaver, then AudioCache's own SAVED.
        assertEquals(List.of("AudioCacheSaver.broadcast.SAVED saved", "SAVED saved"), start("SAVE_CACHE", "FILENAME", "saved"));
        // With the file deleted, whether it reappears shows whether a write took place.
        assertTrue(privateFile("saved").delete());

        Intent onlyIfChanged = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", "saved").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        host.startService(onlyIfChanged);
        // Nothing has changed since the last save, so neither a broadcast nor a file appears.
        assertEquals(List.of(), broadcasts());
        assertFalse(privateFile("saved").exists());

        Thread.sleep(2);
        // A state change made after the sleep counts as a change, so the next ONLY_IF_CHANGED save
        // writes.
        service().setItemState("key", CacheItem.State.READY);
        host.startService(onlyIfChanged);
        assertTrue(broadcasts().contains("SAVED saved"));
        assertTrue(AudioCacheMap.readFrom(privateFile("saved")).contains("key"));
    }

    @Test
    public void loadMakesTheFileTheCurrentCache() throws Exception {
        // The map is built and written directly, without the service, so the file exists before
        // any load.
        AudioCacheMap stored = new AudioCacheMap(16, null);
        // The flag set here is what isSaved reports after loading.
        stored.setFlag("stored", true);
        stored.writeTo(privateFile("loaded"));
        service().setItemState("held", CacheItem.State.READY);
        // Discards the broadcast from setItemState, so the next assertion sees only the load's
        // broadcasts.
        host.newBroadcasts();

        assertEquals(List.of("AudioCacheLoader.broadcast.LOADED loaded", "LOADED loaded"), start("LOAD_CACHE", "FILENAME", "loaded"));
        assertTrue(service().isSaved("stored"));
        // The item held before the load is still there afterwards.
        assertTrue(service().hasItem("held"));
        // a save with no file name goes to the current cache file
        start("SAVE_CACHE");
        // The save landed in "loaded", which shows the load switched the current cache file.
        assertTrue(AudioCacheMap.readFrom(privateFile("loaded")).contains("held"));

        // A missing file gives FILE_NOT_FOUND with the file name, then ERROR with an empty
        // subject.
        assertEquals(List.of("AudioCacheLoader.broadcast.FILE_NOT_FOUND nothing", "ERROR "), start("LOAD_CACHE", "FILENAME", "nothing"));
    }

    @Test
    public void mergeAndDeleteMergesTheFileIntoTheCurrentCache() throws Exception {
        AudioCacheMap stored = new AudioCacheMap(16, null);
        stored.setState("stored", CacheItem.State.READY);
        stored.writeTo(privateFile("merged"));
        service().setItemState("held", CacheItem.State.READY);
        host.newBroadcasts();

        // AudioCacheLoader is started directly because MERGE_AND_DELETE is one of its own extras.
        host.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "merged")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));

        assertEquals(List.of("AudioCacheLoader.broadcast.LOADED merged", "LOADED merged"), broadcasts());
        assertTrue(service().hasItem("stored"));
        assertTrue(service().hasItem("held"));
        // The merged file is removed once its items are in the current cache.
        assertFalse(privateFile("merged").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        start("SAVE_CACHE", "FILENAME", "first");
        start("SAVE_CACHE", "FILENAME", "second");
        start("LOAD_CACHE", "FILENAME", "first");
        String url = base + "/one.mp3";
        // Robolectric records the service start instead of running it, so the download intent can
        // be held back and run after the cache file changes.
        service().downloadItem(url);
        Intent download = shadowOf(host.app).getNextStartedService();
        start("LOAD_CACHE", "FILENAME", "second");

        // The held download runs only now, while "second" is the current cache file.
        host.startService(download);

        List<String> broadcasts = broadcasts();
        assertTrue(broadcasts.toString(), broadcasts.containsAll(List.of("AudioCacheUpdater.broadcast.SAVED " + url, "DOWNLOADED " + url)));
        // The URL is recorded in "first", the file that was current when the download was
        // requested, through AudioCacheUpdater.
        assertTrue(AudioCacheMap.readFrom(privateFile("first")).isSaved(url));
    }

    @Test
    public void boundClientGetsEveryStatusChange() {
        List<String> changes = new ArrayList<>();
        AudioCacheApi api = service();
        api.setStatusListener((key, state) -> changes.add(key + " " + state));

        // Only this state change reaches the listener; the flag change below calls it neither time
        // nor broadcasts.
        api.setItemValueAndState("key", 7, CacheItem.State.QUEUED);
        api.setItemFlag("key", true);

        assertEquals(List.of("key QUEUED"), changes);
        assertEquals(List.of("STATUS_CHANGE key"), broadcasts());
        assertEquals(7, api.getItem("key").value);
        // The flag set by setItemFlag is the one isSaved reads.
        assertTrue(api.isSaved("key"));
    }

    @Test
    public void eldestItemIsDroppedPastCapacity() {
        String url = base + "/one.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        AudioCacheService service = service();
        String path = service.getItemPath(url);

        // 1024 new keys after the download push the map past its capacity, and the downloaded URL
        // is its eldest entry.
        for (int i = 0; i < 1024; i++) {
            service.setItemState("key" + i, CacheItem.State.READY);
        }

        assertTrue(broadcasts().contains("DELETED " + url));
        assertFalse(service.hasItem(url));
        assertFalse(new File(path).exists());
        // key0 survives, so eviction took the older entries and not the earliest of the new keys.
        assertTrue(service.hasItem("key0"));
    }
}
