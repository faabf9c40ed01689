/*
 * Drives the Audio593593 screen end to end under Robolectric. Each test starts the real activity
 * and AudioService, acts through views, menus and context menus, and checks views, toasts,
 * dialogs, started intents and service state. Setup binds to the same service the screen uses.
 * deliver must follow every action that starts AudioService, because Robolectric only records
 * startService intents. Track info and stats run on real worker threads, so those tests poll with
 * waitFor while idling the main looper, and stats requests reach a local HTTP server through the
 * proxy properties. Every test ends by stopping that server, clearing the proxy and resetting
 * static app state.
 */
package com.brineno.savvydev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio593593 screen's jobs, each through the activity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio593593Test {
    /**
     * Address of row 3, the live stream in the default playlist; sharing that row ends the text
     * with it.
     */
    static final String STREAM = "http://radio.example.org:8000/stream";
    Application app;
    ActivityController<Audio593593> controller;
    Audio593593 activity;
    AudioService service;
    HttpServer server;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Every prepared player reports a 60000 ms duration with no preparation delay, which is
        // why the total time reads "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Registered before setup so that the screen's own bindService gets the real AudioService
        // binder.
        AppHost.registerServices();
        controller = Robolectric.buildActivity(Audio593593.class).setup();
        activity = controller.get();
        // A second binding, made only to get the instance the screen talks to; flag 1 is
        // BIND_AUTO_CREATE.
        app.bindService(new Intent("com.brineno.savvydev.audio.action.START", null, app, AudioService.class),
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service = (AudioService) ((LocalBinder) binder).serviceReference.get();
                    }

                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, 1);
        // Runs the queued connection callback, so service is set before any test body starts.
        idle();
    }

    @After
    public void stop() {
        if (server != null)
            server.stop(0);
        // Cleared so that the next test's http requests do not go to a stopped server's port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        AppHost.resetStatics();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Hands the screen's startService intents for AudioService to the bound service. */
    void deliver() {
        Intent intent;
        // Every recorded start is consumed: those for other services are dropped, and each
        // AudioService start runs with start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
        // Idling lets the screen receive whatever the service broadcast in response.
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    View row(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Null when the position has not been laid out.
        return list.getLayoutManager().findViewByPosition(index);
    }

    /** Long-presses a row: its context menu as the screen fills it. */
    ContextMenuBuilder menu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the builder through the row's own context menu creation, without showing any menu.
        row(index).createContextMenu(menu);
        return menu;
    }

    /**
     * First item of the given group, or null when the screen left that group out, as it does with
     * the ringtone entry on a phoneless device.
     */
    MenuItem entry(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds, each idling the main looper so that a
        // finished worker's onPostExecute runs.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // A condition still false after the last round fails the test.
        assertTrue(done.getAsBoolean());
    }

    Dialog dialog(int id) {
        // In these tests, dialog 3 is showing right after info is requested and is gone once the
        // result or failure arrives; dialog 2 holds the loaded info.
        return shadowOf(activity).getDialogById(id);
    }

    String dialogText(int id) {
        // Always reads from dialog 2; a view that is not VISIBLE gives null, so a hidden field is
        // told apart from an empty one.
        TextView view = (TextView) dialog(2).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Serves /7.html with the given status and body, through the http proxy setting. */
    void serve(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The length is that of the UTF-8 bytes, not of the string.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // With these properties, the app's plain http requests come to this server whatever host
        // they name, and the server answers /7.html.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Puts a playlist in as the playlist manager's PLAYLIST_LOADED broadcast does. */
    void load(String[] files, String[] titles, String[] types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.playlistId = "Audio593593/playlist_0";
        Audio593593_PlaylistManager.setCurrentPlaylist(builder.addTracks(files, titles, titles, types).build());
        // This broadcast is what makes the screen reread the current playlist; idling delivers it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.brineno.savvydev.Audio593593.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
    }

    @Test
    public void showsThePlaylistRowsAndTheControls() {
        // The default playlist has these four rows, and the thumbnail stays hidden while nothing
        // plays.
        String[] titles = {"First Tone", "Second Tone", "Third Tone", "Example Radio"};
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.thumbnail).getVisibility());
        // With no track chosen, the player shows a placeholder title, zero times, and play rather
        // than pause.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertNotNull(activity.findViewById(R.id.prev));
        assertNotNull(activity.findViewById(R.id.next));
    }

    @Test
    public void controlsActOnTheServiceAndFollowItsBroadcasts() {
        // Tapping a row only records a start intent; deliver runs it, so playback actually starts.
        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Second Tone", text(R.id.track_title));
        // The 60000 ms duration from setup, shown as minutes and seconds.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.thumbnail).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Called as a user drag to 30000 ms, which shows as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertTrue(service.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        activity.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View current = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is hidden now and shown again after 500 ms of
        // looper time.
        assertEquals(View.INVISIBLE, current.getVisibility());
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, current.getVisibility());

        activity.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(service.isPlaying());
        activity.findViewById(R.id.next).performClick();
        deliver();
        assertEquals("Third Tone", text(R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals("Second Tone", text(R.id.track_title));
        // A fresh launch leaves the track that plays alone.
        Robolectric.buildActivity(Audio593593.class).setup();
        deliver();
        // The second launch shares the service, and the current index stays on row 1.
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // Stop lives in the options menu; once delivered, it resets the current time to "0:00".
        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndOutliveARestart() {
        // Each indicator tap toasts the new mode, and a second repeat tap moves from one track to
        // all tracks.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The options menu sets the mode directly, here back to one track, and the service holds
        // it.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The activity is torn down and a new one built, so the checked menu items must come from
        // state that outlived it.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(Audio593593.class).setup().get();
        idle();
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        // Called by hand so that the menu's check marks are refreshed from the current modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // From one track, the next repeat tap gives all tracks, which shows that the restored mode
        // is the live one.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTextTheScreenBuilds() {
        // Group 4 is the context menu's share entry; the text names the long-pressed row, not the
        // playing one.
        activity.onContextItemSelected(entry(menu(2), 4));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Third Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The options-menu share names the current track, which is row 0 before anything has
        // played.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to First Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(3).performClick();
        deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        // A live stream's share text ends with its address.
        assertEquals("Listening to Example Radio " + STREAM,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Requests info for a row through context group 6 and checks that dialog 3 shows at once.
     */
    void info(int index) {
        // Robolectric's showDialog prepares a dialog only when it creates it: drop the last one.
        activity.removeDialog(2);
        activity.onContextItemSelected(entry(menu(index), 6));
        assertTrue(dialog(3).isShowing());
    }

    @Test
    public void trackInfoShowsForAnAssetARemoteFileAndALiveStream() throws Exception {
        info(0);
        // The asset row's info arrives from a worker thread; once dialog 2 shows, dialog 3 is
        // gone.
        waitFor(() -> dialog(2) != null && dialog(2).isShowing());
        assertNull(dialog(3));
        // An asset with no artist hides that field, while title and description come through and
        // no stats show for a file.
        assertNull(dialogText(R.id.artist_text));
        assertEquals("First Tone", dialogText(R.id.title_text));
        assertEquals("A one second tone at 440 Hz", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.shoutcast_text));

        // Stats fields, as the asserts below read them: 12 listeners, status 1 shown as online,
        // peak 40, maximum 100, 9 unique, bitrate 128, and the rest, commas included, as the
        // stream title.
        serve(200, "<html><body>12,1,40,100,9,128,Morning Show, live</body></html>");
        info(3);
        waitFor(() -> dialog(2) != null);
        assertEquals("Example Radio\n\nMorning Show, live", dialogText(R.id.title_text));
        assertEquals("Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));

        // A remote file is read by its address; no metadata is set for it, so the title shown is
        // the playlist's.
        load(new String[] {"http://podcast.example.org/tone.ogg"}, new String[] {"Remote Tone"}, new String[] {"REMOTE_FILE"});
        info(0);
        waitFor(() -> dialog(2) != null);
        assertEquals("Remote Tone", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aTrackInfoFailureClosesTheDialog() throws Exception {
        // A 404 stats page counts as a failure: dialog 3 closes and no info dialog appears.
        serve(404, "not found");
        info(3);
        waitFor(() -> dialog(3) == null);
        assertNull(dialog(2));

        String url = "http://podcast.example.org/broken.ogg";
        // The shadow throws for a source made of this address and an empty header map, which is
        // the form UrlMetadataTask passes to setDataSource.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        load(new String[] {url}, new String[] {"Broken"}, new String[] {"REMOTE_FILE"});
        info(0);
        waitFor(() -> dialog(3) == null);
        assertNull(dialog(2));
    }

    Intent started(Class<?> type) {
        // Consumes recorded starts until one names the given class; any skipped on the way are
        // gone for later calls.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        return null;
    }

    /** Runs SetRingtoneService on an intent and returns the action it broadcasts. */
    String setRingtone(Intent intent) {
        // One slot, so that the anonymous receiver can hand the action back.
        String[] result = new String[1];
        IntentFilter filter = new IntentFilter("com.brineno.savvydev.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.brineno.savvydev.SetRingtoneService.ERROR");
        // With the default category in the filter, a broadcast that carries that category still
        // matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent broadcast) {
                result[0] = broadcast.getAction();
            }
        }, filter);
        // onHandleIntent runs right here on the test thread, so the broadcast is already sent when
        // idle delivers it.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle();
        // Only the part after the last dot is kept, "RINGTONE_SET" or "ERROR".
        return result[0].substring(result[0].lastIndexOf('.') + 1);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads byte by byte until -1, the end of the stream.
        for (int b; (b = in.read()) != -1; )
            out.write(b);
        return out.toByteArray();
    }

    void writeSettings(int mode) {
        // The screen's write-settings check reads this app-op mode for the app's own uid and
        // package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenTheServiceSetsIt() throws IOException {
        // Writing settings starts refused, so choosing group 1 first shows a dialog whose positive
        // button opens the system settings page with request code 50.
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.onContextItemSelected(entry(menu(0), 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // Allowing the op before the result arrives lets the screen go on to ask for storage, with
        // request code 1.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED; after it, the screen starts SetRingtoneService.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {0});

        Intent intent = started(SetRingtoneService.class);
        // Type 1 is RingtoneManager.TYPE_RINGTONE.
        assertEquals(1, intent.getIntExtra("com.brineno.savvydev.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("RINGTONE_SET", setRingtone(intent));
        // The new default ringtone must be a MediaStore row under Ringtones/ flagged as a
        // ringtone, and its bytes must equal the asset's.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Ringtones/", row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals("tone_440.ogg", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }
        try (InputStream copy = app.getContentResolver().openInputStream(uri);
             InputStream asset = app.getAssets().open("Audio593593/playlist_0/tone_440.ogg")) {
            assertArrayEquals(readAll(asset), readAll(copy));
        }
    }

    String share(int index) {
        // Shares the row at index through context group 4 and returns the text that was sent.
        activity.onContextItemSelected(entry(menu(index), 4));
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTextNamesOnlyTheDetailsThatArePresent() {
        String remote = "http://podcast.example.org/tune.ogg";
        // Two local rows and two remote rows, the last one with an empty title.
        load(new String[] {"a.ogg", "b.ogg", remote, remote}, new String[] {"Song", "Song", "Tune", ""},
                new String[] {"ASSET", "ASSET", "REMOTE_FILE", "REMOTE_FILE"});
        Playlist playlist = Audio593593_PlaylistManager.getCurrentPlaylist();
        playlist.getItem(0).artist = "A";
        playlist.getItem(0).year = "1999";
        playlist.getItem(1).album = "B";
        playlist.getItem(2).album = "B";
        playlist.getItem(2).year = "2001";
        // Only the details that are set appear, joined by ", " inside parentheses. A remote row
        // adds its address, and an empty title leaves just the address.
        assertEquals("Listening to Song (A, 1999)", share(0));
        assertEquals("Listening to Song (B)", share(1));
        assertEquals("Listening to Tune (B, 2001) " + remote, share(2));
        assertEquals("Listening to " + remote, share(3));
    }

    @Test
    public void statsPageParse() {
        // Markup and the trailing newline are ignored, status 0 is kept as given, and an empty
        // seventh field gives an empty title.
        ShoutcastStats stats = ShoutcastStatsTask.parse("<HTML><body>5,0,7,50,3,64,</body></html>\n");
        assertEquals(0, stats.status);
        assertEquals(3, stats.uniqueListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("", stats.getStreamTitle());
        // Five fields, or a non-number where a count belongs, make parse return null.
        assertNull(ShoutcastStatsTask.parse("5,1,7,50,3"));
        assertNull(ShoutcastStatsTask.parse("five,1,7,50,3,64,Title"));
        // empty() gives the same instance on every call.
        assertTrue(ShoutcastStats.empty() == ShoutcastStats.empty());
    }

    /**
     * Picks a context group on a row and returns the ringtone type of the resulting start intent,
     * or -1 when the screen started no SetRingtoneService.
     */
    int typeSet(int row, int group) {
        activity.onContextItemSelected(entry(menu(row), group));
        Intent intent = started(SetRingtoneService.class);
        return intent == null ? -1 : intent.getIntExtra("com.brineno.savvydev.SetRingtoneService.RINGTONE_TYPE", 0);
    }

    @Test
    public void soundGroupsMapToRingtoneTypesAfterTheScreensChecks() {
        // Both permissions are in place and storage is writable, so only the screen's own checks
        // can stop a set.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Groups 1, 2 and 3 give the ringtone, notification and alarm types 1, 2 and 4.
        assertEquals(1, typeSet(0, 1));
        assertEquals(2, typeSet(0, 2));
        assertEquals(4, typeSet(1, 3));

        // Row 3 is the live stream, which is refused with a toast before any service starts.
        assertEquals(-1, typeSet(3, 2));
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Read-only storage is refused the same way, with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertEquals(-1, typeSet(0, 3));
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On a device with no phone, the ringtone entry is left out of the menu, while
        // notification still works.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(menu(0), 1));
        assertEquals(2, typeSet(0, 2));

        // Sent straight to the service, a live stream as an alarm is refused with the ERROR
        // broadcast.
        Intent alarm = new Intent(activity, SetRingtoneService.class);
        AudioItem stream = new AudioItem(AudioItem.Type.LIVE_STREAM, STREAM, "Example Radio", "");
        alarm.putExtra("com.brineno.savvydev.SetRingtoneService.AUDIO_ITEM", stream);
        alarm.putExtra("com.brineno.savvydev.SetRingtoneService.RINGTONE_TYPE", 4);
        assertEquals("ERROR", setRingtone(alarm));
    }
}
