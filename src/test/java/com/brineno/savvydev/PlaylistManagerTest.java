/*
 * Calls each playlist manager's onHandleIntent on the test thread with LOAD, SAVE, EXPAND and
 * CANCEL intents, and checks the local broadcasts, the manager's static playlist, the JSON file
 * and the stored status. Before each test, listen registers one receiver for every broadcast
 * action of the three screens, and seen() reduces what arrives to short strings. Podcast feeds
 * come from a local HttpServer that the JVM reaches through its http proxy properties, so the
 * feed's host name is never resolved. stopServer clears those properties, releases any held
 * response, stops the server and the pool, and resets AppHost's statics.
 */
package com.brineno.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives the three playlist managers with the intents their screens build, and reads what they
 * broadcast and the JSON file they leave in the app's files folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.brineno.savvydev.";
    /**
     * Prefix of every extra key, for example X plus "STATUS" or X plus "FILENAME".
     */
    private static final String X = P + "PlaylistManager.extra.";
    private static final String[] SCREENS = {"Audio593593", "Audio593718", "Podcast38868"};
    /**
     * One day in milliseconds, used as the maximum age for LOAD.
     */
    private static final long DAY = 86400000L;

    private Application app;
    private final List<Intent> got = new ArrayList<>();
    private HttpServer server;
    /**
     * Holds a deliberately unfinished response open; stopServer counts it down so no server thread
     * stays blocked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final ExecutorService pool = Executors.newCachedThreadPool();

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Builds actions of the form P + screen + ".PlaylistManager.broadcast." + name, giving
        // five per screen and fifteen in all.
        for (String screen : SCREENS)
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + b);
        // An intent filter only matches when every category on the intent is in the filter, so the
        // DEFAULT category is added to let broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager's sendBroadcast delivers through the main looper, so the
                // tests idle it before reading got.
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        release.countDown();
        if (server != null)
            server.stop(0);
        pool.shutdownNow();
        AppHost.resetStatics();
    }

    /** A created manager; the tests call its onHandleIntent as its worker thread would. */
    private static <T extends android.app.IntentService> T build(Class<T> type) {
        // Only create() is called, so no onStartCommand queues work; the test thread runs
        // onHandleIntent directly and the broadcasts arrive in call order.
        return Robolectric.buildService(type).create().get();
    }

    /** The actions and STATUS extras broadcast so far, e.g. "PLAYLIST_NOT_LOADED:STALE". */
    private List<String> seen() {
        List<String> list = new ArrayList<>();
        for (Intent i : got) {
            // Keeps the action's last dotted part: "...broadcast.PLAYLIST_NOT_LOADED" with STATUS
            // "STALE" becomes "PLAYLIST_NOT_LOADED:STALE".
            String a = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            String status = i.getStringExtra(X + "STATUS");
            list.add(status == null ? a : a + ":" + status);
        }
        return list;
    }

    private static Intent intent(String screen, String action, String filename) {
        Intent i = new Intent(P + screen + ".PlaylistManager.action." + action);
        i.putExtra(X + "FILENAME", filename);
        return i;
    }

    private static Intent load(String screen, String filename, long maxAge) {
        return intent(screen, "LOAD", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** As the screens' expandPlaylist builds it, with that screen's four arrays. */
    private static Intent expand(String screen, int files, int titles, int descriptions, int types) {
        return intent(screen, "EXPAND", screen + "_playlist.json")
                .putExtra(X + "FILES_RES_ID", files).putExtra(X + "TITLES_RES_ID", titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", descriptions).putExtra(X + "TRACK_TYPES_RES_ID", types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private void write(String filename, long savedAt) throws Exception {
        // A saved file with a timestamp, a playlist whose currentIndex is 1, and two items: an
        // asset and a live stream with a description.
        write(filename, "{'timestamp': " + savedAt + ", 'playlist': {'id': 'Audio593593/playlist_0', 'name': 'Music',"
                + " 'repeatMode': 'ALL_TRACKS', 'currentIndex': 1}, 'items': [{'type': 'asset', 'uri': 'tone_440.ogg',"
                + " 'title': 'A'}, {'type': 'LIVE_STREAM', 'uri': 'http://radio.example.org:8000/stream',"
                + " 'title': 'Radio', 'description': 'Live'}]}");
    }

    private void write(String filename, String json) throws Exception {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // Every apostrophe becomes a double quote, so the test strings need no escaping; this
            // also means no JSON text here can contain an apostrophe.
            out.write(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject readFile(String filename) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), filename).toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void loadReadsTheSavedFileAndBroadcastsLoaded() throws Exception {
        // One minute old, well inside the one-day maximum, so the load counts as fresh.
        write("Audio593593_playlist.json", System.currentTimeMillis() - 60000);
        build(Audio593593_PlaylistManager.class).onHandleIntent(load("Audio593593", "Audio593593_playlist.json", DAY));
        ShadowLooper.idleMainLooper();

        assertEquals("[PLAYLIST_LOADED]", seen().toString());
        assertEquals("Audio593593/playlist_0", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist p = Audio593593_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, p.size());
        assertEquals(1, p.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertTrue(p.getItem(0).isAsset() && p.getItem(1).isLiveStream());
        assertEquals("Live", p.getItem(1).description);
        assertEquals(PlaylistStatus.FRESH, Audio593593_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadAnswersStaleForAnOldFileAndNotFoundWithoutOne() throws Exception {
        // Twenty-five hours old, more than DAY, so the first load answers STALE.
        write("Podcast38868_playlist.json", System.currentTimeMillis() - 25 * 3600000L);
        build(Podcast38868_PlaylistManager.class).onHandleIntent(load("Podcast38868", "Podcast38868_playlist.json", DAY));
        // createLoadIntent asks for no maximum age: the same old file loads.
        build(Podcast38868_PlaylistManager.class).onHandleIntent(
                Podcast38868_PlaylistManager.createLoadIntent(app, "Podcast38868_playlist.json"));
        // No file exists under this name, which gives NOT_FOUND as the third broadcast.
        build(Audio593718_PlaylistManager.class).onHandleIntent(
                Audio593718_PlaylistManager.createLoadIntent(app, "Audio593718_playlist.json"));
        ShadowLooper.idleMainLooper();

        assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED:NOT_FOUND]", seen().toString());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio593718_PlaylistManager.readStatus(app));
    }

    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\""
            + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Example</title>"
            + "<item><title>Episode 2</title><description>Second</description>"
            + "<enclosure url=\"http://podcast.example.org/2.mp3\" type=\"audio/mpeg\"/>"
            + "<pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://podcast.example.org/1.mp3\"/><itunes:duration>95</itunes:duration></item>"
            + "</channel></rss>";

    /** Serves the feed for http://podcast.example.org/feed.xml through the JVM's http proxy. */
    private void serve(int code, String body, CountDownLatch hold) throws Exception {
        // Port 0 picks a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A proxied request carries the absolute URL, so the whole URI is compared; every
            // other request gets 404 whatever the code argument is.
            boolean feed = exchange.getRequestURI().toString().equals("http://podcast.example.org/feed.xml");
            // With hold set, a length of 0 means a chunked body of unknown length, so the client
            // cannot tell that only part of it was sent.
            exchange.sendResponseHeaders(feed ? code : 404, hold != null ? 0 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // With hold set, only the first 40 bytes go out, then the thread waits up to five
                // seconds for release, leaving the feed unfinished mid-read.
                out.write(bytes, 0, hold != null ? 40 : bytes.length);
                out.flush();
                if (hold != null) {
                    hold.countDown();
                    release.await(5, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.setExecutor(pool);
        server.start();
        // These JVM properties send plain HTTP connections through the local server, which then
        // answers for the feed's host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 2 ms for up to five seconds and returns quietly on timeout, leaving the
        // caller's next assertion to report the failure.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            Thread.sleep(2);
    }

    /** The empty list that Podcast38868's expandPlaylist hands the manager before EXPAND. */
    private void podcastList() {
        // An empty manual list carrying the podcast screen's id; EXPAND fills this list from the
        // feed.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.playlistId = "Podcast38868/podcast_playlist_3";
        b.source = Playlist.PlaylistSource.MANUAL;
        Podcast38868_PlaylistManager.setCurrentPlaylist(b.build());
    }

    private static Intent podcastExpand() {
        return expand("Podcast38868", R.array.Podcast38868_track_files, R.array.Podcast38868_track_titles,
                R.array.Podcast38868_track_descriptions, R.array.Podcast38868_track_types);
    }

    /** A PLAY for the list's id, as a download's autoplay sends it, plays the expanded list with no load. */
    private void thePlayerTakesTheExpandedList(Playlist expanded) {
        AppHost.registerServices();
        // Gives every media source a 1000 ms duration and no preparation delay, so the player can
        // prepare any item.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = Robolectric.setupService(AudioService.class);
        // PLAY names the expanded list's id and track 1; assertSame shows the service takes the
        // manager's in-memory object rather than loading its own copy.
        service.onStartCommand(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", expanded.id), 0, 1);
        assertSame(expanded, service.getPlaylist());
    }

    @Test
    public void expandReplacesTheFeedByItsEpisodesAndSaves() throws Exception {
        serve(200, FEED, null);
        podcastList();
        build(Podcast38868_PlaylistManager.class).onHandleIntent(podcastExpand());
        ShadowLooper.idleMainLooper();

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen().toString());
        Playlist p = Podcast38868_PlaylistManager.getCurrentPlaylist();
        assertEquals("Podcast38868/podcast_playlist_3", p.id);
        // The feed has three items, but the one without an enclosure is dropped, leaving two
        // episodes in feed order.
        assertEquals(2, p.size());
        AudioItem e = p.getItem(0);
        // The duration is in seconds: 1:02:03 is 1×3600 + 2×60 + 3 = 3723, while a bare 95 stays
        // 95.
        assertEquals("REMOTE_FILE Episode 2 Second http://podcast.example.org/2.mp3 3723",
                e.type + " " + e.title + " " + e.description + " " + e.uri + " " + e.duration);
        // pubDate keeps the feed's text; DateParser must turn it into the expected instant.
        assertEquals(1055217600000L, DateParser.parse(e.pubDate).getTime());
        assertEquals(95, p.getItem(1).duration);
        // An item with no pubDate keeps null.
        assertNull(p.getItem(1).pubDate);

        JSONObject saved = readFile("Podcast38868_playlist.json");
        assertEquals("http://podcast.example.org/1.mp3", saved.getJSONArray("items").getJSONObject(1).getString("uri"));
        // The timestamp is the time of saving, so it lies within the last minute.
        assertTrue(System.currentTimeMillis() - saved.getLong("timestamp") < 60000);
        assertEquals(PlaylistStatus.SAVED, Podcast38868_PlaylistManager.readStatus(app));
        thePlayerTakesTheExpandedList(p);
    }

    @Test
    public void saveWritesTheScreensPlaylistAndLoadGivesItBack() throws Exception {
        // As Audio593593 builds its list in onCreate and hands it over in savePlaylist.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.playlistId = "Audio593593/playlist_0";
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        b.activityClassName = Audio593593.class.getName();
        Playlist playlist = b.addTracks(app, R.array.Audio593593_track_files, R.array.Audio593593_track_titles,
                R.array.Audio593593_track_descriptions, R.array.Audio593593_track_types).build();
        // Index 2 is chosen so the round trip proves the current index and the third item's
        // description survive.
        playlist.setCurrentIndex(2);
        Audio593593_PlaylistManager.setCurrentPlaylist(playlist);
        build(Audio593593_PlaylistManager.class).onHandleIntent(intent("Audio593593", "SAVE", "Audio593593_playlist.json"));

        // Clears the in-memory list so the loaded one can only come from the file.
        Audio593593_PlaylistManager.setCurrentPlaylist(null);
        build(Audio593593_PlaylistManager.class).onHandleIntent(
                Audio593593_PlaylistManager.createLoadIntent(app, "Audio593593_playlist.json"));
        ShadowLooper.idleMainLooper();

        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]", seen().toString());
        Playlist back = Audio593593_PlaylistManager.getCurrentPlaylist();
        assertTrue(back.isSame(playlist));
        assertEquals("SHUFFLE ONE_TRACK " + Audio593593.class.getName() + " A one second tone at 659 Hz",
                back.shuffleMode + " " + back.repeatMode + " " + back.ownerClassName + " " + back.getItem(2).description);
        assertTrue(back.getItem(3).isLiveStream());
    }

    @Test
    public void audio593718ExpandsItsArraysAndSavesWhenAsked() throws Exception {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.playlistId = "Audio593718/playlist_0";
        // This manager keeps its list through setLoadedPlaylist and getLoadedPlaylist rather than
        // the current-playlist methods.
        Audio593718_PlaylistManager.setLoadedPlaylist(b.build());
        build(Audio593718_PlaylistManager.class).onHandleIntent(expand("Audio593718", R.array.Audio593718_track_files,
                R.array.Audio593718_track_titles, R.array.Audio593718_track_descriptions, R.array.Audio593718_track_types));
        ShadowLooper.idleMainLooper();

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen().toString());
        Playlist p = Audio593718_PlaylistManager.getLoadedPlaylist();
        assertEquals("Higher Tone", p.getItem(1).title);
        // After expansion the audio folder equals the playlist id.
        assertEquals("Audio593718/playlist_0", p.audioFolder);
        assertEquals("tone_880.ogg", readFile("Audio593718_playlist.json").getJSONArray("items").getJSONObject(1).getString("uri"));
        thePlayerTakesTheExpandedList(p);
    }

    @Test
    public void audio593593ExpandsItsArraysForThePlayer() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.playlistId = "Audio593593/playlist_0";
        Audio593593_PlaylistManager.setCurrentPlaylist(b.build());
        build(Audio593593_PlaylistManager.class).onHandleIntent(expand("Audio593593", R.array.Audio593593_track_files,
                R.array.Audio593593_track_titles, R.array.Audio593593_track_descriptions, R.array.Audio593593_track_types));
        ShadowLooper.idleMainLooper();

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen().toString());
        Playlist p = Audio593593_PlaylistManager.getCurrentPlaylist();
        assertEquals("Second Tone", p.getItem(1).title);
        thePlayerTakesTheExpandedList(p);
    }

    @Test
    public void failuresAreBroadcastAsErrorsWithTheirStatus() throws Exception {
        // The feed is missing on the server: nothing is expanded or saved.
        serve(404, "gone", null);
        podcastList();
        build(Podcast38868_PlaylistManager.class).onHandleIntent(podcastExpand());
        // Nothing to expand into, nothing to save, a file that is no playlist.
        Audio593593_PlaylistManager.setCurrentPlaylist(null);
        // With no current list, EXPAND answers ERROR_EXPANDING and SAVE answers ERROR_SAVING, and
        // neither writes x.json.
        build(Audio593593_PlaylistManager.class).onHandleIntent(intent("Audio593593", "EXPAND", "x.json"));
        build(Audio593593_PlaylistManager.class).onHandleIntent(intent("Audio593593", "SAVE", "x.json"));
        // JSON with items but no timestamp or playlist: the load answers PLAYLIST_NOT_LOADED with
        // the LOADING status.
        write("bad.json", "{'items': []}");
        build(Audio593718_PlaylistManager.class).onHandleIntent(load("Audio593718", "bad.json", DAY));
        ShadowLooper.idleMainLooper();

        assertEquals("[ERROR:ERROR_EXPANDING, ERROR:ERROR_EXPANDING, ERROR:ERROR_SAVING, PLAYLIST_NOT_LOADED:LOADING]",
                seen().toString());
        // The failed feed left no saved podcast file behind.
        assertFalse(new File(app.getFilesDir(), "Podcast38868_playlist.json").exists());
        assertFalse(new File(app.getFilesDir(), "x.json").exists());
    }

    @Test
    public void cancelBreaksOffAFeedBeingRead() throws Exception {
        // Counts down once the server has sent its first 40 bytes and is holding the rest.
        CountDownLatch reading = new CountDownLatch(1);
        serve(200, FEED, reading);
        podcastList();
        Podcast38868_PlaylistManager manager = build(Podcast38868_PlaylistManager.class);
        // The expansion runs on its own thread so that CANCEL can be sent from the test thread
        // while the feed is being read.
        Thread worker = new Thread(() -> manager.onHandleIntent(podcastExpand()));
        worker.start();
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        // Android's connection breaks off at once. The JDK's throws no IOException when disconnected
        // before the body is reached, and its disconnect waits while the body is read: the cancel
        // comes once the feed is parsed, and the server ends the body once the build is cancelled.
        waitUntil(() -> Arrays.toString(worker.getStackTrace()).contains("parseFeed"));
        // Reads the manager's private playlistExpander so the pool task can wait for it to report
        // cancelled before releasing the held response.
        Playlist.PlaylistBuilder expander = ReflectionHelpers.getField(manager, "playlistExpander");
        pool.submit(() -> {
            waitUntil(expander::isCancelled);
            release.countDown();
            return null;
        });
        // CANCEL goes through onStartCommand while the worker is still inside onHandleIntent; the
        // test expects it to reach the running expansion.
        manager.onStartCommand(new Intent(P + "Podcast38868.PlaylistManager.action.CANCEL"), 0, 2);
        // Waits up to three seconds, then asserts that the worker has ended rather than hanging on
        // the feed.
        worker.join(3000);
        assertFalse(worker.isAlive());
        ShadowLooper.idleMainLooper();

        assertEquals("[ERROR:CANCELLED_EXPANDING]", seen().toString());
        // A cancelled expansion leaves the list as it was: still empty.
        assertEquals(0, Podcast38868_PlaylistManager.getCurrentPlaylist().size());
    }
}
