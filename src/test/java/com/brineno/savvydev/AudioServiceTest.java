/*
 * Robolectric tests of AudioService as the Audio593593 screen drives it, with ShadowMediaPlayer as
 * the player. setUp registers each tone asset and the stream with a one-second duration, logs
 * every state, track, text and error broadcast into events, starts the screen and binds the
 * service. A tap or a menu click on the screen only records the intents it started; deliver passes
 * those meant for AudioService to the bound instance and idles the looper, and play advances the
 * main looper's clock so the player moves and completes. Tests then compare the event log and the
 * service's state, and static state of the app is reset after each test.
 */
package com.brineno.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** AudioService as the Audio593593 screen drives it, with ShadowMediaPlayer as the player. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The fourth track streams from this URL; it is registered like the assets so the player can
     * prepare it.
     */
    private static final String STREAM = "http://radio.example.org:8000/stream";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A short log of broadcasts: the state name, "track N", "error message" or "text title".
     */
    private final List<String> events = new ArrayList<>();
    private Audio593593 screen;
    private AudioService service;
    /**
     * The latest STATE_CHANGED intent, kept so tests can read its other extras.
     */
    private Intent lastState;

    @Before
    public void setUp() throws IOException {
        // Each openFd gives a new FileDescriptor: an asset is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each tone is 1000 ms with no preparation delay; a test may register a source again with
        // other values.
        for (String tone : new String[] {"tone_440.ogg", "tone_523.ogg", "tone_659.ogg"})
            ShadowMediaPlayer.addMediaInfo(asset(tone), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter("com.brineno.savvydev.broadcast.STATE_CHANGED");
        filter.addAction("com.brineno.savvydev.broadcast.TRACK_CHANGED");
        filter.addAction("com.brineno.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.brineno.savvydev.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.endsWith("STATE_CHANGED"))
                    lastState = intent;
                // A missing track index shows as -9, so an absent extra cannot be mistaken for
                // track 0.
                events.add(action.endsWith("STATE_CHANGED") ? intent.getStringExtra("com.brineno.savvydev.extra.STATE")
                        : action.endsWith("TRACK_CHANGED") ? "track " + intent.getIntExtra("com.brineno.savvydev.extra.TRACK_INDEX", -9)
                        : action.endsWith("ERROR") ? "error " + intent.getStringExtra("com.brineno.savvydev.extra.ERROR_MESSAGE")
                        : "text " + intent.getStringExtra("com.brineno.savvydev.extra.NOW_PLAYING_TEXT"));
            }
        }, filter);
        AppHost.registerServices();
        screen = Robolectric.buildActivity(Audio593593.class).setup().get();
        // The service comes from a bind; the connection is delivered through the main looper,
        // hence the idle below.
        app.bindService(new Intent("com.brineno.savvydev.audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds a reference to the service itself, so tests call its methods
                // directly.
                service = (AudioService) ((LocalBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        AppHost.resetStatics();
    }

    private DataSource asset(String name) throws IOException {
        AssetFileDescriptor fd = app.getAssets().openFd("Audio593593/playlist_0/" + name);
        // With the transform set, this source is keyed by "asset@" plus the offset, so closing the
        // descriptor afterwards leaves the key usable.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        return source;
    }

    /** Taps a control of the screen and hands the intents it started to the service. */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void deliver() {
        // Intents for other services are drained and dropped, so none is left for a later call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** Lets the player run for ms. */
    private static void play(long ms) {
        // Advancing the clock makes ShadowMediaPlayer advance its position and fire completion or
        // scheduled errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void playsPausesAndStopsTheScreensTrack() {
        tap(R.id.play);
        // A first PLAY announces the track and its title before the player prepares and starts.
        assertEquals("[track 0, text First Tone, Preparing, Playing]", events.toString());
        assertTrue(service.isPlaying() && service.isTrackLoaded());
        assertEquals("First Tone", service.getCurrentItem().title);
        assertEquals(1000, service.getDuration());
        assertEquals("First Tone", title());
        assertEquals("0:01", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        // While playing the service is in the foreground; a tap on its notification reopens the screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(Audio593593.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        events.clear();
        play(400);
        tap(R.id.pause);
        assertEquals("[Paused]", events.toString());
        int position = service.getCurrentPosition();
        // After 400 ms of play the position lies between 400 and 499.
        assertTrue(position >= 400 && position < 500);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Paused, the service leaves the foreground but notification 1 stays.
        assertNotNull(shadowOf(notificationManager()).getNotification(1));
        // Paused, the position holds and the screen's clock blinks.
        View clock = screen.findViewById(R.id.time_current);
        int visibility = clock.getVisibility();
        play(500);
        assertEquals(position, service.getCurrentPosition());
        // With the position held for 500 ms, the clock's visibility must have flipped.
        assertNotEquals(visibility, clock.getVisibility());
        // Play on the paused track resumes it where it was.
        tap(R.id.play);
        assertEquals("[Paused, Playing]", events.toString());
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertTrue(service.getCurrentPosition() < position + 100);
        events.clear();
        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertEquals("[Stopped]", events.toString());
        assertFalse(service.isTrackLoaded());
        // With no track loaded the position is -1, every notification is gone and the title is
        // empty.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(0, shadowOf(notificationManager()).size());
        assertEquals("", title());
    }

    @Test
    public void nextAndPreviousFollowThePlaylist() throws IOException {
        // Five seconds, so 3500 ms of play on track 1 does not complete it.
        ShadowMediaPlayer.addMediaInfo(asset("tone_523.ogg"), new MediaInfo(5000, 0));
        tap(R.id.play);
        events.clear();
        tap(R.id.next);
        assertEquals("[track 1, text Second Tone, Preparing, Playing]", events.toString());
        assertEquals(1, service.currentTrack);
        // PREVIOUS past 3 s into a track, or on the first track, starts the track again.
        play(3500);
        events.clear();
        tap(R.id.prev);
        assertEquals("[]", events.toString());
        assertTrue(service.currentTrack == 1 && service.getCurrentPosition() < 100);
        // Now less than 3 s in, PREVIOUS goes back to track 0.
        tap(R.id.prev);
        assertEquals("[track 0, text First Tone, Preparing, Playing]", events.toString());
        events.clear();
        play(500);
        tap(R.id.prev);
        assertEquals("[]", events.toString());
        assertTrue(service.getCurrentPosition() < 100);
        // Three NEXTs from track 0 reach track 3, the stream.
        tap(R.id.next);
        tap(R.id.next);
        tap(R.id.next);
        assertEquals(3, service.currentTrack);
        assertTrue(service.isStreaming());
        // NEXT on the last track does nothing unless the whole list repeats.
        events.clear();
        tap(R.id.next);
        assertEquals("[]", events.toString());
        assertEquals(3, service.currentTrack);
    }

    @Test
    public void aShortLossOfAudioFocusPausesUntilItReturns() {
        tap(R.id.play);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss pauses, and the next gain resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // After a lasting loss, a later gain leaves the track paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    /** PLAY and PAUSE as Podcast38868_Episode sends them, with its player type and seek position. */
    @Test
    public void anEpisodeStartsAtItsSeekPosition() throws IOException {
        // A 200 ms preparation delay, so the PAUSE below arrives while the track is still
        // preparing.
        ShadowMediaPlayer.addMediaInfo(asset("tone_659.ogg"), new MediaInfo(1000, 200));
        Intent play = new Intent("com.brineno.savvydev.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.brineno.savvydev.extra.TRACK_INDEX", 2);
        play.putExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 2);
        play.putExtra("com.brineno.savvydev.extra.SEEK_TO", 600);
        service.onStartCommand(play, 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Preparing", lastState.getStringExtra("com.brineno.savvydev.extra.STATE"));
        assertEquals(2, lastState.getIntExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 0));
        assertEquals("Third Tone", ((AudioItem) lastState.getParcelableExtra("com.brineno.savvydev.extra.CURRENT_ITEM")).title);
        // A PAUSE while the track prepares leaves it loaded but paused, at the seek position.
        service.onStartCommand(new Intent("com.brineno.savvydev.audio.action.PAUSE", null, app, AudioService.class), 0, 2);
        // 300 ms covers the 200 ms of preparation; the track ends up loaded, paused and at the
        // requested seek of 600.
        play(300);
        assertTrue(service.isPaused() && service.isTrackLoaded());
        assertEquals(600, service.getCurrentPosition());
        // The same PLAY intent, now as the third command, resumes the loaded track.
        service.onStartCommand(play, 0, 3);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());
        assertEquals(2, lastState.getIntExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 0));
    }

    /** The row picked last in the order that shuffle made is first in a new one: every row plays once. */
    @Test
    public void aRowPickedUnderShuffleIsFollowedByEveryOtherRowOnce() {
        tap(R.id.indicator_shuffle);
        // shuffleOrder is private, so it is read by reflection; its last entry becomes the row
        // tapped.
        List<Integer> order = ReflectionHelpers.getField(service.getPlaylist(), "shuffleOrder");
        int picked = order.get(order.size() - 1);
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        events.clear();
        rows.getLayoutManager().findViewByPosition(picked).performClick();
        deliver();
        // Four tracks: the tapped one plus three NEXTs play them all, and the fourth NEXT finds no
        // more under OFF repeat, so four distinct track events are expected.
        for (int i = 0; i < 4; i++)
            tap(R.id.next);
        List<Integer> played = new ArrayList<>();
        for (String event : events)
            if (event.startsWith("track "))
                played.add(Integer.valueOf(event.substring(6)));
        assertEquals(events.toString(), picked, (int) played.get(0));
        assertEquals(4, played.size());
        assertEquals(4, new TreeSet<>(played).size());
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        deliver();
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        menu(R.id.repeat_mode_single);
        tap(R.id.play);
        events.clear();
        // Under single repeat, 1050 ms completes the track and restarts it with no broadcast,
        // leaving the position under 200.
        play(1050);
        assertEquals("[]", events.toString());
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 200);
        menu(R.id.repeat_mode_off);
        play(1000);
        // With repeat off, completing track 0 moves on to track 1.
        assertEquals("[track 1, text Second Tone, Preparing, Playing]", events.toString());
        tap(R.id.next);
        tap(R.id.next);
        menu(R.id.repeat_mode_all);
        events.clear();
        play(1000);
        // At track 3 with ALL_TRACKS, completion wraps to track 0.
        assertEquals("[track 0, text First Tone, Preparing, Playing]", events.toString());
        // Before the first track ALL_TRACKS goes round to the last; after it, OFF stops.
        tap(R.id.prev);
        assertEquals(3, service.currentTrack);
        menu(R.id.repeat_mode_off);
        events.clear();
        play(1000);
        // With repeat off, completing the last track stops and keeps the index at 3.
        assertEquals("[Stopped]", events.toString());
        assertEquals(3, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aFailingSourceStopsWithAnError() throws IOException {
        MediaInfo failing = new MediaInfo(1000, 0);
        // An error with what 1 and extra 0 at 500 ms, so 600 ms of play reaches it.
        failing.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(asset("tone_440.ogg"), failing);
        tap(R.id.play);
        events.clear();
        play(600);
        // The service stops, then reports an error naming the track, which the screen shows as its
        // title.
        assertEquals("[Stopped, error Error: First Tone]", events.toString());
        assertEquals("Error: First Tone", title());
        assertFalse(service.isTrackLoaded());
        // A source the player cannot open fails at once, with the player's message.
        ShadowMediaPlayer.addException(asset("tone_523.ogg"), new IOException("unreadable"));
        events.clear();
        tap(R.id.next);
        assertEquals("[track 1, text Second Tone, Stopped, error Error: unreadable]", events.toString());
        assertTrue(service.isStopped());
    }

    /** A PLAY from a PendingIntent, as the screens build it, reaching a service that holds no playlist. */
    @Test
    public void loadsThePlaylistBeforePlaying() {
        Playlist playlist = service.getPlaylist();
        // Clears the static copy, so the new service below has no playlist in memory.
        AudioService.onPlaylistLoaded(null); // a new process: no copy of the screen's list in memory
        AudioService fresh = Robolectric.setupService(AudioService.class);
        Intent play = new Intent("com.brineno.savvydev.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.brineno.savvydev.extra.TRACK_INDEX", 1);
        play.putExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 0);
        play.putExtra("com.brineno.savvydev.extra.PLAYLIST_ID", playlist.id);
        play.putExtra("com.brineno.savvydev.extra.PLAYLIST_MANAGER_PREFIX", Audio593593_PlaylistManager.getPreferencesPrefix());
        play.putExtra("com.brineno.savvydev.extra.TITLE", "Second Tone");
        Intent load = Audio593593_PlaylistManager.createLoadIntent(app, "Audio593593_playlist.json");
        // The PLAY carries a PendingIntent that makes the playlist manager load the saved file.
        play.putExtra("com.brineno.savvydev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.nextId(), load, 0));
        // No saved playlist yet: the manager cannot load it.
        fresh.onStartCommand(play, 0, 1);
        runManager();
        // The TITLE extra is shown at once; the load then fails, as no file is saved yet.
        assertEquals("[text Second Tone, error There is no playlist]", events.toString());
        assertTrue(fresh.isStopped());
        Audio593593_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent("com.brineno.savvydev.Audio593593.PlaylistManager.action.SAVE", null, app, Audio593593_PlaylistManager.class);
        save.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME", "Audio593593_playlist.json");
        // The SAVE is run on the test thread, so the file exists before the PLAY is sent again.
        Robolectric.buildService(Audio593593_PlaylistManager.class, save).create().get().onHandleIntent(save);
        events.clear();
        fresh.onStartCommand(play, 0, 2);
        runManager();
        // The title shows first, then the loaded playlist plays track 1 as a normal PLAY would.
        assertEquals("[text Second Tone, track 1, text Second Tone, Preparing, Playing]", events.toString());
        assertEquals(playlist.id, fresh.getPlaylist().id);
    }

    /** Runs the playlist manager's LOAD that the service's PendingIntent started. */
    private void runManager() {
        Intent intent;
        // Other intents started meanwhile are skipped until the manager's LOAD appears.
        do intent = shadowOf(app).getNextStartedService();
        while (!intent.getAction().equals("com.brineno.savvydev.Audio593593.PlaylistManager.action.LOAD"));
        // The LOAD is run on the test thread, and the idle then delivers its result to the
        // service.
        Robolectric.buildService(Audio593593_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }
}
