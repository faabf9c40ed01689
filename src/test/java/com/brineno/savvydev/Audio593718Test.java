/*
 * Robolectric tests that reach the Audio593718 screen as a user does, by tapping the second entry
 * of MainActivity's screen list, then check its two rows, playback through its bound audio
 * service, the shuffle and repeat toggles, and the track-info dialog. openScreen installs a
 * descriptor transform that keys every opened asset as "asset@" plus its offset, and asset()
 * rebuilds the same key, so media info, metadata or exceptions registered in a test reach the very
 * source the screen opens. The track-info helpers run in order: askTrackInfo, then finishLoad,
 * then infoDialog. Static state of the app is reset after each test.
 */
package com.brineno.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio593718 screen opened from the start screen: its rows, playback and track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio593718Test {
    private static final String FOLDER = "Audio593718/playlist_0/";
    private Audio593718 screen;

    /** Every open asset reads from the one resource package, so its offset names the asset. */
    @Before
    public void openScreen() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Services are registered before MainActivity is set up, so the screen can bind the audio
        // service it uses.
        AppHost.registerServices();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) main.findViewById(R.id.screen_list);
        shadowOf(list).populateItems();
        // Position 1 is the entry that starts Audio593718; the activity is then built from the
        // very intent MainActivity fired, so it gets the same extras.
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio593718.class, intent).setup().get();
        // Idling runs work the screen posted while starting, such as filling its rows, before any
        // test looks at them.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        AppHost.resetStatics();
    }

    /**
     * Builds the key the transform gives this asset, so a registration here matches what the
     * screen opens; a missing asset fails the test at once, and the descriptor is closed because
     * only its offset is needed.
     */
    private static DataSource asset(String name) {
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + name)) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private View row(int i) {
        return screen.recyclerView.getChildAt(i);
    }

    /**
     * Depth-first, joins the non-empty text of every TextView under view, each followed by "|";
     * empty ones add nothing. A row showing only "High Tone" gives "High Tone|", and a dialog with
     * no artist line leaves no empty field behind.
     */
    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + "|" : "";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** Long-presses row i and picks "Track info" from its context menu. */
    private void askTrackInfo(int i) {
        // performLongClick returns true only when a listener handled it, so the assertion proves
        // the row has its context menu.
        assertTrue(row(i).performLongClick());
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The menu's ListView has no item views until populated, and performItemClick needs them.
        shadowOf(menu.getListView()).populateItems();
        shadowOf(menu.getListView()).performItemClick(0);
    }

    /**
     * Dialog 3 shows while TrackInfo loads and is removed once its result is delivered
     * (Robolectric's removeDialog forgets the dialog without dismissing it).
     */
    private void finishLoad() throws Exception {
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Waits on the worker thread's task for at most 10 s; a hang ends in a TimeoutException
        // rather than a stuck test.
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        // The result is delivered through the main looper, so it must be idled before dialog 3 can
        // be gone.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private String infoDialog() {
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        // The text includes the dialog title and its OK button as well as the body.
        return texts(info.getWindow().getDecorView());
    }

    /**
     * The three tags are registered on the same key the screen's retriever will open, so its track
     * info reads them.
     */
    private static void tag(String name, String artist, String album, String genre) {
        DataSource source = asset(name);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
    }

    /** Taps row i and hands the PLAY it started to the service. */
    private void playRow(int i) {
        row(i).performClick();
        Intent play = shadowOf(screen).getNextStartedService();
        // A tap may start other services before PLAY; those are skipped until the PLAY intent is
        // found.
        while (!"com.brineno.savvydev.audio.action.PLAY".equals(play.getAction()))
            play = shadowOf(screen).getNextStartedService();
        // Robolectric only records started services, so the intent is handed to the screen's bound
        // service by hand.
        screen.audioService.onStartCommand(play, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksAndPlaysTheTappedOne() {
        // Duration 1000 ms with no preparation delay, for tone_880.ogg, the second row, so the
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(asset("tone_880.ogg"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals(2, screen.recyclerView.getChildCount());
        assertEquals("High Tone|", texts(row(0)));
        assertEquals("Higher Tone|", texts(row(1)));
        playRow(1);
        assertTrue(screen.audioService.isPlaying());
        assertEquals("tone_880.ogg", screen.audioService.getCurrentItem().fileName);
        assertEquals("Higher Tone", screen.titleView.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** Shuffle and repeat switch the modes the service plays by; the times follow the track. */
    @Test
    public void shuffleRepeatAndTheTimesOfThePlayingTrack() {
        // A duration of 65000 ms shows as "1:05"; 5500 ms of play shows as "0:05", the half second
        // dropped.
        ShadowMediaPlayer.addMediaInfo(asset("tone_784.ogg"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        playRow(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("0:05", text(R.id.time_current));
        assertEquals("1:05", text(R.id.time_total));
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audioService.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            // Starting from values()[0], the three taps step through [1], [2] and back to [0], and
            // the toast at [0] is "Repeat is off".
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], screen.audioService.getRepeatMode());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.audioService.getShuffleMode());
    }

    @Test
    public void trackInfoOfAnAssetFillsTheDialogFromItsTags() throws Exception {
        tag("tone_784.ogg", "Savvy Dev", "Tones", "Test");
        askTrackInfo(0);
        finishLoad();
        // Title, the four body lines, then the OK button, each closed by "|".
        assertEquals("High Tone|Artist: Savvy Dev\nAlbum: Tones\nGenre: Test\nFile: tone_784.ogg|OK|", infoDialog());
    }

    /** An untagged track after a tagged one: dialog 2 is built anew with no values of the first. */
    @Test
    public void untaggedTrackFallsBackToTitleAndFileName() throws Exception {
        tag("tone_784.ogg", "Savvy Dev", "Tones", "Test");
        askTrackInfo(0);
        finishLoad();
        askTrackInfo(1);
        finishLoad();
        // Only the file line remains: artist, album and genre of the tagged first track must not
        // carry over.
        assertEquals("Higher Tone|File: tone_880.ogg|OK|", infoDialog());
    }

    @Test
    public void unreadableOrMissingTrackShowsAnErrorAndNoDialog() throws Exception {
        // The retriever throws for this source, yet finishLoad still sees the progress dialog
        // shown and then removed.
        ShadowMediaMetadataRetriever.addException(asset("tone_784.ogg"), new IllegalArgumentException("bad"));
        askTrackInfo(0);
        finishLoad();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(2));

        // A one-track playlist naming an asset that does not exist replaces the rows shown.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
        builder.playlistId = "Audio593718/playlist_0";
        screen.showPlaylist(builder.addTracks(new String[] {"gone.ogg"}, new String[] {"Gone"},
                new String[] {""}, new String[] {"ASSET"}).build());
        ShadowLooper.idleMainLooper();
        askTrackInfo(0);
        // The error is shown before any load starts, so no progress dialog 3 ever appears.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
