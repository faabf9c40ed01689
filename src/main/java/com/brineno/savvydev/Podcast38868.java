/*
 * Shows one podcast's episode list and drives playback, downloads, ringtone setting and track-info
 * dialogs for it. The playlist is either built here from resource arrays or loaded or expanded by
 * Podcast38868_PlaylistManager, whose broadcasts swap it in, merge it into the bound AudioService
 * and refresh the list adapter. onStart binds AudioService and AudioCacheService and registers
 * four local receivers, and onStop undoes both, so handlers check the service fields for null.
 * Menu and button actions mostly become Intents sent to those services, while CacheSyncTask
 * reconciles cache entries with files and player state in the background.
 */
package com.brineno.savvydev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.savvydev.CacheItem.CacheState;
import com.brineno.savvydev.Playlist.PlaylistSource;
import com.brineno.savvydev.Playlist.RepeatMode;
import com.brineno.savvydev.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast38868 extends AndromoActivity
        implements View.OnClickListener, AudioItemViewHolder.EpisodeClickListener,
        AudioItemViewHolder.ContextMenuListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdLoadListener
{
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentNavigation reachabilityChecker = new AndromoActivity.ParentNavigation();

    /**
     * Gates the "download" and "download and play" context entries in onCreateItemContextMenu.
     */
    private static boolean showCacheActions;

    /**
     * -1 means not resolved yet. onCreate fills it from LayoutHelper, and it is also passed to
     * LayoutHelper.getActivityLabel for share text.
     */
    int screenIndex = -1;
    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) waiting on a permission, -1 when
     * nothing is pending. setRingtoneWithPermission and requestWriteSettingsAndSet set it with
     * pendingTrackIndex; it is read when the settings screen returns (request 50) or the
     * permission dialog answers, and reset to -1 on refusal or completion.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track the pending ringtone request applies to; always set and cleared
     * to -1 together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Replaced in each onStart by the default play mode read from PodcastPreferences.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Last status or error text put in the track title view; saved under "StatusText" so onCreate
     * can show it again after recreation.
     */
    private String statusText;

    //
    // Member variables
    //
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. refreshAdapter or the
     * audio service connection use it once to play track 0, then clear it so playback is not
     * started twice.
     */
    private boolean autoStartPlayback;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Podcast38868.PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * The refresh action, kept only while the menu includes it (needsRefresh true);
     * startRefreshAnimation and stopRefreshAnimation expand and collapse its action view, and a
     * null value means the animation cannot run yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it once the item is built; saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh item; becomes true once the playlist is known to
     * be expandable, and is saved as "NeedRefreshAction".
     */
    private boolean needsRefresh;

    /**
     * Looked up lazily by setStatusText and set back to null in onStop and playTrackAt, so the
     * next lookup finds the view currently in the layout.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * One toast reused for repeat-mode messages, so a new message replaces the shown text instead
     * of queueing another toast.
     */
    private Toast toast = null;

    private int toolbarColor;
    private int initialColor = -536870913;
    private int initialAccentColor = -536870913;

    /**
     * The playlist this screen shows. It can be replaced by the manager's playlist on the LOADED
     * and EXPANDED broadcasts, or by the service's own playlist object when the ids match, and it
     * is handed on to the service and to the manager.
     */
    private Playlist playlist;
    private AudioCacheApi cacheSource;
    /**
     * True between onServiceConnected and onStop or a disconnect; serviceBinding covers the wait
     * before the connection arrives. Together they keep onStart from binding twice and let onStop
     * unbind in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the local binder in onServiceConnected and set to null only in onDestroy, so it can
     * still point at the service after onStop has unbound.
     */
    private AudioService audioService;
    /**
     * cacheBound and cacheBinding play the same role for the cache service; when already bound,
     * onStart only reselects and merges the cache files.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Non-null only while bound to the cache service; onStop and onServiceDisconnected clear it,
     * so each user checks it for null first.
     */
    private AudioCacheService cacheService;

    /**
     * These three flags gate the ringtone, notification and alarm context actions (groups 1 to 3);
     * all start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates both adding the share context entry (group 4) and handling it.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the menu or is removed.
     */
    private boolean shareMenuShown = true;

    /**
     * Root of the track-info dialog, inflated in onCreateDialog(2) and read by onPrepareDialog and
     * onSaveInstanceState to reach its text views and scroll view.
     */
    private View trackInfoView;
    /**
     * Current cache reconcile task; each service connection and each cache LOADED broadcast starts
     * a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Flipped on each blinker run to alternately show and hide the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Used to post dialog work to a later main-thread turn, after the dialog callback that asked
     * for it has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Scroll offset of the track-info text, captured in onSaveInstanceState and reapplied when
     * dialog 2 is prepared; reset to 0 whenever info for a new track is filled in.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts fill the info dialog. They are set by the metadata listener or
     * showTrackInfoDialog and saved and restored across recreation; any null or empty value hides
     * its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while dialog 3 shows; saved as "GettingTrackInfo" so the
     * fetch can start again after recreation, and cleared once the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata or stream-stats task; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Address of the last live stream whose stats query returned nothing; isNewBadHtml skips
     * querying that same address again. Written from the stats listener callback, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is on screen; restored from "ShowingTrackInfo" and used in
     * onCreate to ask for a zero max age when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation captured in onCreate, or -1 if no default display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none; played once by
     * refreshAdapter or the service connection, then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /// Broadcast Receivers

    // These receivers give us updated information from the audio services and loaders

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results. LOADED and EXPANDED both take the manager's current
         * playlist, set repeat to OFF and apply the shuffle mode, merge it into the bound service
         * and refresh the list; LOADED also sends a save request and EXPANDED also stops the
         * refresh animation. NOT_LOADED falls back to expanding the resources, and an
         * ERROR_EXPANDING status stops the animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced below, so it tests the old playlist: true
                // when the service has no playlist or one with the same id.
                boolean play = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = getShuffleMode();
                // Null when the manager has no playlist; then nothing in this branch changes.
                Playlist loaded = Podcast38868_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    {
                        // The do/while(false) block lets each early exit use break: no service, no
                        // playlist, or a service playlist with a different id leaves the service's
                        // playlist untouched.
                        Playlist newRemotePlaylist = playlist;
                        do {
                            if (audioService == null ||
                                    newRemotePlaylist == null) {
                                break;
                            }
                            Playlist localPlaylist = audioService.getPlaylist();
                            if (localPlaylist != null) {
                                Playlist.ensureInitialized();
                                // Unless this is the same playlist, carry over the current track
                                if (!localPlaylist.isSame(newRemotePlaylist)) {
                                    if (!localPlaylist.hasSameId(newRemotePlaylist)) {
                                        break;
                                    }
                                    // Worked case: the service's playlist has current index 3, but
                                    // the service plays an item that sits at index 5 of the new
                                    // list. areSame fails, indexOf finds 5 (or indexOfUri matches
                                    // by address if the item object differs), and the new list's
                                    // current index becomes 5. If nothing matches, -1 fails
                                    // isValidIndex and the new list keeps its own index.
                                    int currentRemoteIndex = localPlaylist.getCurrentIndex();
                                    // We assume that the track at the new index IS the track at the current index
                                    // unless the currently playing track does not match the current index
                                    if (currentRemoteIndex == -1 ||
                                            !AudioItem.areSame(
                                                    localPlaylist.getItem(currentRemoteIndex),
                                                    audioService.getCurrentItem()
                                            )) {
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null) {
                                            currentRemoteIndex = newRemotePlaylist.indexOf(currentTrack);
                                            if (currentRemoteIndex == -1) {
                                                currentRemoteIndex = newRemotePlaylist.indexOfUri(currentTrack.uri);
                                            }
                                        } else {
                                            currentRemoteIndex = -1;
                                        }
                                    }
                                    if (newRemotePlaylist.isValidIndex(currentRemoteIndex)) {
                                        newRemotePlaylist.setCurrentIndex(currentRemoteIndex);
                                    }
                                }
                                // Copies the live player state so rows show the same playing or
                                // paused status as the service.
                                newRemotePlaylist.playerState = audioService.getState();
                            }
                            // Reached when the service had no playlist, the same playlist, or one
                            // with the same id; playerType 2 is the value every call site in this
                            // class uses.
                            audioService.setPlaylist(newRemotePlaylist);
                            audioService.playerType = 2;
                        } while (false);
                    }

                    // Refresh the recyclerView
                    refreshAdapter();

                    // Only the LOADED path sends SAVE; the EXPAND command asks the manager to save
                    // after expanding instead.
                    savePlaylist();
                    // Hands the playlist to the service again when the pre-swap test found the
                    // service free or on this playlist.
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the go-to-current-track item reflects the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was available, so the resources are expanded instead; the
                // answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as the LOADED branch, but without sending a save request.
                boolean play = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                RepeatMode repeat = RepeatMode.OFF;
                ShuffleMode shuffle = getShuffleMode();
                Playlist expanded = Podcast38868_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    {
                        Playlist newRemotePlaylist = playlist;
                        do {
                            if (audioService == null ||
                                    newRemotePlaylist == null) {
                                break;
                            }
                            Playlist localPlaylist = audioService.getPlaylist();
                            if (localPlaylist != null) {
                                Playlist.ensureInitialized();
                                // Unless this is the same playlist, carry over the current track
                                if (!localPlaylist.isSame(newRemotePlaylist)) {
                                    if (!localPlaylist.hasSameId(newRemotePlaylist)) {
                                        break;
                                    }
                                    int currentRemoteIndex = localPlaylist.getCurrentIndex();
                                    // We assume that the track at the new index IS the track at the current index
                                    // unless the currently playing track does not match the current index
                                    if (currentRemoteIndex == -1 ||
                                            !AudioItem.areSame(
                                                    localPlaylist.getItem(currentRemoteIndex),
                                                    audioService.getCurrentItem()
                                            )) {
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null) {
                                            currentRemoteIndex = newRemotePlaylist.indexOf(currentTrack);
                                            if (currentRemoteIndex == -1) {
                                                currentRemoteIndex = newRemotePlaylist.indexOfUri(currentTrack.uri);
                                            }
                                        } else {
                                            currentRemoteIndex = -1;
                                        }
                                    }
                                    if (newRemotePlaylist.isValidIndex(currentRemoteIndex)) {
                                        newRemotePlaylist.setCurrentIndex(currentRemoteIndex);
                                    }
                                }
                                newRemotePlaylist.playerState = audioService.getState();
                            }
                            audioService.setPlaylist(newRemotePlaylist);
                            audioService.playerType = 2;
                        } while (false);
                    }

                    // Refresh the recyclerView
                    refreshAdapter();

                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager returned no playlist, so an expansion reply always
                // ends the refresh animation.
                stopRefreshAnimation();
            } else if ("com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status name sent by the manager; valueOf throws if it is not a PlaylistStatus
                // constant. Only ERROR_EXPANDING needs handling here.
                String statusString = intent.getStringExtra("com.brineno.savvydev.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: redraws rows on status changes, reports deletion of
     * files that belong to this playlist, restarts the reconcile task once either cache file has
     * loaded, and shows error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brineno.savvydev.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brineno.savvydev.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.brineno.savvydev.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.brineno.savvydev.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only for a deleted file whose address is in this playlist.
                String fromUri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null &&
                        playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast38868.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.brineno.savvydev.AudioCache.broadcast.LOADED".equals(action)) {
                // audio_cache.dat is the file selected in onStart and in the cache connection, and
                // Podcast38868_cache.dat is the one merged into it; either finishing its load
                // triggers a reconcile and a redraw.
                String filename = intent.getStringExtra("com.brineno.savvydev.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                                          filename.equals("Podcast38868_cache.dat"))) {
                    // Start the cacheSyncTask
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        // A fresh task each time, because an AsyncTask can be executed only once;
                        // the previous task is not cancelled here.
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.brineno.savvydev.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.brineno.savvydev.AudioCache.broadcast.ERROR".equals(action)) {
                // Null or empty messages are ignored.
                String errorMessage = intent.getStringExtra("com.brineno.savvydev.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast38868.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the list, seek bar and status from audio service broadcasts, but only while the
     * service plays this screen's playlist, so broadcasts about another playlist are dropped
     * before any action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.brineno.savvydev.broadcast.STATE_CHANGED".equals(action)) {
                // Force reevaluation of recyclerView items
                String state = intent.getStringExtra("com.brineno.savvydev.extra.STATE");
                int playerTypeExtra = intent.getIntExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brineno.savvydev.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and current track label
                if (seekBar != null) {
                    // Position in milliseconds; the seek bar progress uses the same unit and the
                    // label is formatted by TimeFormat.formatMillis. A missing extra reads as 0.
                    int position = intent.getIntExtra("com.brineno.savvydev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.formatMillis(position));
                    }
                }
            } else if ("com.brineno.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.brineno.savvydev.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.brineno.savvydev.broadcast.ERROR".equals(action)) {
                // Shown in the track title view and remembered in statusText for recreation.
                String errorText = intent.getStringExtra("com.brineno.savvydev.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brineno.savvydev.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brineno.savvydev.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /// Configuration

    @Override
    protected void setContentView() {
        // audio_main must contain the views looked up later: recycler, track_title, time_current
        // and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentNavigation with the "material" style.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38868_activity_title);
    }

    /**
     * Builds the string "podcast_event".
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_" +
                "event";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor)
    {
        // -1 means no swatch colour was found, so the previous toolbarColor is kept.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the progress shown while info loads;
     * onPrepareDialog fills in or starts work for both every time they show. Any other id goes to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                //
                // Show track info
                //
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a closed dialog is not reopened
                // after recreation.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                //
                // Handle getting track info
                //
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes dialog 3 so the next showDialog(3)
                // builds a fresh one; with no task running nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2, copies the trackInfo fields into the view, hiding each heading, line and text
     * trio whose value is null or empty. For dialog 3, starts the fetch for pendingTrackItem:
     * Shoutcast stats for live streams, asset metadata for bundled files, URL metadata otherwise;
     * each path ends by showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the previous scroll position of the info view
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the view has handled the new text,
                            // using the offset saved before recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Captured as a final local so the listeners below keep this track even if the field
            // is cleared or replaced meanwhile.
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream whose address just failed a stats query goes straight to the
                    // dialog with empty stats instead of asking again.
                    if (isNewBadHtml(track.uri)) {
                        pendingTrackItem = track;
                        ShoutcastStatsTask statsTask = new ShoutcastStatsTask(new ShoutcastStatsTask.Listener() {
                            @Override
                            public void onStatsLoaded(ShoutcastStats stats) {
                                if (stats == null) {
                                    // Remember the failing address so it is not queried again
                                    lastBadHtml = track.uri;
                                    // Empty stats make showTrackInfoDialog leave the stream
                                    // section blank.
                                    stats = ShoutcastStats.empty();
                                }
                                showTrackInfoDialog(track, stats);
                            }
                        });
                        // Stored so cancelling the progress dialog or destroying the activity can
                        // cancel the query.
                        trackInfoTask = statsTask;
                        statsTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfoDialog(track, ShoutcastStats.empty());
                    return;
                }
                pendingTrackItem = track;
                // Shared by the asset and URL loaders: a non-empty loaded title wins over the
                // playlist title, the stream section is cleared, the description comes from the
                // playlist item, and dialog 3 is replaced by dialog 2 with the scroll reset to 0.
                TrackInfoLoader.Listener metadataListener = new TrackInfoLoader.Listener() {
                    @Override
                    public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (track.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist.audioFolder;
                        // Example: audioFolder "audio" and uri "ep1.mp3" open the asset
                        // "audio/ep1.mp3"; a null or empty folder opens the uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfoDialog(track, ShoutcastStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{track.uri});
                return;
            }
            // No track to fetch, for instance after pendingTrackItem was cleared, so the progress
            // dialog is removed on a later turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /// Init / Deinit

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores dialog and refresh state from the bundle, reads the launch
        // extras, then either builds the playlist directly from resources or asks the playlist
        // manager for it. Service binding and receivers wait for onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up views
        setToolbarTitle(R.string.Podcast38868_activity_title);

        // Set up list
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (screenIndex == -1) {
            screenIndex = LayoutHelper.getLayoutStyle(this);
        }

        // Get previous settings and properties
        boolean restoredState = (savedInstanceState != null);
        // Becomes true when the saved state had the info dialog showing or a fetch in progress;
        // such a restore loads the playlist with a zero max age instead of one day.
        boolean trackInfoPending = false;
        if (restoredState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Restore expanding state
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Determine whether to start playback from argument
        Intent startIntent = getIntent();
        // A launch from the notification must not start playback again, and neither must a
        // recreation with saved state.
        boolean startedFromNotification = false;
        if (startIntent != null) {
            pendingAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        autoStartPlayback = (savedInstanceState == null && !startedFromNotification);

        // Make sure the playlist manager is ready
        if (!Podcast38868_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, expandable resources go through its LOAD command; otherwise
            // the playlist is built here from the four resource arrays under the fixed id
            // "Podcast38868/podcast_playlist_3", the same id expandPlaylist gives its placeholder
            // so hasSameId matches lists built either way.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38868_track_types,
                    R.array.Podcast38868_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Set TTL to 0 if track info is being restored
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Set up playlist if not expandable
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Podcast38868/podcast_playlist_3";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this,
                        R.array.Podcast38868_track_files,
                        R.array.Podcast38868_track_titles,
                        R.array.Podcast38868_track_descriptions,
                        R.array.Podcast38868_track_types);
                loadedBuilder.source = PlaylistSource.MANUAL;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = RepeatMode.OFF;
                loadedBuilder.activityClassName = "com.brineno.savvydev.Podcast38868_Episode";
                playlist = loadedBuilder.build();

                // Builds the adapter and may autostart playback if the service happens to be bound
                // already.
                refreshAdapter();
            }
        } else {
            // The manager is busy. On a fresh start expandability is computed here; on a restore
            // it came from the bundle.
            if (savedInstanceState == null) {
                // Not restoring, and we are in the middle of loading/expanding
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast38868_track_types,
                        R.array.Podcast38868_track_files);
            }
            // Resumes the refresh animation for an expansion already running; if the menu is not
            // built yet it starts once the item exists.
            if (Podcast38868_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set up audio controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.get();

        // Get display rotation
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is kept only when a default display exists.
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Binds both services, starts the cache service as well, and registers the four receivers.
     * Each step is guarded so a repeated onStart without onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Determine how we are getting and playing
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.brineno.savvydev.audio.action.START", null, this, AudioService.class);
            // Player type 2, the value every other call in this class gives the service.
            audioIntent.putExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.brineno.savvydev.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds;
            // BIND_ADJUST_WITH_ACTIVITY ties its importance to this activity's visibility.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound && cacheService != null) {
            // Already bound with no onStop in between: select the shared cache file again and
            // request the merge, as the cache connection does.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Podcast38868_cache.dat");
        }

        // Get broadcasts
        if (cacheReceiver == null) {
            // Registered with the local broadcast manager, so only broadcasts sent inside this
            // process arrive. onStop unregisters each receiver and sets its field to null, which
            // lets the next onStart register again.
            IntentFilter cacheFilter = new IntentFilter("com.brineno.savvydev.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.brineno.savvydev.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.brineno.savvydev.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.brineno.savvydev.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.brineno.savvydev.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.brineno.savvydev.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.brineno.savvydev.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.brineno.savvydev.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.brineno.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.brineno.savvydev.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.brineno.savvydev.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.brineno.savvydev.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.brineno.savvydev.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brineno.savvydev.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brineno.savvydev.Podcast38868.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart()
    {
        // Runs when returning from the background. For an expandable playlist it refreshes ads and
        // re-reads the manager's status: EXPANDED triggers a new expansion, SAVED a load with a
        // one-day max age, any other status nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast38868_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        // Saves the list position and player state to this activity's preferences each time it
        // leaves the foreground, then clears configRetained.
        super.onPause();

        // Always save the current list position and player state when leaving
        saveScrollPosition();

        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        // Tears down in order: save the playlist if the manager is idle, cancel the reconcile
        // task, unbind the player, detach the adapter from the cache, ask the cache service to
        // save, unbind it, unregister all receivers, drop cached views and stop the refresh
        // animation.
        super.onStop();

        // Save the current playlist
        if (playlistExpandable && !Podcast38868_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache sync if running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Disconnect the adapter from the cache
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        // Detached before the cache service is unbound and cacheService is set to null below.
        if (adapter != null) {
            adapter.setCacheApi(null);
        }

        // Tell the service to save the cache, we may be backgrounding
        AudioCacheService.requestSave(this, cacheService);

        // Unbind from the audio cache service
        if (cacheBound || cacheBinding) {
            // The save was requested just above while cacheService was still set; after this block
            // it is null.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Stop receiving broadcasts
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up views
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // Cancels any pending info fetch before the activity goes away; audioService is dropped
        // because its binding already ended in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /// Saved Instance

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores dialog, fetch, refresh and status state under the keys onCreate reads back; names
        // such as "LastBad7Html" must match exactly on both sides.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read only while the dialog is shown; otherwise no TrackInfoScrollY
                // entry is written and onCreate falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Make sure playlist expansion status is properly restored
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /// Ads

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.get();
    }

    /// Options Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, keeps or removes the share and refresh items, then lets the
        // superclass add its own items.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh requested before the menu existed (refreshing true) starts animating now that
        // the item is known.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is visible only when the service plays a playlist with this playlist's id
        // and this playlist has a current index.
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isSame = playlist.hasSameId(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isSame && currentTrack != -1) {
                    visible = true;
                }
            }
            gotoCurrent.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // Share text, in order of preference: the service's now-playing text plus the current
            // item's address; else the described current playlist item; else the screen label
            // wrapped in listening_to.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no_track text counts as having no title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            LayoutHelper.getActivityLabel(this, screenIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffle = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode repeat = RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode repeat = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode repeat = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // The list position is saved first so refreshAdapter can restore it once the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isSame = playlist.hasSameId(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isSame && currentTrack != -1) {
                        // The playlist is published through the manager before the episode screen
                        // starts with the index; CLEAR_TOP reuses an existing episode screen and
                        // closes those above it.
                        intent = new Intent(this, Podcast38868_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast38868_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                // Reached when no current track of this playlist is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // The stop action name comes from the service, and startService delivers it as
                    // a command even though the activity is bound.
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /// Context Menu

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for a row. Group ids select the action in
        // onContextItemSelected and the item id carries the track index. Track info comes first
        // for a real item, playback and cache entries need the cache service, and share comes last
        // when enabled.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Every playback and cache entry needs the bound cache service. Without it only the share
        // entry can be added after the track info one.
        if (cacheService != null) {
            boolean isCurrentTrack;
            // Determine whether we can cache or stream tracks
            boolean canCache = (item != null && item.isRemote() &&
                    !item.isStreamOnly() &&
                    !cacheService.isDownloaded(item.uri));
            // canCache holds for a remote, not stream-only item that is not downloaded; it gets
            // download, cancel, stream, pause, stop and rewind entries by cache state. Any other
            // item (local, stream-only or downloaded) gets play, pause, stop, rewind and delete
            // entries by player state.
            if (canCache) {
                if (showCacheActions) {
                    CacheState downloadState = cacheService.getState(item.uri);
                    // Download entries appear only when the item is not queued, downloading,
                    // downloaded or playing, and download-and-play is also left out while it is
                    // streaming.
                    boolean canDownload = downloadState != CacheState.QUEUED
                            && downloadState != CacheState.DOWNLOADING
                            && downloadState != CacheState.DOWNLOADED
                            && downloadState != CacheState.PLAYING;
                    if (canDownload) {
                        if (cacheService.getState(item.uri) !=
                                CacheState.STREAMING) {
                            menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }
                if (cacheService.getState(item.uri) ==
                        CacheState.DOWNLOADING) {
                    menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                CacheState streamState = cacheService.getState(item.uri);
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = streamState != CacheState.STREAMING
                        && streamState != CacheState.DOWNLOADING
                        && streamState != CacheState.DOWNLOADED
                        && streamState != CacheState.PLAYING;
                if (canStream) {
                    menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
                }
                // The row is the current track when this playlist has the service playlist's id
                // and the row is its current index.
                isCurrentTrack = audioService != null
                        && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() ||
                        audioService.isPaused())) {
                    menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                    // Rewind appears with a positive playback position, or in the else branch when
                    // the cache holds saved progress for the item.
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    // Start over from a saved position
                    menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
            } else {
                isCurrentTrack = audioService != null
                        && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                // This branch reads the state from the playlist, which the playlist merge copied
                // from the service, rather than asking the service.
                AudioService.PlaybackState state = playlist.playerState;
                // Play is offered unless this very row is already playing.
                if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    // Start over from a saved position
                    menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the cache holds a downloaded copy.
                if (item != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the index
        int index = item.getItemId();
        // Items added with id -1 are left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Do the action based on the group
        switch (item.getGroupId()) {
            case 1: {
                // Set Ringtone
                if (ringtoneEnabled) {
                    // Without WRITE_SETTINGS the system settings page is requested first; the
                    // chosen type travels on as request code 1, 2 or 3.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsAndSet(1, index);
                    }
                }
                break;
            }
            case 2: {
                // Set Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsAndSet(2, index);
                    }
                }
                break;
            }
            case 3: {
                // Set Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsAndSet(3, index);
                    }
                }
                break;
            }
            case 4: {
                // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Falls back to the screen label when describeTrack gives an empty
                            // string.
                            String description = describeTrack(track);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        LayoutHelper.getActivityLabel(this, screenIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                // Show info
                if (playlist != null) {
                    AudioItem info = playlist.getItem(index);
                    if (info != null) {
                        // Stored before showDialog(3), because onPrepareDialog starts the fetch
                        // from pendingTrackItem.
                        pendingTrackItem = info;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Download and play individual item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Local items and live streams are not offered for download.
                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                        // A fresh request code per request keeps each pending play intent
                        // distinct.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent play = buildPlayPendingIntent(this,
                                playlist,
                                index, audioItem.title,
                                requestCode);
                        if (play != null) {
                            // With the cache service bound the download is requested directly
                            // along with the play intent; otherwise a DOWNLOAD command carrying
                            // AUTOPLAY and the intent starts the service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, play);
                            } else {
                                Intent cacheIntent = new Intent("com.brineno.savvydev.AudioCache.action.DOWNLOAD", null,
                                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brineno.savvydev.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.brineno.savvydev.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brineno.savvydev.extra.AUTOPLAY_INTENT", play);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download individual item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent cacheIntent = new Intent("com.brineno.savvydev.AudioCache.action.DOWNLOAD", null,
                                                             getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brineno.savvydev.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.brineno.savvydev.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel individual download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Group 14 has no break, so streaming falls through to play the item with playTrackAt.
            case 14: {
                // Stream individual item
            }
            case 15: {
                // Start playing individual item
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && playlist != null &&
                        (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    // Only the current track of the service's matching playlist can be paused;
                    // sticky is set before the pause command is sent.
                    audioService.playerType = 2;
                    audioService.setSticky(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null &&
                        (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.playerType = 2;
                    audioService.setSticky(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case 18: {
                // Rewind to start
                if (audioService != null && playlist != null) {
                    // Worked case: rewinding the playing row seeks the service to 0 and clears its
                    // saved cache progress; rewinding another row only clears its saved progress.
                    // The list redraws only when something was reset.
                    boolean stopped = false;
                    if ((playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.playerType = 2;
                        audioService.setSticky(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        stopped = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        stopped = true;
                    }
                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete individual item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes through the bound service, or a DELETE command when
                        // unbound; the DELETED broadcast then reaches the cache receiver.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.brineno.savvydev.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brineno.savvydev.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group consumes the selection, even when a guard skipped the action.
        return true;
    }

    /// Activity Result

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 50 is the write-settings page opened by requestWriteSettingsAndSet. Its
            // result code is not used; the permission is checked again instead.
            case 50: {
                // Check if granted
                if (canWriteSettings()) {
                    // Continue with the pending request
                    if (pendingRequestCode != -1 &&
                            pendingTrackIndex != -1) {
                        // Continues with the storage permission step for the remembered type and
                        // index.
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Not granted - clear pending
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /// Permissions requests

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the ringtone type codes passed to requestPermissions; the
            // track comes from pendingTrackIndex, which was set before the request.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /// OnClickListener

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            case R.id.play: {
                // Play track
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                            null, this, audioService.getClass());
                    intent.putExtra("com.brineno.savvydev.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                // Pause track
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                // Stop track
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // When the service plays this playlist it gets the previous command; otherwise only
            // the local current index moves and the list redraws, and nothing plays.
            case R.id.prev: {
                // Rewind or play previous track
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Same split as previous: a next command to the service, or a MANUAL local advance
            // with a redraw.
            case R.id.next: {
                // Skip to next track
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Simply advance the requested track
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                ShuffleMode shuffle = getShuffleMode();
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    shuffle = ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffle = ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                }
                break;
            }
            case R.id.indicator_repeat: {
                RepeatMode repeat = RepeatMode.OFF;
                switch (repeat) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onEpisodeSelected(final int index) {
        // Negative indexes stand for no valid row and are ignored.
        if (index < 0) {
            return;
        }

        final Intent intent = new Intent(this, Podcast38868_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The playlist is published through the manager before the ad is shown; StartActivityTask
        // then opens the episode screen for the index.
        Podcast38868_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.showAdThen(this, new StartActivityTask(this, intent));
    }

    /// Actions

    private void refreshAdapter() {
        // Creates the adapter on first call or pushes the new playlist and cache into the existing
        // one, restores the saved list position, then handles a one-time autoplay.
        if (recyclerView == null) {
            return;
        }
        // Initialize adapter if not set
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new EpisodeListAdapter(this, this, this, playlist, cacheService));
        } else {
            // Refresh the adapter
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheApi(cacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                // Don't autoplay if already playing
                boolean isSame = playlist.hasSameId(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !isSame): a stopped service always takes
                // the autoplay, a paused one only when paused on another playlist. Example: paused
                // on this same playlist, nothing restarts. The pending index is consumed either
                // way.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSame) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoStartPlayback = false;
            } else if (autoStartPlayback) {
                // Don't autoplay if already playing
                boolean isSame = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
                autoStartPlayback = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode given to playlists built here and to those received from the
     * manager.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private boolean canWriteSettings() {
        boolean granted = false;
        // Before Android 6.0 WRITE_SETTINGS is granted at install time, so true is returned
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * Second step of setting a ringtone: records the request, then checks WRITE_EXTERNAL_STORAGE.
     * If missing, it shows a rationale or requests it with the type code as request code, and
     * onRequestPermissionsResult finishes; if held, it dispatches at once and clears the pending
     * pair.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses pendingRequestCode, which still holds the type code
                                        // recorded above.
                                        ActivityCompat.requestPermissions(Podcast38868.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission
            switch (requestCode) {
                case 1: {
                    setTrackAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when settings cannot be written: explains why, then opens the system
     * write-settings page for this package with request 50; declining or cancelling clears the
     * pending pair.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.brineno.savvydev"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by which; back or an outside touch
     * goes to cancelListener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(Podcast38868.this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone device for the ringtone type; each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the audio folder and the RingtoneManager type.
     */
    private void setTrackAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.brineno.savvydev.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.brineno.savvydev.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra("com.brineno.savvydev.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /// Settings

    private void setRepeatMode(RepeatMode repeat, String message) {
        // Applies the mode to the service and the playlist, saves its name under REPEAT_MODE, and
        // shows message in the reused toast when non-empty.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences settings = getSharedPreferences(
                "com.brineno.savvydev.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously, so the preference is stored before the method
                // returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // If the menu item does not exist yet, only the request is remembered for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            // Start once the menu item exists
            refreshing = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Sends the manager's EXPAND command for the four track resource arrays, saving the result to
     * Podcast38868_playlist.json. An empty playlist with the same id and settings is published
     * first as the manager's current playlist, and the refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
     */
    private void expandPlaylist() {
        Intent expandCommand = new Intent("com.brineno.savvydev.Podcast38868.PlaylistManager.action.EXPAND", null,
                                            getApplicationContext(),
                                            Podcast38868_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Podcast38868/podcast_playlist_3";
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.activityClassName = "com.brineno.savvydev.Podcast38868_Episode";
        Playlist emptyPlaylist = builder.build();
        Podcast38868_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        expandCommand.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38868_track_files);
        expandCommand.putExtra("com.brineno.savvydev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38868_track_titles);
        expandCommand.putExtra("com.brineno.savvydev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38868_track_descriptions);
        expandCommand.putExtra("com.brineno.savvydev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38868_track_types);
        expandCommand.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME",
                "Podcast38868_playlist.json");
        expandCommand.putExtra("com.brineno.savvydev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandCommand);
        startRefreshAnimation();
    }

    private void restoreScrollPosition() {
        // Reads the per-activity listIndex written by saveScrollPosition; 0 when none was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int scrolledTo = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrolledTo);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        // Get the current scroll position
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, when no row is fully visible such as with an empty list, is stored as 0.
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                // The player state name and current index are stored alongside when a playlist
                // exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Compares ids, so a rebuilt playlist with the same id still counts as playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.hasSameId(audioService.getPlaylist()));
    }

    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Builds "title (album, artist, date) uri" and wraps it in listening_to. Example: title "Ep
     * 1", album "A", no artist and a year give "Ep 1 (A, <date>) <uri>"; with only a year no comma
     * precedes the date. An empty title gives just the address.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (hasYear) {
                                Date date = DateParser.parse(year);
                                title += DateUtils.formatDateTime(this, date.getTime(),
                                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                description = title;
                description += track.uri;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    description = track.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing telephony service counts as a phone; PHONE_TYPE_NONE marks a device without voice
     * calls, which is refused the ringtone type.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return true;
        }
        return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return name;
    }

    private void showTrackInfoDialog(final AudioItem track,
                                     final ShoutcastStats shoutcast) {
        // The fetch state is cleared at once, but the dialog swap is posted because callers run
        // inside listener or onPrepareDialog callbacks.
        this.trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // Null or the very object ShoutcastStats.empty() returns means no stream data:
                    // only the playlist title shows and the stream section is blank.
                    if (shoutcast == null || shoutcast == ShoutcastStats.empty()) {
                        shoutcastInfo = "";
                        trackInfoTitle = track.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        String title = shoutcast.getStreamTitle();
                        if (title.length() > 0) {
                            // A non-empty stream title goes two lines below the track title.
                            trackInfoTitle = track.title + newLine + newLine + shoutcast.getStreamTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A nonzero status reads as online. The stream block has five lines:
                        // status, current and unique listeners, peak, max, then bitrate.
                        String status = getString(shoutcast.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastInfo = status + newLine;
                        String shoutcastListeners = getString(
                                R.string.metadata_current_listeners,
                                shoutcast.currentListeners, shoutcast.uniqueListeners);
                        shoutcastInfo += shoutcastListeners + newLine;
                        String shoutcastPeak = getString(R.string.metadata_peak_listeners,
                                shoutcast.peakListeners);
                        shoutcastInfo += shoutcastPeak + newLine;
                        String shoutcastMax = getString(R.string.metadata_max_listeners,
                                shoutcast.maxListeners);
                        shoutcastInfo += shoutcastMax + newLine;
                        String shoutcastBitRate = getString(R.string.metadata_bitrate,
                                shoutcast.bitrate);
                        shoutcastInfo += shoutcastBitRate;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * True for any non-null address except the one that last failed a stats query.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Asks the manager to load Podcast38868_playlist.json with ttlMillis as the max age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long ttlMillis) {
        Intent intent = new Intent("com.brineno.savvydev.Podcast38868.PlaylistManager.action.LOAD", null,
                                    this, Podcast38868_PlaylistManager.class);
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME",
                "Podcast38868_playlist.json");
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ttlMillis);
        startService(intent);
    }

    private void playTrackAt(int index) {
        // Moves the playlist's current index, then plays the adapter's item at that index through
        // the service. Nothing is sent when the adapter or service is missing or the index gives
        // no item.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem track = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setSticky(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
            intent.putExtra("com.brineno.savvydev.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // A saved cache position of 0 or more is passed as SEEK_TO so playback resumes
                // there.
                int seekPos = cacheService.getProgress(track.uri);
                // Resume from the cached position
                if (seekPos >= 0) {
                    intent.putExtra("com.brineno.savvydev.extra.SEEK_TO", seekPos);
                }
            }
            startService(intent);
            trackTitleView = null;
            // Binds with the play intent when the binding was lost; serviceBinding then keeps
            // onStart from binding again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                                int trackIndex, String collectionName,
                                                int requestCode) {
        // No flags: a distinct requestCode is what keeps separate pending intents
        // apart.
        Intent play = buildPlayIntent(context, playlist, trackIndex, collectionName);
        return PendingIntent.getService(context, requestCode,
                                                            play, 0);
    }

    /**
     * Builds the PLAY command for AudioService with the track index, playlist id, manager key
     * prefix and an optional title, plus a pending LOAD intent for Podcast38868_playlist.json with
     * its own request code.
     */
    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist,
                                          int trackIndex,
                                          String collectionName) {
        Intent intent = new Intent("com.brineno.savvydev.audio.action.PLAY", null,
                                    context, AudioService.class);
        intent.putExtra("com.brineno.savvydev.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.brineno.savvydev.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.brineno.savvydev.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38868_PlaylistManager.getKeyPrefix());
        if (collectionName != null && !collectionName.isEmpty()) {
            intent.putExtra("com.brineno.savvydev.extra.TITLE", collectionName);
        }
        Intent managerIntent = Podcast38868_PlaylistManager.createLoadIntent(
                context, "Podcast38868_playlist.json");
        PendingIntent pendingManager = PendingIntent.getService(context, IdGenerator.nextId(),
                                                                managerIntent, 0);
        intent.putExtra("com.brineno.savvydev.extra.PLAYLIST_LOAD_INTENT",
                pendingManager);
        return intent;
    }

    /**
     * Publishes the playlist to the manager first, then sends SAVE for Podcast38868_playlist.json.
     */
    private void savePlaylist() {
        Intent saveCommand = new Intent("com.brineno.savvydev.Podcast38868.PlaylistManager.action.SAVE", null,
                this, Podcast38868_PlaylistManager.class);
        saveCommand.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME",
                "Podcast38868_playlist.json");
        Podcast38868_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveCommand);
    }

    /// Services

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the app's LocalBinder, holding a reference to the running service.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            // Connect the current playlist to the player
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this playlist; a service on the same id gives its own
                // playlist to this screen and the adapter, so both work on one object. A different
                // id leaves both untouched.
                if (serviceList == null ||
                        serviceList.size() == 0) {
                    // Assume this is the correct podcast list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setSticky(true);
                } else if (playlist.hasSameId(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 2;
                    audioService.setSticky(true);
                    EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Start the cacheSyncTask
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Start playing as needed
                if (pendingAutoPlayTrack >= 0) {
                    // Plays the pending index or track 0 once; both flags are cleared so
                    // refreshAdapter does not start it again.
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoStartPlayback = false;
                } else if (autoStartPlayback) {
                    playTrackAt(0);
                    autoStartPlayback = false;
                }
            }
            // Rebuilt so go-to-current-track reflects the service's playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            // Load the cache files
            cacheService.setCurrentFile("audio_cache.dat");
            // The shared audio_cache.dat was selected just before, and merging is requested from
            // Podcast38868_cache.dat; a LOADED broadcast for either name later restarts
            // reconciling.
            cacheService.requestMergeAndDelete("Podcast38868_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.hasSameId(audioService.getPlaylist())) {
                    // Keeps the player sticky while the service plays this playlist.
                    audioService.setSticky(true);
                }
            }

            // Connect the adapter to the cache
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(cacheService);
            }

            // Start the cacheSyncTask
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                // Reconciles now that the cache can be reached.
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter is detached as well, since the service it used is gone.
            cacheBound = false;
            cacheService = null;

            // Disconnect the adapter from the cache
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible.
     */
    private BlinkTask blinker = new BlinkTask(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ?
                                View.VISIBLE :
                                View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Refreshes the seek bar and time label from the service and reposts itself every second while
     * playing; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.formatMillis(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    // Cache Sync Task

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Reconciles each track's cache entry with files and playback on a worker thread. A
         * downloaded entry whose file is not found is unpinned; a DOWNLOADED state without the
         * downloaded flag is pinned if the file exists, else reset to NONE. With the player bound
         * it also resumes queued downloads, stops stale PLAYING or STREAMING states and marks the
         * current track. Returns true when anything changed.
         */
        @Override
        protected Boolean doInBackground(Void... args) {
            // A local copy, because onStop nulls the field on the main thread while this runs.
            final AudioCacheService cacheService = Podcast38868.this.cacheService;
            boolean anyChanged = false;
            if (playlist != null && cacheService != null) {
                // Files are only looked for on external storage; when this is false, filesExist
                // stays false and a downloaded entry is unpinned.
                boolean onSDCard = CachePreferences.useExternalStorage();
                boolean resumeQueued = CachePreferences.resumeQueuedDownloads();
                if (audioService != null) {
                    boolean isPlayingThis = playlist.hasSameId(audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isPlayingThis) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        // An empty item matches no track, so no row counts as current when the
                        // service plays another playlist.
                        currentTrack = AudioItem.empty();
                    }
                    boolean matches;
                    String sourceUri;
                    int n = playlist.size();
                    // The loop stops early once onStop cancels the task.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            sourceUri = track.uri;
                            matches = track.isSameAs(currentTrack);
                            if (cacheService.hasItem(sourceUri)) {
                                CacheItem cacheItem = cacheService.getItem(sourceUri);
                                if (cacheItem.downloaded) {
                                    boolean filesExist = false;
                                    if (onSDCard &&
                                            cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getCachePath(cacheItem.fileName));
                                        filesExist = file.exists();
                                    }
                                    if (!filesExist) {
                                        cacheService.setPinned(sourceUri, false);
                                        anyChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean filesExist = false;
                                        if (onSDCard &&
                                                cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(cacheService.getCachePath(cacheItem.fileName));
                                            filesExist = file.exists();
                                        }
                                        if (filesExist) {
                                            cacheService.setPinned(sourceUri, true);
                                        } else {
                                            cacheService.setState(sourceUri, CacheState.NONE);
                                        }
                                        anyChanged = true;
                                    }
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued downloads restart only with the resume preference on, and
                                // only for remote, non-live items.
                                if (resumeQueued && cacheState == CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false);
                                    }
                                } else if (cacheState == CacheState.PLAYING||
                                        cacheState == CacheState.STREAMING) {
                                    // Stop any playback state that no longer belongs to the current track
                                    if (!isPlayingThis || !matches) {
                                        cacheService.setState(sourceUri, CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingThis && matches) {
                                // Show the correct status for streaming or downloaded file
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(sourceUri, CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(sourceUri, CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                } else if (audioService.isPaused()) {
                                    // Show pause during playback
                                    cacheService.setState(sourceUri, CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player bound only the file checks run.
                    String sourceUri;
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            sourceUri = track.uri;
                            if (cacheService.hasItem(sourceUri)) {
                                CacheItem cacheItem = cacheService.getItem(sourceUri);
                                if (cacheItem.downloaded) {
                                    boolean filesExist = false;
                                    if (onSDCard &&
                                            cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getCachePath(cacheItem.fileName));
                                        filesExist = file.exists();
                                    }
                                    if (!filesExist) {
                                        cacheService.setPinned(sourceUri, false);
                                        anyChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean filesExist = false;
                                        if (onSDCard &&
                                                cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(cacheService.getCachePath(cacheItem.fileName));
                                            filesExist = file.exists();
                                        }
                                        if (filesExist) {
                                            cacheService.setPinned(sourceUri, true);
                                        } else {
                                            cacheService.setState(sourceUri, CacheState.NONE);
                                        }
                                        anyChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return anyChanged;
        }

        /**
         * Redraws the list only when the sync changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Refresh drawables after syncing
            if (!isCancelled() && result && recyclerView != null) {
                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        public CacheSyncTask() {
        }

    }

}
