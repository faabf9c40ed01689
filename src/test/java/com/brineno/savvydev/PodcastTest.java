/*
 * Drives the podcast screens end to end under Robolectric, against an in-process HTTP server that
 * answers both the feed and the episode files. setUp starts the server and points the JVM's HTTP
 * proxy at it, so the feed request and the episode urls are all answered locally; tearDown undoes
 * this. Robolectric only records started services, so drain feeds their intents to the manager,
 * the downloader, and the screens' own bound AudioService and AudioCacheService. Helpers open the
 * list, reach rows and their context menus, and open an episode screen as a tap would. Each test
 * then checks what the screens show and what the player and cache hold.
 */
package com.brineno.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.List;

/** The podcast's jobs through its screens, with the feed and the episodes on a local server. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * These hosts are never resolved. With the proxy set in setUp, every plain HTTP request goes
     * to the local server, which picks its answer by path suffix. EP3 is the one that answers 404.
     */
    static final String EP1 = "http://podcast.example.org/ep1.mp3";
    static final String EP2 = "http://podcast.example.org/ep2.mp3";
    static final String EP3 = "http://podcast.example.org/ep3.mp3";
    /**
     * Three days and one hour before now, in the RFC 822 style feeds use, so the episode screen
     * shows it as 3 days ago. The US locale keeps day and month names in English whatever the
     * default locale is.
     */
    static final String DATE = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US)
            .format(new Date(System.currentTimeMillis() - 3 * 86400000L - 3600000L));
    /**
     * Three items cover the cases. The first has a pubDate that does not parse and a duration of
     * 1:05. The second has a real date and a duration of 30 seconds. The third has no description,
     * date or duration, and its file answers 404.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>P</title>"
            + "<item><title>Episode One</title><description>The first one</description>"
            + "<enclosure url=\"" + EP1 + "\" type=\"audio/mpeg\"/>"
            + "<pubDate>Someday soon</pubDate><itunes:duration>1:05</itunes:duration></item>"
            + "<item><title>Episode Two</title><description>The second one</description>"
            + "<enclosure url=\"" + EP2 + "\" type=\"audio/mpeg\"/><pubDate>" + DATE + "</pubDate>"
            + "<itunes:duration>30</itunes:duration></item>"
            + "<item><title>Episode Three</title><enclosure url=\"" + EP3 + "\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    HttpServer server;
    /**
     * Incremented on the server's thread and read on the test thread, hence volatile. Its count
     * shows whether a screen fetched the feed or used the saved copy.
     */
    volatile int feedRequests;
    Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A proxied request carries the full url, so paths are matched by suffix. Any path ending
        // in feed.xml gets the feed and is counted. Anything else gets the nine bytes AUDIODATA,
        // which is why a finished download reads 9 B of 9 B.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            byte[] body = path.endsWith("feed.xml") ? FEED.getBytes(StandardCharsets.UTF_8)
                    : "AUDIODATA".getBytes(StandardCharsets.UTF_8);
            if (path.endsWith("feed.xml")) {
                feedRequests++;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("feed.xml") ? "application/rss+xml" : "audio/mpeg");
            // ep3.mp3 gets status 404 but still a body, so the failure rests on the status alone.
            exchange.sendResponseHeaders(path.endsWith("ep3.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // From here on, every plain HTTP request the app makes goes through the local server, with
        // no change to the urls in the feed.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 65000 ms duration and no preparation delay, so playback
        // starts as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        AppHost.registerServices();
    }

    @After
    public void tearDown() {
        // Clearing the proxy properties and stopping the server at once keeps one test's server
        // from answering the next test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        AppHost.resetStatics();
    }

    /** Runs the started services' intents (the manager, the downloader, the two services) until none is left. */
    void drain(AudioService audio, AudioCacheService cache) {
        // Bounded at 100 rounds so services that keep starting each other cannot hang the test.
        // Each round idles the main looper first, since posted work may start further services.
        // The manager and the downloader are built fresh per intent and handled on the test
        // thread. Intents for the audio and cache services go to the screen's bound instances, so
        // the test checks their state; when none was bound, the intent is dropped.
        for (int n = 0; n < 100; n++) {
            ShadowLooper.idleMainLooper();
            Intent i = shadowOf(app).getNextStartedService();
            if (i == null) {
                return;
            }
            String type = i.getComponent().getClassName();
            if (type.equals(Podcast38868_PlaylistManager.class.getName())) {
                Robolectric.buildService(Podcast38868_PlaylistManager.class, i).create().get().onHandleIntent(i);
            } else if (type.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
            } else if (type.equals(AudioService.class.getName()) && audio != null) {
                audio.onStartCommand(i, 0, 1);
            } else if (type.equals(AudioCacheService.class.getName()) && cache != null) {
                cache.onStartCommand(i, 0, 1);
            }
        }
    }

    ActivityController<Podcast38868> openList() {
        // setup runs create, start and resume. drain then lets the playlist manager load or expand
        // the feed.
        ActivityController<Podcast38868> c = Robolectric.buildActivity(Podcast38868.class).setup();
        drain(audio(c.get()), cache(c.get()));
        // Waits (bounded) for the list's cache sync, which may reset the rows' states.
        for (int n = 0; n < 100; n++) {
            // The sync runs off the main thread, so its status is polled for at most 100 × 20 ms =
            // 2 s. The final idle then delivers what it posted back.
            AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(c.get(), "cacheSyncTask");
            if (sync == null || sync.getStatus() == AsyncTask.Status.FINISHED) {
                break;
            }
            SystemClock.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return c;
    }

    static AudioService audio(Object screen) {
        return ReflectionHelpers.getField(screen, "audioService");
    }

    static AudioCacheService cache(Object screen) {
        // The list and the episode screen name their cache service fields differently.
        return ReflectionHelpers.getField(screen, screen instanceof Podcast38868 ? "cacheService" : "audioCacheService");
    }

    static View row(Podcast38868 list, int index) {
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recycler);
        // Robolectric runs no layout pass on its own. Without this measure and layout the
        // RecyclerView would have no child views and findViewByPosition would return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.getLayoutManager().findViewByPosition(index);
    }

    /** The long-press menu of a row: "group:title" per entry. */
    static ContextMenu menuOf(Podcast38868 list, int index) throws Exception {
        // The menu class is not public API, so it is built by reflection. The row then fills it as
        // a long press would.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(list);
        row(list, index).createContextMenu(menu);
        return menu;
    }

    static List<String> titles(Menu menu) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            out.add(menu.getItem(i).getTitle().toString());
        }
        return out;
    }

    /**
     * Finds the entry by its shown title and hands it to the screen as a context menu pick. A
     * missing title fails and lists the titles that were there.
     */
    static void choose(Activity screen, Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles(menu));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listExpandsTheFeedSavesItAndLoadsTheSavedCopyNextTime() {
        // On the first open the feed is fetched once, expanded into three rows, and saved.
        ActivityController<Podcast38868> c = openList();
        Podcast38868 list = c.get();
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recycler);
        assertTrue(rv.getAdapter() instanceof EpisodeListAdapter);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Episode Two", ((TextView) row(list, 1).findViewById(R.id.title_text)).getText().toString());
        assertEquals(1, feedRequests);
        assertEquals(PlaylistStatus.SAVED, Podcast38868_PlaylistManager.readStatus(list));
        // Each row shows its cache state.
        cache(list).setState(EP2, CacheItem.CacheState.DOWNLOADED);
        ShadowLooper.idleMainLooper();
        TextView status = (TextView) row(list, 1).findViewById(R.id.status_text);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(list), status.getText().toString());
        // Refresh expands the feed again.
        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        drain(audio(list), cache(list));
        assertEquals(2, feedRequests);
        c.pause().stop().destroy();
        // A second start loads the saved copy (fresh for 24 h) without fetching the feed.
        Podcast38868_PlaylistManager.setCurrentPlaylist(null);
        Podcast38868 again = openList().get();
        assertEquals(2, feedRequests);
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    /** Opens the episode screen for a row as a tap does, and returns it with its services bound. */
    Podcast38868_Episode openEpisode(Podcast38868 list, int index) {
        // The click only records the started activity, so the screen is built from that intent;
        // TRACK_INDEX carries the row's position.
        row(list, index).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast38868_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(index, intent.getIntExtra("TRACK_INDEX", -1));
        Podcast38868_Episode episode = Robolectric.buildActivity(Podcast38868_Episode.class, intent).setup().get();
        drain(audio(episode), cache(episode));
        return episode;
    }

    @Test
    public void streamFromTheListResumesTheKeptPositionThenPausesRewindsAndStops() throws Exception {
        Podcast38868 list = openList().get();
        AudioService audio = audio(list);
        // A kept position of 12000 ms. Stream starts there, and the check below allows up to one
        // second of play before the position is read.
        cache(list).setProgress(EP2, 12000);
        choose(list, menuOf(list, 1), "Stream");
        drain(audio, cache(list));
        assertTrue(audio.isPlaying());
        assertEquals(EP2, audio.getCurrentItem().uri);
        assertTrue(audio.getCurrentPosition() >= 12000 && audio.getCurrentPosition() < 13000);
        // The expanded list names no class: the notification still reopens the podcast list.
        assertEquals(Podcast38868.class.getName(), shadowOf(shadowOf(audio).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getComponent().getClassName());
        choose(list, menuOf(list, 1), "Pause");
        drain(audio, cache(list));
        assertTrue(audio.isPaused());
        // Rewind moves the player to 0 and also clears the kept progress in the cache.
        choose(list, menuOf(list, 1), "Rewind");
        ShadowLooper.idleMainLooper();
        assertEquals(0, audio.getCurrentPosition());
        assertEquals(0, cache(list).getProgress(EP2));
        assertTrue(shadowOf(list).clickMenuItem(R.id.stop));
        drain(audio, cache(list));
        assertTrue(audio.isStopped());
    }

    /**
     * Advances the main looper's clock by ms, which moves the shadow player's position forward by
     * that much while it plays.
     */
    static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void streamAgainAfterAPauseFromTheListGoesOnWhereItPaused() throws Exception {
        Podcast38868 list = openList().get();
        AudioService audio = audio(list);
        choose(list, menuOf(list, 1), "Stream");
        drain(audio, cache(list));
        play(20000);
        choose(list, menuOf(list, 1), "Pause");
        drain(audio, cache(list));
        choose(list, menuOf(list, 1), "Stream");
        drain(audio, cache(list));
        assertTrue(audio.isPlaying());
        // Stream after a pause resumes where it paused, not from 0.
        assertTrue(audio.getCurrentPosition() >= 20000);
    }

    @Test
    public void anEpisodePausedThenStoppedFromTheListOpensAndPlaysAtItsPausedPosition() throws Exception {
        Podcast38868 list = openList().get();
        Podcast38868_Episode episode = openEpisode(list, 1);
        AudioService audio = audio(episode);
        episode.findViewById(R.id.play).performClick();
        drain(audio, cache(episode));
        play(25000);
        episode.findViewById(R.id.pause).performClick();
        drain(audio, cache(episode));
        // Stopping from the list keeps the paused position. The reopened screen shows 0:25, and
        // Play resumes there.
        choose(list, menuOf(list, 1), "Stop");
        drain(audio, cache(list));
        assertTrue(audio.isStopped());
        Podcast38868_Episode again = openEpisode(list, 1);
        assertEquals("0:25", text(again, R.id.time_current));
        again.findViewById(R.id.play).performClick();
        drain(audio, cache(again));
        assertTrue(audio.isPlaying());
        assertTrue(audio.getCurrentPosition() >= 25000);
    }

    /** ep3.mp3 answers 404. */
    @Test
    public void aFailedDownloadShowsItsErrorOnTheListAndTheEpisode() {
        // Download mode needs mounted external storage. The mode is stored before the list opens,
        // so both screens read it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast38868 list = openList().get();
        Podcast38868_Episode episode = openEpisode(list, 2);
        episode.findViewById(R.id.play).performClick();
        drain(audio(episode), cache(episode));
        // The 404 is reported twice: as a toast with the status line, and in the episode's status
        // text with an Error: prefix.
        assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertEquals("Error: HTTP 404 Not Found", text(episode, R.id.status_text));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreenWithItsDetailsAndControls() {
        Podcast38868 list = openList().get();
        Podcast38868_Episode episode = openEpisode(list, 1);
        AudioService audio = audio(episode);
        assertEquals("Episode Two", text(episode, R.id.title_text));
        // The track text is the index plus one, over the count. The date is DATE shown relative to
        // now, and the total comes from the feed's duration of 30 seconds.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("3 days ago", text(episode, R.id.date_text));
        assertEquals("The second one", text(episode, R.id.description_text));
        assertEquals("0:30", text(episode, R.id.time_total));
        episode.findViewById(R.id.play).performClick();
        drain(audio, cache(episode));
        assertTrue(audio.isPlaying());
        assertEquals(EP2, audio.getCurrentItem().uri);
        // Pause is visible while playing, and Play is visible after pausing.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        episode.findViewById(R.id.pause).performClick();
        drain(audio, cache(episode));
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.rewind));
        ShadowLooper.idleMainLooper();
        assertEquals(0, audio.getCurrentPosition());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        drain(audio, cache(episode));
        assertTrue(audio.isStopped());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goToCurrentTrackShowsTheEpisodeThatPlays() throws Exception {
        Podcast38868 list = openList().get();
        // Episode One plays while the opened screen shows Episode Three. goto_current_track
        // switches the screen to the playing episode, with its number.
        choose(list, menuOf(list, 0), "Stream");
        drain(audio(list), cache(list));
        Podcast38868_Episode episode = openEpisode(list, 2);
        assertEquals("Episode Three", text(episode, R.id.title_text));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        assertEquals("Episode One", text(episode, R.id.title_text));
        assertEquals("1 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void preferencesShowThePlayModeWithItsSummaryAndBothScreensReadIt() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With no stored value the mode is Stream. Setting DOWNLOAD updates both the shown summary
        // and what getDefaultPlayMode returns.
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        mode.setValue("DOWNLOAD");
        assertEquals("Download", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
    }

    @Test
    public void inDownloadModePlayDownloadsTheEpisodeAndPlaysTheCachedFile() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast38868 list = openList().get();
        Podcast38868_Episode episode = openEpisode(list, 1);
        AudioService audio = audio(episode);
        AudioCacheService cache = cache(episode);
        List<String> seen = new ArrayList<>();
        // The receiver records each progress broadcast as its action's last segment, PROGRESS,
        // together with the episode's status text when it arrived.
        IntentFilter filter = new IntentFilter("com.brineno.savvydev.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction().replaceAll(".*\\.", "") + ":" + text(episode, R.id.status_text));
            }
        }, filter);
        episode.findViewById(R.id.play).performClick();
        drain(audio, cache);
        // After the download the file is in the cache and the status showed all nine bytes. The
        // progress bar is hidden, and the player plays the cached copy rather than the url.
        assertTrue(cache.isDownloaded(EP2));
        assertTrue(new File(cache.getCachePath(EP2)).exists());
        assertTrue(seen.toString(), seen.contains("PROGRESS:Downloading… 9 B of 9 B"));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingCached());
        assertEquals(EP2, audio.getCurrentItem().uri);
    }

    @Test
    public void trackInfoAndShareOfAnEpisodeFromTheList() throws Exception {
        // The shadow retriever answers only for the EP2 source with no headers, giving the artist
        // Ann.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EP2, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        Podcast38868 list = openList().get();
        choose(list, menuOf(list, 1), "Track info");
        Dialog info = null;
        // The info dialog appears after work off the main thread, so this polls for up to 250 × 20
        // ms = 5 s for a dialog that has an artist field.
        for (int n = 0; n < 250 && info == null; n++) {
            SystemClock.sleep(20);
            ShadowLooper.idleMainLooper();
            info = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null
                    ? ShadowDialog.getLatestDialog() : null;
        }
        assertNotNull(info);
        assertEquals("Episode Two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ann", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("The second one", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // Share from the list sends the title and the url, with no date.
        choose(list, menuOf(list, 1), "Share");
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode Two " + EP2, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowMenusFollowTheCacheAndPlayerState() throws Exception {
        Podcast38868 list = openList().get();
        AudioCacheService cache = cache(list);
        // With no progress the row offers Stream. A kept position adds Rewind. A download in
        // progress swaps Stream for Cancel download. A pinned item gets Play and Delete download.
        // Once streaming, the row offers Pause, Stop and Rewind.
        assertEquals(Arrays.asList("Track info", "Stream", "Share"), titles(menuOf(list, 1)));
        cache.setProgress(EP2, 5000);
        assertEquals(Arrays.asList("Track info", "Stream", "Rewind", "Share"), titles(menuOf(list, 1)));
        cache.setState(EP3, CacheItem.CacheState.DOWNLOADING);
        assertEquals(Arrays.asList("Track info", "Cancel download", "Share"), titles(menuOf(list, 2)));
        cache.setPinned(EP3, true);
        assertEquals(Arrays.asList("Track info", "Play", "Delete download", "Share"), titles(menuOf(list, 2)));
        choose(list, menuOf(list, 1), "Stream");
        drain(audio(list), cache);
        assertTrue(titles(menuOf(list, 1)).containsAll(Arrays.asList("Pause", "Stop", "Rewind")));
    }

    @Test
    public void episodeDatesAndShareText() throws Exception {
        Podcast38868 list = openList().get();
        Podcast38868_Episode episode = openEpisode(list, 0);
        // A date that does not parse is shown as written.
        assertEquals("Someday soon", text(episode, R.id.date_text));
        // onNewIntent switches the shown episode in place. The third episode has no date, so the
        // date view is hidden.
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 2));
        assertEquals("3 of 3", text(episode, R.id.track_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.share));
        String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Share from the episode screen adds the date in parentheses, as a month name and a day
        // with the year only sometimes, hence the optional group.
        assertTrue(text, text.matches("Listening to Episode Two \\(\\w+ \\d+(, \\d{4})?\\) " + EP2));
        // The list shares what the player has loaded.
        choose(list, menuOf(list, 0), "Stream");
        drain(audio(list), cache(list));
        assertTrue(shadowOf(list).clickMenuItem(R.id.share));
        assertEquals("Listening to Episode One " + EP1,
                shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
