/*
 * Plays audio in a service that keeps one MediaPlayer for its whole life and reports everything by
 * local broadcast. Commands arrive in onStartCommand and go to play, pause, stop, next and
 * previous. Every path that loads a track goes through prepareTrack, and MediaPlayer's callbacks
 * (onPrepared, onCompletion, onError) move the state on from there. Each state change goes through
 * setState, which copies the state into the playlist, broadcasts it and refreshes the
 * notification. A PLAY for a playlist not yet held waits for a playlist manager's broadcast and
 * then takes the list from the static copy that onPlaylistLoaded stored.
 */
package com.brineno.savvydev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The one playback service of the app. The audio screens bind to it for its state and start it
 * with PLAY, PAUSE, STOP, NEXT and PREVIOUS intents. It plays the current track of the playlist
 * the screens hand over with one MediaPlayer: an asset from the playlist's folder, a local file,
 * the cached copy of a remote track, or the remote URL or live stream itself. Every change goes
 * out as a local broadcast, and a notification that reopens the playlist's screen is shown while
 * a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * The player state. The screens compare it by name, so the names must not change.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_player";
    /**
     * PREVIOUS restarts the track instead of going back once playback is past this many ms.
     */
    private static final int REWIND_THRESHOLD = 3000;

    /**
     * The playlist a playlist manager loaded last, set on the manager's worker thread. A PLAY
     * intent for a playlist the service does not hold takes it from here when the ids match.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Position in ms at which the next prepared track starts; it goes back to 0 once used.
     */
    public int startPosition;
    /**
     * The PLAYER_TYPE of the screen that started playback (0 audio, 2 podcast). It is sent with
     * every state broadcast.
     */
    public int playerType;
    /**
     * Starts as Stopped. Inside this class only setState assigns it, which also broadcasts the
     * change and updates the notification.
     */
    public PlaybackState state = PlaybackState.Stopped;
    /**
     * Index of the loaded track in the service's playlist, or -1.
     */
    public int currentTrack = -1;

    /**
     * Assigned only through setPlaylist, so currentTrack is worked out again whenever the list
     * changes.
     */
    private Playlist playlist;
    /**
     * The track loaded last. stop keeps it, which is why play and setPlaylist check the state
     * before trusting it.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private MediaPlayer player;
    /**
     * Set in onPrepared and cleared wherever the player is reset. It guards the player calls in
     * getCurrentPosition, getDuration, seekTo and previous.
     */
    private boolean prepared;
    /**
     * streaming and playingCached are cleared before each load; setDataSource then sets at most
     * one of them.
     */
    private boolean streaming;
    private boolean playingCached;
    /**
     * Set when a short loss of audio focus paused playback, so it resumes when focus returns.
     */
    private boolean resumePlayback;
    private boolean sticky;
    private boolean active;
    /**
     * Together with active, this decides in stop and onUnbind whether the service ends itself.
     */
    private boolean bound;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    /**
     * This stays null until the bind made in onCreate connects, and becomes null again on
     * disconnect. Meanwhile getCachedPath finds no cached copies, so remote tracks stream.
     */
    private AudioCacheService cacheService;
    /**
     * A PLAY intent waiting for its playlist to load, and the receiver for the manager's result.
     */
    private Intent pendingPlay;
    private BroadcastReceiver playlistReceiver;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a LocalBinder; any other type throws ClassCastException here.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by a playlist manager on its worker thread when it has loaded a playlist, before it
     * broadcasts PLAYLIST_LOADED.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded, before it broadcasts
     * PLAYLIST_EXPANDED. It replaces the loaded copy, which is out of date from now on.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public String getPlayAction() {
        return "com.brineno.savvydev.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.brineno.savvydev.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.brineno.savvydev.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.brineno.savvydev.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.brineno.savvydev.audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The loaded track keeps playing; currentTrack becomes its index in the new playlist, or -1,
     * as it is when stopped.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The state is checked because currentItem is kept after stop; a stopped service therefore
        // always reports -1. For example, a playing track that moves from index 2 to 5 in the new
        // list makes currentTrack 5.
        currentTrack = playlist != null && currentItem != null && state != PlaybackState.Stopped ? playlist.indexOf(currentItem) : -1;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True once the player has prepared a track, until it stops.
     */
    public boolean isTrackLoaded() {
        return prepared;
    }

    /**
     * True when the track plays from a network stream.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True when a remote track plays from its file in the audio cache.
     */
    public boolean isPlayingCached() {
        return playingCached;
    }

    /**
     * Never null: with no track loaded yet it is AudioItem.empty().
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * -1 when no track is loaded.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * -1 when no track is loaded.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Before a track is loaded the position is kept as the start of the next one.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else {
            // For example, seekTo(30000) before any track is prepared makes the next track start
            // at 30 s; onPrepared applies it.
            startPosition = position;
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * The playlist's mode; OFF without a playlist.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether playback paused by a short loss of audio focus resumes when focus returns. The
     * screens clear it whenever they take over the player.
     */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    /**
     * A sticky service is restarted by the system if it is killed while started.
     */
    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    /**
     * An active service keeps running after playback stops, even with no screen bound.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the playback notification silent. From Android O a notification
            // needs a channel to be shown.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // This one player is reused for every track: prepareTrack and stop reset it, and only
        // onDestroy releases it.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // The cache service tells which remote tracks have a downloaded copy.
        bindService(new Intent("com.brineno.savvydev.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    /**
     * Returns true so that the next bind calls onRebind. A stopped service that is not active ends
     * here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        if (state == PlaybackState.Stopped && !active) {
            stopSelf();
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings a null intent.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                next();
            } else if (getPreviousAction().equals(action)) {
                previous();
            }
        }
        // The flag is read on every start command, so a setSticky call takes effect from the next
        // command.
        return sticky ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Any pending playlist wait is dropped first, so its receiver does not stay registered
        // after the service ends.
        clearPendingPlay();
        if (player != null) {
            // release frees the player's native resources, after which it cannot be used again.
            player.release();
            player = null;
        }
        prepared = false;
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        // Pairs with the bindService call in onCreate.
        unbindService(cacheConnection);
        cacheService = null;
        super.onDestroy();
    }

    /**
     * PLAY with TRACK_INDEX and optional PLAYER_TYPE and SEEK_TO. When PLAYLIST_ID names another
     * playlist than the service's, that playlist is taken from the last one loaded, or loaded first
     * with the PLAYLIST_LOAD_INTENT while the manager's broadcasts (PLAYLIST_MANAGER_PREFIX) are
     * awaited.
     */
    private void play(Intent intent) {
        // An intent without PLAYER_TYPE keeps the previous value.
        playerType = intent.getIntExtra("com.brineno.savvydev.extra.PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra("com.brineno.savvydev.extra.PLAYLIST_ID");
        // With no PLAYLIST_ID, or with the id of the list already held, playback starts straight
        // from the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = loadedPlaylist;
            // The static field is read once into a local, because the manager's worker thread may
            // replace it at any moment.
            if (loaded == null || !playlistId.equals(loaded.id)) {
                loadPlaylistThenPlay(intent);
                return;
            }
            setPlaylist(loaded);
        }
        // A direct play replaces any earlier PLAY still waiting for a load, so the later command
        // wins.
        clearPendingPlay();
        play(intent.getIntExtra("com.brineno.savvydev.extra.TRACK_INDEX", -1),
                intent.getIntExtra("com.brineno.savvydev.extra.SEEK_TO", -1));
    }

    /**
     * An index outside the playlist plays its current track, or the first. The loaded track is
     * not restarted: when paused it resumes, from seekTo if that is 0 or more. Under SHUFFLE a
     * track started here begins a new play order with it first, so every other track follows.
     */
    private void play(int index, int seekTo) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // For example, a bare PLAY with TRACK_INDEX -1 falls back to the playlist's current index,
        // and to 0 if that is invalid too.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                index = 0;
            }
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Comparing by value rather than by index keeps a track playing when a reload moved it;
        // only currentTrack is updated.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            currentTrack = index;
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        if (seekTo >= 0) {
            startPosition = seekTo;
        }
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
        prepareTrack(index);
    }

    private void loadPlaylistThenPlay(Intent intent) {
        clearPendingPlay();
        PendingIntent loadIntent = intent.getParcelableExtra("com.brineno.savvydev.extra.PLAYLIST_LOAD_INTENT");
        final String prefix = intent.getStringExtra("com.brineno.savvydev.extra.PLAYLIST_MANAGER_PREFIX");
        // pendingPlay is set before the receiver is registered and the load is sent, so any result
        // that arrives finds the intent it belongs to.
        pendingPlay = intent;
        String title = intent.getStringExtra("com.brineno.savvydev.extra.TITLE");
        if (title != null && title.length() > 0) {
            // The title is shown while the list loads, so the screens have something to show
            // before a track is prepared.
            setNowPlayingText(title);
        }
        // The action names are built from the manager's prefix, so the service can wait on any
        // playlist manager without knowing its class.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent result) {
                String action = result.getAction();
                String status = result.getStringExtra("com.brineno.savvydev.PlaylistManager.extra.STATUS");
                // Only a failed or cancelled load ends the wait; other errors of the manager, for
                // example of a save, do not concern it.
                if ((prefix + "broadcast.ERROR").equals(action) && !PlaylistStatus.ERROR_LOADING.name().equals(status)
                        && !PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                    return;
                }
                // The intent is copied before clearPendingPlay nulls it and unregisters this
                // receiver, so only the first relevant result is acted on.
                Intent play = pendingPlay;
                clearPendingPlay();
                Playlist loaded = loadedPlaylist;
                // The id is checked again because another load may have replaced loadedPlaylist
                // meanwhile. A mismatch is reported like a failed load.
                if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action) && loaded != null
                        && play.getStringExtra("com.brineno.savvydev.extra.PLAYLIST_ID").equals(loaded.id)) {
                    setPlaylist(loaded);
                    play(play.getIntExtra("com.brineno.savvydev.extra.TRACK_INDEX", -1),
                            play.getIntExtra("com.brineno.savvydev.extra.SEEK_TO", -1));
                } else {
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        broadcastManager.registerReceiver(playlistReceiver, filter);
        try {
            // send only starts the manager's load; the result comes back later through the
            // receiver above.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingPlay();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void clearPendingPlay() {
        // Every path that ends or replaces a wait calls this, so at most one playlist receiver is
        // registered at a time.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        pendingPlay = null;
    }

    /**
     * Loads the playlist's track at index into the player; onPrepared starts it. TRACK_CHANGED and
     * the new now-playing text go out before the Preparing state.
     */
    private void prepareTrack(int index) {
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        currentTrack = index;
        currentItem = item;
        // reset returns the player to idle and drops the previous source; a new data source can
        // only be set after that.
        player.reset();
        // The flags are cleared before setDataSource, so they describe only the new track.
        prepared = false;
        streaming = false;
        playingCached = false;
        broadcastTrackChanged(index);
        // A track without a title shows its uri instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        try {
            setDataSource(item);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // The exception's message is used when it has one; otherwise the track's now-playing
            // text is.
            fail(e.getMessage() != null ? e.getMessage() : nowPlayingText);
            return;
        }
        // Focus is requested only after preparation has started, so a load that failed above
        // returns without asking for it.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        setState(PlaybackState.Preparing);
    }

    /**
     * An asset is opened in the playlist's folder; for example folder "audio" and URI "a.mp3" give
     * "audio/a.mp3". A remote track plays its cached file when the cache has one.
     */
    private void setDataSource(AudioItem item) throws IOException {
        String uri = item.uri;
        if (item.isAsset()) {
            String folder = playlist.audioFolder;
            AssetFileDescriptor descriptor = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
            try {
                // The offset and length are needed because an asset descriptor points into the
                // packaged app file rather than at a file of its own.
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // The player has what it needs once setDataSource returns, so the descriptor can
                // be closed here.
                descriptor.close();
            }
        } else if (item.isLocalFile()) {
            player.setDataSource(this, Uri.parse(uri));
        } else {
            // REMOTE_FILE and LIVE_STREAM both arrive here and are looked up in the cache by their
            // uri first.
            String cachedPath = getCachedPath(uri);
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
                playingCached = true;
            } else {
                player.setDataSource(uri);
                streaming = true;
            }
        }
    }

    /**
     * The path of the downloaded copy of uri, or null if there is none on disk.
     */
    private String getCachedPath(String uri) {
        if (cacheService != null && cacheService.isDownloaded(uri)) {
            String path = cacheService.getCachePath(uri);
            // The path is also checked on disk, so an entry whose file is gone falls back to
            // streaming.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The seek happens before start, so playback begins at the saved position; 0 needs no
        // seek.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        // Cleared so the following track starts at the beginning unless a seek sets it again.
        startPosition = 0;
        // A PAUSE that came while preparing leaves the track loaded but paused.
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            updateNotification();
        }
    }

    /**
     * The playlist picks the next track by its repeat and shuffle modes: ONE_TRACK plays the
     * same track again, and after the last track playback stops unless the mode is ALL_TRACKS.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Without a playlist, a finished track simply stops playback.
        int index = playlist != null ? playlist.next(Playlist.AdvanceSource.AUTOMATIC) : -1;
        if (index == -1) {
            stop();
        } else if (index == currentTrack && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            // Restarting by seeking avoids reloading and re-buffering a track the player already
            // holds.
            player.seekTo(0);
            player.start();
        } else {
            prepareTrack(index);
        }
    }

    /**
     * The player is reset and the service stops; the Stopped state goes out before the ERROR, so
     * a screen that blanks its title on stop still shows the message.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(nowPlayingText);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // The screens hear about a seek only once it has finished, so they never show a position
        // the player has not reached.
        broadcastPosition(mediaPlayer.getCurrentPosition());
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (resumePlayback && state == PlaybackState.Paused) {
                    resume();
                }
                // Any regain clears the flag, so a later, unrelated gain does not resume playback.
                resumePlayback = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Only playback that was running is marked for resuming; a track the user had
                // paused stays paused when focus returns.
                if (state == PlaybackState.Playing) {
                    pause();
                    resumePlayback = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A lasting loss pauses without marking for resume, so the user has to start
                // playback again.
                pause();
                resumePlayback = false;
                break;
            default:
                break;
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // The position goes out with the pause, so a screen can keep where listening stopped.
            broadcastPosition(player.getCurrentPosition());
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state != PlaybackState.Paused) {
            return;
        }
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // A track still preparing starts in onPrepared.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    /**
     * The loaded track and the playlist's current index stay as they are; currentTrack is -1, as
     * no track is playing.
     */
    private void stop() {
        // A stop also abandons any PLAY still waiting for a playlist load.
        clearPendingPlay();
        currentTrack = -1;
        // reset rather than release keeps the player ready for the next track.
        player.reset();
        prepared = false;
        streaming = false;
        playingCached = false;
        startPosition = 0;
        resumePlayback = false;
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        // A bound screen or the active flag keeps the service alive. Otherwise it ends here, and
        // onUnbind covers a last screen that leaves after the stop.
        if (!bound && !active) {
            stopSelf();
        }
    }

    /**
     * The next track in the playlist's play order. After the last track comes the first only
     * under ALL_TRACKS; otherwise NEXT on the last track does nothing.
     */
    private void next() {
        // MANUAL tells the playlist that the user asked for the skip, as against AUTOMATIC in
        // onCompletion.
        int index = playlist != null ? playlist.next(Playlist.AdvanceSource.MANUAL) : -1;
        if (index != -1) {
            prepareTrack(index);
        }
    }

    /**
     * Past the first REWIND_THRESHOLD ms, or on the first track when there is no previous one,
     * the track starts again; otherwise the previous track in play order plays.
     */
    private void previous() {
        if (playlist == null) {
            return;
        }
        // For example, PREVIOUS at 5000 ms restarts the track, while at 2000 ms it goes to the
        // previous track.
        if (prepared && player.getCurrentPosition() > REWIND_THRESHOLD) {
            player.seekTo(0);
            return;
        }
        // A -1 from the playlist means there is no previous track; a loaded track then restarts
        // instead.
        int index = playlist.previous();
        if (index != -1) {
            prepareTrack(index);
        } else if (prepared) {
            player.seekTo(0);
        }
    }

    private void fail(String message) {
        stop();
        broadcastError(getString(R.string.error_message, message));
    }

    /**
     * The playlist keeps a copy of the state, which the screens read and save.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.brineno.savvydev.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brineno.savvydev.extra.STATE", newState.name());
        intent.putExtra("com.brineno.savvydev.extra.PLAYER_TYPE", playerType);
        intent.putExtra("com.brineno.savvydev.extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
        // Every state change refreshes the notification, so its icon and text follow the state.
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        // Null becomes empty, so the broadcast extra and the notification title are never null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent("com.brineno.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brineno.savvydev.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged(int index) {
        Intent intent = new Intent("com.brineno.savvydev.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brineno.savvydev.extra.TRACK_INDEX", index);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is the track's URI, which the screens use as its key in the audio cache.
     */
    private void broadcastPosition(int position) {
        Intent intent = new Intent("com.brineno.savvydev.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brineno.savvydev.extra.SEEK_POSITION", position);
        intent.putExtra("com.brineno.savvydev.extra.FILE", getCurrentItem().uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.brineno.savvydev.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brineno.savvydev.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Foreground while preparing or playing, a plain notification while paused, none when
     * stopped.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // true drops the notification together with the foreground status; the cancel also
            // removes the plain notification posted while paused.
            stopForeground(true);
            notificationManager.cancel(NOTIFICATION_ID);
        } else if (state == PlaybackState.Paused) {
            // false leaves the notification showing while the service leaves the foreground, so a
            // paused track stays visible but the system may stop the service.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else {
            // Calling startForeground again with the same id updates the notification already
            // shown.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        String text = state == PlaybackState.Preparing ? getString(R.string.buffering)
                : playlist != null && playlist.name != null ? playlist.name : "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(state != PlaybackState.Paused)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // A tap reopens the screen that owns the playlist, on the track being played. A list that
        // a manager expanded has no class name: its id names the screen ("Podcast38868/...").
        String owner = playlist == null ? null : playlist.ownerClassName != null && playlist.ownerClassName.length() > 0
                ? playlist.ownerClassName : playlist.ownerName != null ? getPackageName() + "." + playlist.ownerName : null;
        // Without an owner the notification has no tap action.
        if (owner != null) {
            Intent intent = new Intent();
            intent.setClassName(this, owner);
            intent.putExtra("fromNotification", true);
            intent.putExtra("TRACK_INDEX", currentTrack);
            // CLEAR_TOP with SINGLE_TOP hands the intent to an open instance of the screen instead
            // of stacking a new one. NEW_TASK is needed to start an activity from a service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild update the one
            // PendingIntent's extras, so a tap carries the latest track index.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
