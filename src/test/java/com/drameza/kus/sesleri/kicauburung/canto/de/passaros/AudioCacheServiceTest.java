/*
 * Runs AudioCacheService under Robolectric against a local HttpServer that serves a fixed
 * 20000-byte body. It checks the service's broadcasts, cache entries, helper IntentServices and
 * foreground state. Starts are driven by hand: start builds the service, command sends further
 * intents to the last one built, next takes the oldest helper start, and handle runs that helper
 * to completion. idle then drains the main looper, which delivers local broadcasts to a receiver
 * that records each one for last and statuses to search.
 */
package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix for action and extra names; it must equal the service's own prefix, or filters and
     * extras do not match.
     */
    private static final String P = "com.drameza.kus.sesleri.kicauburung.canto.de.passaros.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";
    /**
     * Filled in setUp with a byte pattern, so a truncated or reordered copy fails
     * assertArrayEquals.
     */
    private static final byte[] SOUND = new byte[20000];

    private Application app;
    private HttpServer server;
    /**
     * volatile because the server's handler thread writes it. It stays null when no request
     * reaches the server, which the cancel test relies on.
     */
    private volatile String accept;
    private String tmpdir;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every controller built is kept, so tearDown can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // As the Android host does when it starts the app.
        tmpdir = System.getProperty("java.io.tmpdir");
        // The old value is restored in tearDown, so files created through the default temp dir
        // land under the app's cache dir only during a test.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // AsyncTasks run inline on the calling thread, so their work is done before the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cast keeps the low 8 bits, so i = 300 is stored as 44.
        for(int i = 0; i < SOUND.length; i++)
            SOUND[i] = (byte) i;
        // Port 0 picks a free port, which url() reads back. A backlog of 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // /missing.mp3 gets 404 with no body (length -1). /page.mp3 gets the full body
            // labelled text/html, and any other path gets it as audio/mpeg.
            if(path.equals("/missing.mp3"))
                exchange.sendResponseHeaders(404, -1);
            else
            {
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
                // A fixed Content-Length lets the downloader know the total, which the progress
                // assertion expects to be 20000.
                exchange.sendResponseHeaders(200, SOUND.length);
                try(OutputStream out = exchange.getResponseBody())
                {
                    out.write(SOUND);
                }
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Every action listed is recorded. last and statuses then pick out the ones each test
        // cares about.
        for(String action : new String[]{"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR",
                "DELETED", "SAVED", "LOADED", "CANCELLED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // An intent carrying CATEGORY_DEFAULT would not match a filter with no categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // Destroys every service built, including those a test left running.
        for(ServiceController<AudioCacheService> controller : services)
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String action)
    {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private Intent download(String url)
    {
        return action("DOWNLOAD").putExtra(FROM_URI, url);
    }

    private AudioCacheService start(Intent intent)
    {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent);
        services.add(controller);
        // Runs create, then one startCommand with startId 1, and returns the instance so tests can
        // call methods such as getItem on it.
        return controller.create().startCommand(0, 1).get();
    }

    /** A further start of the service last started. */
    private void command(Intent intent)
    {
        // withIntent replaces the intent the controller delivers. startId grows with the number of
        // services built: with one service built it is 2. idle afterwards delivers the broadcasts
        // this command queued.
        services.get(services.size() - 1).withIntent(intent).startCommand(0, services.size() + 1);
        idle();
    }

    private static void idle()
    {
        // LocalBroadcastManager posts deliveries to the main looper, so the recording receiver
        // sees them only after this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service started, which must be of the given class. */
    private Intent next(Class<?> cls)
    {
        // Takes the oldest start recorded by the shadow application, and each call consumes one.
        // Tests therefore call it once per start they expect.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs an intent through a started IntentService as the host does on its worker thread. */
    private void handle(Class<? extends IntentService> cls, Intent intent)
    {
        // Runs onHandleIntent on the test thread between create and destroy, so the helper's whole
        // effect is done before idle delivers its broadcasts.
        Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        idle();
    }

    private Intent last(String action)
    {
        // Searches newest first by action suffix and returns null when nothing matches.
        for(int i = received.size() - 1; i >= 0; i--)
            if(received.get(i).getAction().endsWith(action))
                return received.get(i);
        return null;
    }

    private List<String> statuses(String key)
    {
        List<String> statuses = new ArrayList<>();
        // Keeps only STATUS_CHANGE broadcasts whose FILE extra equals the key, in arrival order.
        // One download gives [QUEUED, DOWNLOADING, DOWNLOADED].
        for(Intent intent : received)
            if(intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(P + "extra.FILE")))
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        return statuses;
    }

    private void writeCacheFile(String filename, String key) throws Exception
    {
        // Writes an app file under filename with the key marked downloaded, for setCurrentFile or
        // mergeAndDelete to read later.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(key, true);
        map.write(app, filename);
    }

    @Test
    public void downloadCachesTheFileThenFindsItInCache() throws Exception
    {
        String url = url("/bird.mp3");
        AudioCacheService service = start(download(url));
        // The DOWNLOAD only queues the item; the FileDownloader start waits until handle runs it.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(url).status);
        handle(FileDownloader.class, next(FileDownloader.class));

        assertEquals("audio/*", accept);
        Intent downloaded = last(".AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(FROM_URI));
        File file = new File(downloaded.getStringExtra(TO_PATH));
        // The file lands in the cache dir's audio folder and holds exactly the bytes served.
        assertTrue(file.getPath().startsWith(new File(app.getCacheDir(), "audio").getPath()));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        Intent progress = last("PROGRESS");
        assertEquals(SOUND.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(SOUND.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // Exactly three status changes are sent for this URL, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(service.isCached(url));
        // The service leaves the foreground once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second DOWNLOAD of a cached URL answers ALREADY_IN_CACHE with the same path and starts
        // no downloader.
        command(download(url));
        Intent already = last("ALREADY_IN_CACHE");
        assertEquals(file.getPath(), already.getStringExtra(TO_PATH));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertNull(shadowOf(app).getNextStartedService());
        // The count raised for this DOWNLOAD is released: the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notFoundOrHtmlEndsInError()
    {
        // START only brings the service up; downloads arrive later through command.
        AudioCacheService service = start(action("START"));
        for(String url : new String[]{url("/missing.mp3"), url("/page.mp3")})
        {
            // received is cleared for each URL, so last sees only broadcasts from the current
            // round.
            received.clear();
            command(download(url));
            Intent dl = next(FileDownloader.class);
            handle(FileDownloader.class, dl);
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertNotNull(last(".AudioCache.broadcast.ERROR"));
            assertNull(last(".AudioCache.broadcast.DOWNLOADED"));
            // No file is left at the path the downloader was given, whether the cause was a 404 or
            // an HTML body.
            assertFalse(new File(dl.getStringExtra(TO_PATH)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void cancelOfAQueuedDownloadEndsInCancelled()
    {
        String url = url("/bird.mp3");
        AudioCacheService service = start(download(url));
        Intent dl = next(FileDownloader.class);
        // cancelDownload starts a second FileDownloader carrying the CANCEL intent.
        service.cancelDownload(url);
        Intent cancel = next(FileDownloader.class);
        // The CANCEL arrives while the download still waits in the downloader's queue.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, dl).create();
        // The CANCEL goes through onStartCommand before handleIntent processes the DOWNLOAD, so no
        // request is sent and accept stays null.
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.handleIntent().destroy();
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertNull(accept);
        assertFalse(new File(dl.getStringExtra(TO_PATH)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile()
    {
        String url = url("/bird.mp3");
        AudioCacheService service = start(download(url));
        handle(FileDownloader.class, next(FileDownloader.class));
        String path = service.getFilePath(url);
        assertTrue(new File(path).exists());

        // DELETE reports the URL and the former path and removes the file. isCached turns false,
        // but the item stays with status READY.
        command(action("DELETE").putExtra(FROM_URI, url));
        Intent deleted = last("DELETED");
        assertEquals(url, deleted.getStringExtra(FROM_URI));
        assertEquals(path, deleted.getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void saveThenLoadBringsBackTheEntries()
    {
        String key = url("/saved.mp3");
        AudioCacheService service = start(action("START"));
        // The loader for the new current file runs first, so the entries set below go into the
        // loaded map.
        service.setCurrentFile("saved.cache");
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));
        service.setDownloaded(key, true);
        service.setStatus(key, CacheItem.Status.DOWNLOADED);
        service.setProgress(key, 100);

        command(action("SAVE_CACHE").putExtra(FILENAME, "saved.cache"));
        handle(AudioCacheSaver.class, next(AudioCacheSaver.class));
        assertEquals("saved.cache", last(".AudioCache.broadcast.SAVED").getStringExtra(FILENAME));

        // The entry is cleared in memory first, so isCached after LOAD_CACHE shows that the saved
        // file brought it back, along with its status and progress.
        service.setDownloaded(key, false);
        command(action("LOAD_CACHE").putExtra(FILENAME, "saved.cache"));
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertEquals("saved.cache", last("LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        assertEquals(100, service.getItem(key).progress);
    }

    @Test
    public void setCurrentFileMergesOnlyTheFirstTime() throws Exception
    {
        String early = url("/early.mp3");
        String stored = url("/stored.mp3");
        // first.cache already holds stored on disk, while early exists only in memory before any
        // file is current.
        writeCacheFile("first.cache", stored);
        AudioCacheService service = start(action("START"));
        service.setDownloaded(early, true);

        // No file current yet: the entries collected so far join the map of the new file.
        service.setCurrentFile("first.cache");
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertTrue(service.isCached(early));
        assertTrue(service.isCached(stored));

        // A file current: its map is registered and saved, the new one is loaded without merging.
        service.setCurrentFile("second.cache");
        // The saver for the previous file is started before the loader for the new one.
        assertEquals("first.cache", next(AudioCacheSaver.class).getStringExtra(FILENAME));
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertFalse(service.hasEntry(early));
        // getCache returns the map registered for first.cache, which still holds early.
        assertTrue(AudioCacheService.getCache("first.cache").isCached(early));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherFileOnce() throws Exception
    {
        String own = url("/own.mp3");
        String old = url("/old.mp3");
        AudioCacheService service = start(action("START"));
        service.setCurrentFile("current.cache");
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));
        service.setDownloaded(own, true);
        writeCacheFile("old.cache", old);

        // Loads old.cache into the current map, then unregisters it and deletes the file.
        service.mergeAndDelete("old.cache");
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertEquals("old.cache", last("LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached(own));
        assertTrue(service.isCached(old));
        assertTrue(AudioCacheService.getCache("current.cache").isCached(old));
        assertNull(AudioCacheService.getCache("old.cache"));
        assertFalse(app.getFileStreamPath("old.cache").exists());

        // A file that does not exist still starts one loader.
        service.mergeAndDelete("missing.cache");
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));
        // Merged, missing and current names are not tried again.
        service.mergeAndDelete("old.cache");
        service.mergeAndDelete("missing.cache");
        service.mergeAndDelete("current.cache");
        // None of the three repeated calls starts any service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThroughTheUpdater()
    {
        String url = url("/bird.mp3");
        AudioCacheService service = start(action("START"));
        service.setCurrentFile("a.cache");
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));
        // The download is queued while a.cache is current.
        command(download(url));
        Intent dl = next(FileDownloader.class);
        // Switching to b.cache before the download finishes starts a saver for a.cache and a
        // loader for b.cache.
        service.setCurrentFile("b.cache");
        next(AudioCacheSaver.class);
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));

        // The finished download does not enter b.cache's map, and DOWNLOADED is not sent yet.
        handle(FileDownloader.class, dl);
        assertFalse(service.hasEntry(url));
        assertNull(last(".AudioCache.broadcast.DOWNLOADED"));
        // DOWNLOADED with the downloaded path appears only after the AudioCacheUpdater started by
        // the download has run.
        handle(AudioCacheUpdater.class, next(AudioCacheUpdater.class));
        String path = dl.getStringExtra(TO_PATH);
        assertEquals(path, last(".AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The record is in the file a.cache.
        AudioCacheService.registerCache("a.cache", null);
        // With null registered under a.cache, the map that getCache returns below comes from this
        // loader reading the file.
        handle(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "a.cache"));
        assertTrue(AudioCacheService.getCache("a.cache").isCached(url));
        assertEquals(path, AudioCacheService.getCache("a.cache").getFilePath(url));
    }

    @Test
    public void failedOrCancelledDownloadForAnotherCacheFileReleasesTheService()
    {
        String missing = url("/missing.mp3");
        String bird = url("/bird.mp3");
        AudioCacheService service = start(action("START"));
        // Both downloads below are queued under c.cache and finish after the switch to d.cache.
        service.setCurrentFile("c.cache");
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));
        command(download(missing));
        Intent failing = next(FileDownloader.class);
        command(download(bird));
        Intent cancelled = next(FileDownloader.class);
        // bird is cancelled while still waiting in the downloader's queue, as in the single-file
        // cancel test.
        service.cancelDownload(bird);
        Intent cancel = next(FileDownloader.class);
        service.setCurrentFile("d.cache");
        next(AudioCacheSaver.class);
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));

        handle(FileDownloader.class, failing);
        // A download that failed with 404 under the earlier file no longer counts as pending.
        assertFalse(service.isPending(missing));
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, cancelled).create();
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.handleIntent().destroy();
        idle();
        // The cancelled download is released too, and with nothing left the service leaves the
        // foreground.
        assertFalse(service.isPending(bird));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
