package com.brineno.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio593593 screen's jobs, each through the activity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio593593Test {
    static final String STREAM = "http://radio.example.org:8000/stream";
    Application app;
    ActivityController<Audio593593> controller;
    Audio593593 activity;
    AudioService service;
    HttpServer server;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppHost.registerServices();
        controller = Robolectric.buildActivity(Audio593593.class).setup();
        activity = controller.get();
        app.bindService(new Intent("com.brineno.savvydev.audio.action.START", null, app, AudioService.class),
                new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        service = (AudioService) ((LocalBinder) binder).serviceReference.get();
                    }

                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, 1);
        idle();
    }

    @After
    public void stop() {
        if (server != null)
            server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Hands the screen's startService intents for AudioService to the bound service. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    View row(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(index);
    }

    /** Long-presses a row: its context menu as the screen fills it. */
    ContextMenuBuilder menu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        return menu;
    }

    MenuItem entry(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    Dialog dialog(int id) {
        return shadowOf(activity).getDialogById(id);
    }

    String dialogText(int id) {
        TextView view = (TextView) dialog(2).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Serves /7.html with the given status and body, through the http proxy setting. */
    void serve(int status, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Puts a playlist in as the playlist manager's PLAYLIST_LOADED broadcast does. */
    void load(String[] files, String[] titles, String[] types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.playlistId = "Audio593593/playlist_0";
        Audio593593_PlaylistManager.setCurrentPlaylist(builder.addTracks(files, titles, titles, types).build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.brineno.savvydev.Audio593593.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
    }

    @Test
    public void showsThePlaylistRowsAndTheControls() {
        String[] titles = {"First Tone", "Second Tone", "Third Tone", "Example Radio"};
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.thumbnail).getVisibility());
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
        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Second Tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.thumbnail).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertTrue(service.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        activity.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View current = activity.findViewById(R.id.time_current);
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

        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndOutliveARestart() {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(Audio593593.class).setup().get();
        idle();
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTextTheScreenBuilds() {
        activity.onContextItemSelected(entry(menu(2), 4));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Third Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to First Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(3).performClick();
        deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Example Radio " + STREAM,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
