/*
 * Drives a playlist screen that binds to AudioService and keeps its controls in step with the
 * service's local broadcasts. The playlist comes either straight from resource arrays or through
 * the manager's broadcasts: loaded, not loaded (which leads to expanding), or expanded. Every
 * arrival and every service broadcast ends in updateControls. Play, row taps and seeks reach the
 * service as intents or direct calls. The long-press path runs InfoRequest, then a TrackInfo load
 * behind progress dialog 3, then dialog 2 built from the track fields. The receiver registered and
 * the service bound in onCreate are both released in onDestroy.
 */
package com.brineno.savvydev;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Screen for the Audio593718 playlist: its rows, the shared controls acting on AudioService, and
 * track info from a row's long-press menu. A fixed playlist is built at once; an expandable one
 * comes from Audio593718_PlaylistManager, which loads the saved file or, when there is none,
 * expands the resource arrays and saves them.
 */
public class Audio593718
        extends AndromoActivity
        implements
        View.OnClickListener,
        AudioItemViewHolder.EpisodeClickListener,
        AudioItemViewHolder.ContextMenuListener {
    /**
     * One checker is shared by all instances; it keeps no state of its own.
     */
    private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();
    /**
     * The track-info dialog's contents, written by TrackInfoReceived or TrackInfoFallback. trackInfoLoaded is set
     * once they all are; dialog 2 is not built before that, so a restart does not bring it back
     * empty. trackComment is always left empty, so the dialog does not show it.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackFileName;
    boolean trackInfoLoaded;
    /**
     * Set by the request's callback, ItemRequestCallback, when the item could not be opened.
     */
    String errorMessage;
    /**
     * The running TrackInfo load, shown by progress dialog 3; cancelling the dialog cancels it.
     */
    AsyncTask<Void, Void, Object> trackInfoTask;
    /**
     * The playlist behind the rows. It is null until one is built or loaded, and it is replaced by
     * the service's copy whenever the service holds a playlist with the same id.
     */
    Playlist playlist;
    /**
     * Set on connect and cleared on disconnect; every use checks it for null first.
     */
    AudioService audioService;
    RecyclerView recyclerView;
    SeekBar seekBar;
    TextView titleView;
    /**
     * Kept so that onDestroy can unregister the receiver.
     */
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the cast expects the local binder of
            // this process.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            // Refreshes at once, since the service may already hold this playlist from an earlier
            // visit.
            updateControls();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Cleared only on an unexpected disconnect, because unbindService in onDestroy does
            // not call this.
            audioService = null;
        }
    };

    /**
     * Takes the playlist manager's broadcasts; every broadcast of the service updates the
     * controls.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Manager actions carry the manager's prefix while service actions are fixed names, so
            // anything that matches no manager action is treated as a service broadcast.
            String prefix = Audio593718_PlaylistManager.getActionPrefix();
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(Audio593718_PlaylistManager.getLoadedPlaylist());
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // Not loaded means there is no saved file yet. The resource arrays are expanded
                // and saved, and the expanded broadcast then shows the result.
                expandPlaylist();
            } else {
                updateControls();
            }
        }
    };

    /**
     * Moves the seek bar and the elapsed time once a second while the service plays; the service
     * itself only reports the position after a seek or a pause.
     */
    private final Runnable ticker = new Runnable() {

        @Override
        public final void run() {
            // The loop ends on its own when playback stops or the service goes away;
            // updateControls starts it again.
            if (audioService != null && audioService.isPlaying()) {
                showPosition(audioService.getCurrentPosition());
                // Posting on the seek bar ties the loop to that view. updateControls removes any
                // pending run, so only one loop runs at a time.
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Steps of the track-info callbacks: startTrackInfoLoad starts the load behind dialog 3,
     * clearTrackInfoTask drops the finished load, removeTrackInfoDialog drops a dialog 2 built for
     * an earlier track so that it is built again from the new fields, and clearErrorMessage clears
     * an earlier error.
     */
    static void startTrackInfoLoad(Audio593718 activity, AudioItem item, InfoResult result) {
        // The three callbacks cover the three outcomes: info received, fallback to title and file
        // name only, and failure.
        activity.trackInfoTask = TrackInfo.load(result, new TrackInfoReceived(activity, item),
                new TrackInfoFallback(activity, item), new TrackInfoFailure(activity));
        // The progress dialog is shown only after the task is stored, because onCreateDialog
        // builds dialog 3 only while trackInfoTask is set.
        activity.showDialog(3);
    }

    static void removeTrackInfoDialog(Audio593718 activity) {
        // removeDialog discards the built dialog, unlike dismissDialog, so the next showDialog(2)
        // calls onCreateDialog again.
        activity.removeDialog(2);
    }

    static void clearTrackInfoTask(Audio593718 activity) {
        activity.trackInfoTask = null;
    }

    static void clearErrorMessage(Audio593718 activity) {
        activity.errorMessage = null;
    }

    /**
     * Request callback for one item. The result is passed to the activity together with that item.
     */
    static final class ItemRequestCallback implements InfoRequest.Callback {
        final Audio593718 activity;
        final AudioItem item;

        ItemRequestCallback(Audio593718 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(InfoResult result) {
            // The item is passed along so that the later callbacks know which title and file name
            // to show.
            startTrackInfoLoad(activity, item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and ERROR_OPEN keep the message. Other codes leave errorMessage
            // unchanged.
            if ((code == -3) || (code == InfoRequest.ERROR_OPEN)) {
                activity.errorMessage = message;
            }
        }
    }

    /**
     * Runs once track info arrives. Dialog 3 is removed before dialog 2 is shown.
     */
    static final class TrackInfoReceived implements TrackInfoCallback {
        final Audio593718 activity;
        final AudioItem item;

        TrackInfoReceived(Audio593718 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            activity.removeDialog(3);

            // The task is cleared first, so a later restart does not rebuild the progress dialog.
            clearTrackInfoTask(activity);

            // The title comes from the playlist item, not from the metadata, so it still shows
            // when info is null.
            activity.trackTitle = item.title;
            // A null info clears artist, album and genre, so values from an earlier track never
            // show.
            if (info != null) {
                activity.trackArtist = info.artist;
                activity.trackAlbum = info.album;
                activity.trackGenre = info.genre;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }
            activity.trackComment = "";
            activity.trackFileName = item.fileName;

            // The old dialog 2 is removed after the fields are written, so showDialog below builds
            // a fresh dialog from them.
            removeTrackInfoDialog(activity);

            // Set only after every track field is written.
            activity.trackInfoLoaded = true;

            clearErrorMessage(activity);

            activity.showDialog(2);
        }
    }

    /**
     * Fallback that keeps only the item's title and file name. It leaves the same fields as a null
     * info in the callback does.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audio593718 activity;
        final AudioItem item;

        TrackInfoFallback(Audio593718 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);

            clearTrackInfoTask(activity);
            clearErrorMessage(activity);

            activity.trackTitle = item.title;

            // Emptied so no earlier track's values remain.
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.trackFileName = item.fileName;

            removeTrackInfoDialog(activity);

            // Same order as TrackInfoReceived: the fields first, then the flag, then the dialog.
            activity.trackInfoLoaded = true;

            activity.showDialog(2);
        }
    }

    /**
     * Failure path: removes dialog 3 without opening dialog 2.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audio593718 activity;

        TrackInfoFailure(Audio593718 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);

            // The user learns of this failure only through the long toast.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The builder shared by the fixed playlist and by the one that the manager expands.
     */
    private Playlist.PlaylistBuilder newBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Both paths use the same id, so hasSameId in updateControls matches the service's copy
        // however the playlist was made.
        builder.playlistId = "Audio593718/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.activityClassName = getClass().getName();
        return builder;
    }

    /**
     * The manager expands the resource arrays into the playlist set here, then saves it.
     */
    void expandPlaylist() {
        // This has to happen before startService, because the expanded broadcast reads the
        // playlist back through getLoadedPlaylist.
        Audio593718_PlaylistManager.setLoadedPlaylist(newBuilder().build());
        Intent intent = new Intent("com.brineno.savvydev.Audio593718.PlaylistManager.action.EXPAND", null, this, Audio593718_PlaylistManager.class);
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593718_track_files);
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593718_track_titles);
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593718_track_descriptions);
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593718_track_types);
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME", "Audio593718_playlist.json");
        // Saving writes the file that onCreate's load intent reads, so later visits can load it
        // instead of expanding again.
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        updateControls();
    }

    /**
     * Hands this list to the service and plays the row at index.
     */
    private void playTrack(int index) {
        // The call is ignored before the service connects, when there is no playlist, or when the
        // index is outside the list.
        if (audioService == null || playlist == null || !playlist.isValidIndex(index))
            return;
        // The index is set on this list before it is handed over, so the service starts from the
        // chosen row.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        // The index also travels in the intent, alongside the playlist's own current index.
        intent.putExtra("com.brineno.savvydev.extra.TRACK_INDEX", index);
        startService(intent);
    }

    private void showPosition(int position) {
        // Progress is in milliseconds, matching the seek bar maximum that updateControls sets from
        // the duration.
        seekBar.setProgress(position);
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormat.formatMillis(position));
    }

    /**
     * While the service plays this list, the rows show the service's own copy of it (its current
     * track and state), pause replaces play, and the title, seek bar and times follow the track.
     * The shuffle and repeat buttons show the list's modes, dimmed when off, as on Audio593593.
     */
    void updateControls() {
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // Playlists are compared by id, so a list built anew on this screen still matches the copy
        // the service plays. When they match, the service's copy takes over, so the rows and modes
        // show its live state.
        boolean current = playlist != null && playlist.hasSameId(servicePlaylist);
        if (current)
            playlist = servicePlaylist;
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        // Both flags are false while a different playlist is playing, so this screen then shows
        // play, no track title and an empty seek bar.
        boolean loaded = current && audioService.isTrackLoaded();
        boolean playing = current && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        titleView.setText(loaded ? audioService.getNowPlayingText() : getString(R.string.no_track));
        seekBar.setEnabled(loaded);
        // Example: a 180000 ms track at position 90000 puts the thumb at the middle. With nothing
        // loaded, a maximum of 0 and a position of 0 leave the bar empty.
        seekBar.setMax(loaded ? audioService.getDuration() : 0);
        showPosition(loaded ? audioService.getCurrentPosition() : 0);
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormat.formatMillis(loaded ? audioService.getDuration() : 0));
        Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // Shuffle off shows at half alpha and shuffle on at full alpha.
        findViewById(R.id.indicator_shuffle).setAlpha(playlist != null && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE ? 1f : 0.5f);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        repeatButton.setImageResource(repeat == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatButton.setAlpha(repeat == Playlist.RepeatMode.OFF ? 0.5f : 1f);
        // Any pending tick is removed before a new one may be posted, so repeated calls never run
        // two loops.
        seekBar.removeCallbacks(ticker);
        if (playing)
            seekBar.postDelayed(ticker, 1000L);
    }

    /**
     * Adds "label: value" on a line of its own when the value is not empty.
     */
    private void appendInfo(StringBuilder text, int label, String value) {
        // Null or empty values add nothing, and a newline goes only between entries, so the text
        // never starts or ends with one.
        if (value != null && value.length() > 0)
            text.append(text.length() > 0 ? "\n" : "").append(getString(label, value));
    }

    /**
     * Shuffle switches SEQUENTIAL and SHUFFLE, a new order with the current track first; repeat
     * goes OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each with Audio593593's toast. While the
     * service plays this list, playlist is the service's own, so it follows at once.
     */
    private void switchMode(boolean shuffle) {
        int message;
        if (shuffle) {
            // on is true when shuffle is being turned on, which is when the list was sequential.
            boolean on = playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
            playlist.shuffleMode = on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            // The list is reordered only when shuffle is turned on; turning it off leaves the
            // current order as it is.
            if (on)
                playlist.shuffle();
            message = on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off;
        } else {
            Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
            // Steps through the enum in declaration order. With OFF, ONE_TRACK and ALL_TRACKS the
            // ordinals are 0, 1 and 2, and (2 + 1) % 3 brings ALL_TRACKS back to OFF.
            playlist.repeatMode = modes[(playlist.repeatMode.ordinal() + 1) % modes.length];
            message = playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song
                    : playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs : R.string.repeat_is_off;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // Redraws the indicators to show the new mode.
        updateControls();
    }

    @Override
    public void onClick(View view) {
        // Taps made before the service connects are ignored, including shuffle and repeat.
        if (audioService == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            // Plays the list's current row. A current index of -1 gives Math.max(-1, 0) = 0, the
            // first row, and row 0 is also used when there is no list.
            playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        } else if (id == R.id.indicator_shuffle || id == R.id.indicator_repeat) {
            if (playlist != null)
                switchMode(id == R.id.indicator_shuffle);
        } else {
            // Any other id is taken as pause, prev or next; an id that matches neither pause nor
            // prev sends the next action.
            String action = id == R.id.pause ? audioService.getPauseAction()
                    : id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    public final void onEpisodeSelected(int index) {
        playTrack(index);
    }

    /**
     * Group 6 is track info; the item id is the playlist index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Rows whose index is out of range get no menu item.
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * The request answers at once: through ItemRequestCallback either startTrackInfoLoad starts
     * the load, or errorMessage is set and shown here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items from other menus, and items whose index no longer fits the list, go to the base
        // class.
        if (menuItem.getGroupId() != 6 || playlist == null || !playlist.isValidIndex(menuItem.getItemId()))
            return super.onContextItemSelected(menuItem);
        AudioItem item = playlist.getItem(menuItem.getItemId());
        // Reset before the request, so a message left over from an earlier request is not shown
        // again.
        errorMessage = null;
        InfoRequest.start(this, playlist.audioFolder, item, new ItemRequestCallback(this, item));
        // errorMessage is checked right after start returns, so only a message set during that
        // call is shown.
        if (errorMessage != null)
            Toast.makeText(this, getString(R.string.error_message, errorMessage), Toast.LENGTH_LONG).show();
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Called after super.onCreate, which installed the toolbar that receives this title.
        setToolbarTitle(R.string.Audio593718_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        controlsStub.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the inflated root's own id instead of replacing it.
        controlsStub.setInflatedId(View.NO_ID);
        controlsStub.inflate();
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            findViewById(id).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.track_title);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags seek. The setProgress calls from showPosition arrive with
                // fromUser false and are ignored.
                if (fromUser && audioService != null)
                    audioService.seekTo(progress);
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts without a playlist; updateControls gives it one.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio593593));
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Service broadcasts and the manager's three playlist results all arrive through the same
        // receiver.
        IntentFilter filter = new IntentFilter("com.brineno.savvydev.broadcast.STATE_CHANGED");
        filter.addAction("com.brineno.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.brineno.savvydev.broadcast.POSITION_CHANGED");
        filter.addAction("com.brineno.savvydev.broadcast.TRACK_CHANGED");
        String prefix = Audio593718_PlaylistManager.getActionPrefix();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // A broadcast that carries the DEFAULT category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        Intent intent = new Intent("com.brineno.savvydev.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 0);
        // BIND_AUTO_CREATE creates the service if needed. The controls fill in once
        // onServiceConnected runs.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Until the manager broadcasts, playlist stays null and the controls show no track.
        if (Playlist.isExpandable(this, R.array.Audio593718_track_types, R.array.Audio593718_track_files)) {
            startService(Audio593718_PlaylistManager.createLoadIntent(this, "Audio593718_playlist.json"));
        } else {
            showPlaylist(newBuilder().addTracks(this, R.array.Audio593718_track_files, R.array.Audio593718_track_titles,
                    R.array.Audio593718_track_descriptions, R.array.Audio593718_track_types).build());
        }
        // While this screen is in front, the hardware volume keys change the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Dialog 2 is the track info, dialog 3 the progress of its load. Neither is built again after
     * a restart, when there is no load and no info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3 && trackInfoTask != null) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        // cancel(true) may interrupt the load. Clearing the field keeps
                        // onCreateDialog from rebuilding dialog 3.
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                    }
                    removeDialog(3);
                }
            });
            return progress;
        }
        if (id == 2 && trackInfoLoaded) {
            StringBuilder text = new StringBuilder();
            appendInfo(text, R.string.track_info_artist_line, trackArtist);
            appendInfo(text, R.string.track_info_album_line, trackAlbum);
            appendInfo(text, R.string.track_info_genre, trackGenre);
            appendInfo(text, R.string.track_info_file_name, trackFileName);
            // A null or empty title falls back to a fixed string, and the message lists only the
            // non-empty fields.
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title))
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Any other id, or a guarded id without its state, goes to the base class, which returns
        // null.
        return super.onCreateDialog(id);
    }

    @Override
    public void onDestroy() {
        // Cancels a load that is still running when the screen goes away.
        if (trackInfoTask != null)
            trackInfoTask.cancel(true);
        // These two calls undo the register and bind in onCreate; leaving either in place would
        // keep this activity referenced.
        broadcastManager.unregisterReceiver(receiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The style string is passed through unchanged; the test uses only the class name.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
