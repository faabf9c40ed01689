/*
 * Robolectric tests of AudioCacheService and its helper services, driven by the same intents the
 * screens send. A local HttpServer stands in for the podcast host through the JDK proxy
 * properties; volatile fields let a test pick its status code and content type, or hold the reply
 * back with a latch. Since IntentService work runs on other threads, every started intent is
 * drained into a list and run by hand with run(), and await() polls the recorded local broadcasts
 * in real time while idling the main looper. Cache-file tests chain the services in order:
 * download, saver or updater, then loader. tearDown destroys every tracked service and clears the
 * static cache maps so no test sees another's state.
 */
package com.brineno.savvydev;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache service as the screens drive it: DOWNLOAD and DELETE intents built as
 * Audio593593 / Podcast38868_Episode build them, a download from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This host is never contacted: the proxy settings send the request to the local server, whose
     * "/" context answers any path.
     */
    private static final String URI = "http://podcast.example.org/episode1.ogg";
    private static final String X = "com.brineno.savvydev.extra.";
    /**
     * 20000 zero bytes; tests compare the cached file's length with this.
     */
    private static final byte[] BODY = new byte[20000];
    /**
     * Every local broadcast received, in order; await scans it, so a test that expects the same
     * action twice clears it first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * getNextStartedService consumes intents, so those drained but not yet claimed by nextStarted
     * wait here.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Every controller built is kept so tearDown can destroy it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    /**
     * The three fields below are read on the server's handler thread while a test writes them,
     * hence volatile.
     */
    private volatile int code = 200;
    private volatile String type = "audio/ogg";
    /**
     * When set, the server holds its reply until the latch opens or 10 s pass, keeping a download
     * running.
     */
    private volatile CountDownLatch gate;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.putCacheMap("audio_cache.dat", null); // a screen of an earlier test may have left it
        // Port 0 lets the system pick a free port; its number then goes into http.proxyPort.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                if (gate != null) gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the reply still goes out.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // The body is sent with any code, so a 404 also carries 20000 bytes.
            exchange.sendResponseHeaders(code, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            } catch (java.io.IOException e) {
                // the downloader stopped reading
            }
        });
        server.start();
        // The standard JDK proxy properties send plain-http requests to the local server instead
        // of the URI's host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction("com.brineno.savvydev.AudioCache.broadcast." + a);
        filter.addAction("com.brineno.savvydev.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.brineno.savvydev.FileDownloader.broadcast.DOWNLOADED");
        // With the default category in the filter, broadcasts carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the cache registry outlive a test: nothing of it may linger.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> service : services) service.destroy();
        // Passing null clears the in-memory map kept for that cache file.
        AudioCacheService.putCacheMap("Podcast38868_cache.dat", null);
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** The DOWNLOAD intent a screen sends while the cache service is not bound. */
    private Intent downloadIntent(PendingIntent autoplay) {
        Intent intent = new Intent("com.brineno.savvydev.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(X + "FROM_URI", URI);
        intent.putExtra(X + "AUTOPLAY", autoplay != null);
        if (autoplay != null) intent.putExtra(X + "AUTOPLAY_INTENT", autoplay);
        return intent;
    }

    private Intent startIntent() {
        return new Intent("com.brineno.savvydev.AudioCache.action.START", null, app, AudioCacheService.class);
    }

    private ServiceController<AudioCacheService> start(Intent intent) {
        // Runs onCreate and then onStartCommand with startId 1; later commands in a test use 2 and
        // 3.
        return track(Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1));
    }

    private <T extends android.app.Service> ServiceController<T> track(ServiceController<T> service) {
        services.add(service);
        return service;
    }

    /** The last intent the app started for the given service, or null. */
    private Intent nextStarted(Class<?> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
        for (int n = started.size() - 1; n >= 0; n--)
            if (started.get(n).getComponent().getClassName().equals(type.getName()))
                return started.remove(n);
        return null;
    }

    /** Runs the IntentService the app started last, on its own worker thread. */
    private <T extends android.app.Service> ServiceController<T> run(Class<T> type) {
        Intent intent = nextStarted(type);
        assertNotNull("no " + type.getSimpleName() + " started", intent);
        // startCommand only queues the intent; the work finishes later on the service's worker
        // thread, hence await.
        return track(Robolectric.buildService(type, intent).create().startCommand(0, 1));
    }

    private ServiceController<FileDownloader> runDownloader() {
        return run(FileDownloader.class);
    }

    /**
     * Polls for up to 10 s: each idle delivers broadcasts posted from worker threads, a match on
     * the action's suffix returns the first such intent, and the 5 ms sleep lets those threads
     * advance.
     */
    private Intent await(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            ShadowLooper.idleMainLooper();
            for (Intent i : broadcasts)
                if (i.getAction().endsWith(action)) return i;
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        fail("no " + action + " broadcast");
        return null;
    }

    /**
     * Runs a full download to the cache's DOWNLOADED broadcast and returns the service for further
     * commands.
     */
    private AudioCacheService download() throws InterruptedException {
        AudioCacheService service = start(downloadIntent(null)).get();
        runDownloader();
        await("AudioCache.broadcast.DOWNLOADED");
        return service;
    }

    @Test
    public void downloadEndsDownloadedWithTheFileInTheCache() throws Exception {
        AudioCacheService service = start(downloadIntent(null)).get();
        // The download notification is shown while it runs and removed after.
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        runDownloader();
        await("AudioCache.broadcast.DOWNLOADED");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(URI));
        assertTrue(service.getItem(URI).downloaded);
        File file = new File(service.getCachePath(URI));
        // The file lies directly in the cache directory, with all the bytes the server sent.
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(BODY.length, file.length());
    }

    @Test
    public void downloadWithAutoplayFiresThePendingIntent() throws Exception {
        Intent play = new Intent("com.brineno.savvydev.audio.action.PLAY", null, app, AudioService.class);
        // The PendingIntent wraps a PLAY for AudioService; once it is fired, its start is recorded
        // and nextStarted finds it.
        start(downloadIntent(PendingIntent.getService(app, IdGenerator.nextId(), play, 0)));
        runDownloader();
        await("AudioCache.broadcast.DOWNLOADED");
        Intent fired = nextStarted(AudioService.class);
        assertNotNull(fired);
        assertEquals(play.getAction(), fired.getAction());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        // The latch keeps the server's reply back, so the cancel arrives while the download is
        // still running.
        gate = new CountDownLatch(1);
        AudioCacheService service = start(downloadIntent(null)).get();
        String path = service.getCachePath(URI);
        ServiceController<FileDownloader> downloader = runDownloader();
        // The episode screen's cancel_download item: the service sends FileDownloader's CANCEL.
        service.cancelDownload(URI);
        // The CANCEL the service started is fed to the same downloader instance, which is the one
        // holding the running download.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // Only after the cancel is queued is the server allowed to answer.
        gate.countDown();
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, service.getState(URI));
        // The partial file is removed and the item is not counted as downloaded.
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(URI));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        AudioCacheService service = download();
        String path = service.getCachePath(URI);
        Intent delete = new Intent("com.brineno.savvydev.AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(X + "FROM_URI", URI);
        // Delivered straight to the running service as its second command.
        service.onStartCommand(delete, 0, 2);
        // DELETED carries the removed file's path in TO_PATH; the item then returns to READY.
        assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(URI));
        assertEquals(CacheItem.CacheState.READY, service.getState(URI));
    }

    @Test
    public void secondDownloadIsAlreadyInCacheUnlessTheFileIsGone() throws Exception {
        AudioCacheService service = download();
        String path = service.getCachePath(URI);
        service.onStartCommand(downloadIntent(null), 0, 2);
        // A DOWNLOAD for a cached item only reports the cached path and starts no downloader.
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, service.getState(URI));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(nextStarted(FileDownloader.class));
        // A downloaded item whose file was removed behind the cache's back is fetched again.
        assertTrue(new File(path).delete());
        // The item is still marked downloaded, but with its file gone the service queues a new
        // download.
        service.onStartCommand(downloadIntent(null), 0, 3);
        assertEquals(CacheItem.CacheState.QUEUED, service.getState(URI));
        assertNotNull(nextStarted(FileDownloader.class));
    }

    @Test
    public void failedDownloadsEndInErrorWithNoFile() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Pass 0 fails on a 404 status; pass 1 gets a 200 with an HTML content type, and the
            // error message names each cause.
            if (i == 0) code = 404; else { code = 200; type = "text/html"; }
            // Cleared so await does not return the first pass's ERROR in the second pass.
            broadcasts.clear();
            AudioCacheService service = start(downloadIntent(null)).get();
            String path = service.getCachePath(URI);
            runDownloader();
            Intent error = await("AudioCache.broadcast.ERROR");
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains(i == 0 ? "404" : "text/html"));
            assertEquals(URI, error.getStringExtra(X + "FROM_URI"));
            assertEquals(CacheItem.CacheState.ERROR, service.getState(URI));
            assertFalse(new File(path).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void cacheFileSurvivesARestartOfTheService() throws Exception {
        ServiceController<AudioCacheService> first = start(startIntent());
        // What the screens do once bound.
        first.get().setCurrentFile("audio_cache.dat");
        first.get().onStartCommand(downloadIntent(null), 0, 2);
        // A progress value recorded before the download; it must come back after the restart.
        first.get().setProgress(URI, 1234);
        runDownloader();
        await("AudioCache.broadcast.DOWNLOADED");
        Intent save = nextStarted(AudioCacheSaver.class);
        // The saver's work is run on the test thread, so the file is written before the next step.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // A change made after the file was written and before SAVED arrives is saved next time.
        Thread.sleep(2);
        first.get().setProgress("http://podcast.example.org/episode3.ogg", 7);
        await("AudioCache.broadcast.SAVED");
        // The later episode3 change is saved by a fresh request, which starts another saver.
        AudioCacheService.requestSave(app, first.get());
        assertNotNull(nextStarted(AudioCacheSaver.class));
        // destroy returns the controller, which is dropped from services so tearDown does not
        // destroy it twice.
        services.remove(first.destroy());
        // A new process: no map in memory, only the file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Intents left over from the first service must not be run for the second.
        started.clear();
        AudioCacheService service = start(startIntent()).get();
        // episode4 is set before any file is chosen and episode2 after, yet before the loader
        // runs; both must survive the merge.
        service.setProgress("http://podcast.example.org/episode4.ogg", 9);
        service.setCurrentFile("audio_cache.dat");
        service.setProgress("http://podcast.example.org/episode2.ogg", 5);
        run(AudioCacheLoader.class);
        await("AudioCache.broadcast.LOADED");
        assertTrue(service.isDownloaded(URI));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(URI));
        assertEquals(1234, service.getProgress(URI));
        assertEquals(BODY.length, new File(service.getCachePath(URI)).length());
        // Items set before the file was read, or before it was picked, are merged into it.
        assertEquals(5, service.getProgress("http://podcast.example.org/episode2.ogg"));
        assertEquals(9, service.getProgress("http://podcast.example.org/episode4.ogg"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereThenMergedAndDeleted() throws Exception {
        AudioCacheService service = start(startIntent()).get();
        // The download is started while Podcast38868_cache.dat is current and finishes after the
        // switch to audio_cache.dat.
        service.setCurrentFile("Podcast38868_cache.dat");
        service.onStartCommand(downloadIntent(null), 0, 2);
        service.setCurrentFile("audio_cache.dat");
        runDownloader();
        await("FileDownloader.broadcast.DOWNLOADED");
        // The updater writes the download into the file it was started for.
        run(AudioCacheUpdater.class);
        await("AudioCache.broadcast.DOWNLOADED");
        assertTrue(shadowOf(service).isForegroundStopped());
        // The current map does not have the download: it went to the older file.
        assertFalse(service.isDownloaded(URI));
        File old = app.getFileStreamPath("Podcast38868_cache.dat");
        assertTrue(old.exists());
        // Loads the older file, merges it into the current map, then deletes that file.
        service.requestMergeAndDelete("Podcast38868_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals("Podcast38868_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isDownloaded(URI));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(URI));
        // The file is deleted off the test thread, so its removal is polled for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; old.exists() && System.currentTimeMillis() < end; )
            Thread.sleep(5);
        assertFalse(old.exists());
        // It is marked not found and never asked for again.
        started.clear();
        service.requestMergeAndDelete("Podcast38868_cache.dat");
        assertNull(nextStarted(AudioCacheLoader.class));
    }

    @Test
    public void sizeBoundDropsTheOldestUnpinnedItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A bound of 3 items; the listener records each dropped uri with its success flag, so a
        // dropped c whose file was deleted gives "ctrue".
        AudioCacheMap map = new AudioCacheMap(3, (uri, path, ok) -> deleted.add(uri + ok));
        File file = new File(map.getCacheDirectory(), "c.ogg");
        // The non-short-circuit | makes both calls run; the assertion holds when either created
        // something.
        assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
        map.setPinned("a", true);
        map.setState("b", CacheItem.CacheState.DOWNLOADING);
        map.setPath("c", file.getPath());
        // The fourth item exceeds the bound: a is pinned and b is downloading, so c, the next
        // oldest, is dropped and its file deleted.
        map.setProgress("d", 1);
        assertTrue(map.contains("a") && map.contains("b") && map.contains("d"));
        assertFalse(map.contains("c"));
        assertFalse(file.exists());
        assertEquals("[ctrue]", deleted.toString());
    }

    @Test
    public void everyShownStateHasAStringResource() {
        for (CacheItem.CacheState state : CacheItem.CacheState.values())
            if (state != CacheItem.CacheState.NONE)
                assertEquals(app.getString(app.getResources().getIdentifier("status_" + state.name().toLowerCase(java.util.Locale.US), "string", app.getPackageName())),
                        state.getLabel(app));
        assertEquals("", CacheItem.CacheState.NONE.getLabel(app));
    }
}
