/*
 * Drives a screen that lists one fixed set of audio tracks and controls their playback through a
 * bound AudioService, with AudioCacheService handling downloads. onCreate builds the playlist
 * straight from resource arrays. When the track list is expandable, it instead asks the playlist
 * manager service to load or expand it, and the result arrives as a local broadcast in
 * PlaylistManagerReceiver, which swaps in the new Playlist, syncs it to the audio service and
 * refreshes the RecyclerView. onStart binds the audio service and registers three local receivers,
 * and onStop undoes both, so service updates reach the UI only between those calls. Shuffle and
 * repeat modes are kept in step across SharedPreferences, the activity's playlist and the
 * service's playlist.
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
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own listener for the playlist
 * adapter's row clicks, context menus and ad loads; refreshRecycler passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio593593
        extends AndromoActivity
        implements
        View.OnClickListener,
        AudioItemViewHolder.EpisodeClickListener,
        AudioItemViewHolder.ContextMenuListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.AdLoadListener {
    private static boolean featureEnabled = true;
    /**
     * Static, so it is shared by every instance of this screen; isParentReachable asks it whether
     * the parent can be reached in the "material" style.
     */
    private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();
    /**
     * Set only by onToolbarSwatchReady when the swatch is not -1, and used there as the background
     * of the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Text last written to the track title view by setTrackTitle. It is kept even when the view
     * cannot be found, so onSaveInstanceState can store it and onCreate can put it back. Several
     * places compare it with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Null until audioServiceConnection connects, and set back to null in onDestroy. Nearly every
     * use checks for null first or goes through isPlayingCurrentList, which does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the context menu actions for download, delete and cancel either fall back
     * to starting AudioCacheService with an explicit intent or do nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a reconciliation pass never outlives the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its child views, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState, restored in
     * onCreate and applied with a posted scrollTo in onPrepareDialog. showTrackInfo resets it to 0
     * for a new item.
     */
    int trackInfoScrollY;
    /**
     * These six trackInfo fields hold the text for the track info dialog. fillTrackInfo writes
     * them, the bundle carries them across recreation, and onPrepareDialog hides each section
     * whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is open. It is saved as a
     * parcelable, and a restored non-null value makes onCreate treat track info as requested.
     */
    AudioItem pendingItem;
    /**
     * The running metadata loader. Cancelling progress dialog 3 or destroying the activity cancels
     * it, and its callbacks clear it when they finish.
     */
    TrackInfoLoader infoTask;
    /**
     * isNewHtml reports a uri equal to this value as not new. It is saved and restored with the
     * instance state.
     */
    volatile String lastHtml;
    /**
     * True when the track resource arrays need expanding by the playlist manager. In that case the
     * playlist arrives by broadcast, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
     * refreshRecycler and onServiceConnected first sees both a playlist and a service consumes it,
     * so track 0 starts at most once.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while needRefresh keeps the refresh item in the menu. Expanding its action
     * view is how showRefreshMenu shows progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshMenu call made before the options menu existed. onCreateOptionsMenu
     * replays it, and it also survives recreation through the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the
     * playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True from the moment showTrackInfo posts dialog 2 until the user presses OK or cancels it.
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi pendingLoader;
    /**
     * The view fields from here on are looked up lazily by id and cached. onStop sets titleView
     * and seekBar back to null so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it through AppInfo.getAppLabel. It is used to fetch the app name
     * for share text when no track text is available.
     */
    int appLabel;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) of a sound request that is waiting on a
     * permission. -1 means none, and every exit path of the permission flow resets it.
     */
    private int pendingRequestCode;
    /**
     * Playlist index of the item whose sound is being set. onRequestPermissionsResult reads it
     * because the platform result carries only the request code.
     */
    private int pendingRequestExtra;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode streamType;
    /**
     * Created on first use by showToast and then reused.
     */
    private Toast toast;
    /**
     * applyThemeColors sets both colors. The indicator updaters use primaryColor for an active
     * shuffle or repeat state and secondaryColor for an inactive one.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound tracks a live connection and bindRequested tracks a bindService call that may
     * not have connected yet. onStart binds only when both are false, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These five flags gate the matching context menu and options menu entries. All start true
     * here and nothing in this class changes them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Phase of the paused-time blink; it flips on each BlinkTask tick.
     */
    private boolean titleVisible;
    /**
     * Created when the activity is constructed. Loader callbacks post dialog changes through it so
     * they run on that thread's looper.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra. -1 means none, and it is reset
     * to -1 once used.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private BlinkTask blinkTask;
    private Runnable progressRunnable;

    /**
     * Connections and runnables are built here because each one reads and writes this instance's
     * fields.
     */
    public Audio593593() {
        appLabel = -1;
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
        streamType = PlayMode.STREAM;
        toast = null;
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        titleVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to LocalBinder and the service is taken from its reference.
                // audioService can still end up null, and every step below allows for that.
                audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
                serviceBound = true;
                updateControls();
                // A service paused on this same list starts the blinking time at once. Otherwise
                // the paused state would show only after the next STATE_CHANGED broadcast.
                if (audioService != null && isPlayingCurrentList()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
                // The two lists are reconciled here. If the service already holds a non-empty list
                // with the same id, the activity adopts the service's instance so both share one
                // current index and shuffle order. If the service holds no list or an empty one,
                // it is given the activity's list. A list with a different id is left untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.hasSameId(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // startPosition and the resume flag are reset before any play request
                            // this screen may send next.
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    }
                    // A track named in the launch intent takes priority over auto-playing track 0.
                    // As in refreshRecycler, it starts only if the service is stopped, or paused on
                    // another list. Both flags are cleared so refreshRecycler does not start
                    // playback a second time.
                    boolean mayPlay = audioService.isStopped()
                            || audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        // For example, with autoPlayTrack 3 while the service plays another list,
                        // mayPlay is false. Nothing starts, yet the index is still discarded, so a
                        // later reconnect does not replay it.
                        if (mayPlay)
                            playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayPlay)
                            playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
                // Mode indicators are redrawn last because getShuffleMode and getRepeatMode fall
                // back to the playlist just settled above.
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag changes here; audioService keeps its last reference until
                // onDestroy.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // On connect, the cache service gets audio_cache.dat as its current file, and this
                // screen's own cache file name is passed to requestMergeAndDelete.
                audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.requestMergeAndDelete("Audio593593_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // pendingLoader is dropped along with the connection flag.
                pendingLoader = null;
            }
        };
        // Blinks the current time while playback is paused.
        blinkTask = new BlinkTask(new Runnable() {

            @Override
            public final void run() {
                // Each run switches the current-time view between VISIBLE and INVISIBLE.
                // INVISIBLE keeps the view's space, so the row does not shift. titleVisible
                // records which state comes next, and hideTitleBlink forces the view back to
                // VISIBLE.
                if (currentTimeView != null) {
                    int visibility;
                    TextView textview;
                    if (titleVisible)
                        visibility = View.VISIBLE;
                    else
                        visibility = View.INVISIBLE;
                    textview = currentTimeView;
                    textview.setVisibility(visibility);
                    titleVisible = !titleVisible;
                }
            }
        });
        progressRunnable = new Runnable() {

            @Override
            public final void run() {
                // Updates the seek bar and time label once and reposts itself after one second
                // only while the service reports playing. The loop therefore ends by itself after
                // a pause or stop, and updateControls restarts it.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // A position of -1 means the service has none. The label then shows 0:00
                        // instead of a formatted negative time.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormat.formatMillis(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds "title (details)" from the non-empty artist, album and year, then adds the uri after
     * a space when it is shareable. With no title it uses the uri alone. The result is always
     * wrapped in the listening_to string, so even a null item returns that string with an empty
     * detail.
     */
    private String describeItem(AudioItem audioitem) {
        String detail = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                else
                    hasArtist = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                else
                    hasAlbum = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                else
                    hasYear = false;
                // Example: title "Song", no artist, album "A", year "1999" takes the middle branch
                // and gives "Song (A, 1999)". With only a year it gives "Song (1999)". With all
                // three missing no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = title + " (";
                    if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasAlbum)
                            withDetails = withDetails + ", " + album;
                        if (hasYear)
                            withDetails = withDetails + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            withDetails = withDetails + year;
                    } else {
                        withDetails = withDetails + album;
                        if (hasYear)
                            withDetails = withDetails + ", " + year;
                    }
                    title = withDetails + ")";
                }
                // Title is known to be non-empty here, so the uri is always separated from it by
                // one space.
                if (audioitem.hasShareableUri()) {
                    String prefix = title;
                    if (title.length() > 0)
                        prefix = title + " ";
                    detail = prefix + audioitem.uri;
                } else {
                    detail = title;
                }
            } else {
                // A track with no title falls back to its uri, and with neither the detail stays
                // empty.
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0) {
                    detail = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, detail);
    }

    /**
     * Entry point once WRITE_SETTINGS is available. The request is stored in the pending fields
     * first. Without storage permission it shows a rationale dialog or asks the platform directly,
     * and onRequestPermissionsResult finishes the job. With permission already granted it calls
     * setRingtone at once and clears the pending fields.
     */
    private void requestPermissionThenSet(int menuGroup, int index) {
        pendingRequestCode = menuGroup;
        pendingRequestExtra = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            // Any choice other than positive, or cancelling the dialog, drops the
                            // pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The menu group is the request code, so
                                // onRequestPermissionsResult's switch maps it back to the ringtone
                                // type.
                                ActivityCompat.requestPermissions(Audio593593.this, new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }

                });
                return;
            }
            // With no rationale needed, the system prompt is shown directly. The pending fields
            // stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] {
                permission
            }, menuGroup);
            return;
        }
        // A group outside 1 to 3 falls through and sets nothing, but the pending fields are still
        // cleared below.
        switch (menuGroup) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, limited to the given age.
     * onCreate passes 0 when track info was showing or being fetched and 86400000 ms (24 hours)
     * otherwise, and onRestart passes 24 hours. PlaylistManagerReceiver handles the broadcasts
     * that follow.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.brineno.savvydev.Audio593593.PlaylistManager.action.LOAD", null, this, Audio593593_PlaylistManager.class);
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME", "Audio593593_playlist.json");
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * ShoutcastStats.empty() is compared by reference. Only a stats object other than that one
     * builds the stats text. Artist, album and year are always cleared here, so onPrepareDialog
     * hides those three sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastStats shoutcast) {
        String stats;
        if (shoutcast != null && shoutcast != ShoutcastStats.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio" with stream title "Song" gives "Radio", a blank line,
            // then "Song". An empty stream title leaves just "Radio".
            trackInfoTitle = shoutcast.getStreamTitle().length() > 0
                    ? item.title + newline + newline + shoutcast.getStreamTitle() : item.title;
            // Five lines are built: status, current and unique listeners, peak, maximum and
            // bitrate. A non-zero status selects the online text.
            stats = new StringBuilder()
                    .append(getString(shoutcast.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcast.currentListeners), Integer.valueOf(shoutcast.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(shoutcast.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(shoutcast.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcast.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            stats = "";
        }
        trackInfoShoutcast = stats;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog swap through handler. That
     * swap removes progress dialog 3, fills the fields, resets the scroll and shows dialog 2. The
     * loader callbacks that call this run outside any dialog callback, which is why the UI work is
     * posted.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStats shoutcast) {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, shoutcast);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }

            });
    }

    /**
     * SEQUENTIAL and any other state reset the plain shuffle icon. SHUFFLE keeps the current
     * drawable and only tints it primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            int color;
            switch (shufflemode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imagebutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is applied to the activity's playlist and to the service's playlist. The service's
     * list is reshuffled only when its order differs from the activity's. When both fields hold
     * the same instance, as after onServiceConnected adopts it, the shuffle at the top already
     * reordered it and hasSameOrder stops a second shuffle. The mode is stored under PLAYLIST_MODE
     * as the enum name, which loadShufflePref reads back with valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon tinted secondaryColor. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both tinted primaryColor by the shared call after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int color;
            switch (repeatmode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, the playlist, the indicator and REPEAT_MODE in preferences, in
     * that order. A null or empty message shows no toast, which is how the options menu items set
     * the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Exactly one of play and pause is visible, using GONE and VISIBLE. Pause shows only
     * when playing is true and the service is on this activity's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentList();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * False whenever the cache service is not connected or the name is null or empty. Otherwise it
     * checks that the file at the cache service's path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null uri gives false, so callers treat it as already seen.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Used when Settings.System.canWrite is false. The positive button opens the system
     * write-settings screen for this package with request code 50. onActivityResult then re-checks
     * canWriteSettings and continues into requestPermissionThenSet with the stored pending values.
     */
    private void requestWriteSettingsThenSet(int menuGroup, int index) {
        pendingRequestCode = menuGroup;
        pendingRequestExtra = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brineno.savvydev"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }

        });
    }

    /**
     * Prepares newPlaylist before handing it to the service. When the service holds a different
     * list instance with the same id, the service's current track is found in the new list. A
     * service list with a different id returns early and is left playing. The player state is
     * copied across either way.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept only while it still points at the
                    // item the service reports as current. Otherwise the current item is searched
                    // in the new list, first as an item and then by uri. Example: the service
                    // plays an item that sits at index 2 in the old list and index 4 in the new
                    // one, so the new list's current index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A single Toast is reused, so quick messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 derives primaryColor from the toolbar theme's control color. If no toolbar theme
     * resolves, primaryColor keeps its previous value. secondaryColor starts equal to primaryColor
     * and is replaced by the theme's secondary control color when a theme exists. Playback
     * controls and times get primaryColor, and both mode indicators get secondaryColor until
     * updateModeIndicators next runs.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            secondaryColor = ThemeUtils.getSecondaryControlColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(primaryColor);
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null)
            textview.setTextColor(primaryColor);
        imageview = (ImageView) findViewById(R.id.prev);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.next);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview != null)
            imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null)
            imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null)
            textview.setTextColor(primaryColor);
    }

    /**
     * ringtoneType is a RingtoneManager type: ringtone, notification or alarm. Checks run in this
     * order: storage mounted, playlist present, valid item, not a live stream. Each failure shows
     * a long toast and sets nothing. SetRingtoneService does the actual work.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioitem = null;
            if (playlist.isValidIndex(index))
                audioitem = playlist.getItem(index);
            if (audioitem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
            if (audioitem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else
            if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // The chosen item, its folder and the type go to SetRingtoneService. Its
                // RINGTONE_SET and ERROR broadcasts come back to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.brineno.savvydev.SetRingtoneService.AUDIO_ITEM", audioitem);
                intent.putExtra("com.brineno.savvydev.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.brineno.savvydev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * The current index always moves, even if nothing starts. Playback starts only when the
     * adapter has a row at index and the service is connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            // The play intent is built from the connected service's own action and class, and the
            // track index goes with it as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brineno.savvydev.extra.TRACK_INDEX", index);
            startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            titleView = null;
            // If the service is not bound yet, it is bound with the same intent, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Lowercases the type word and appends "_event", which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException; the callers in this class pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated before the view lookup, so the text survives into onSaveInstanceState
     * even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The manager's current playlist is set to an empty descriptor carrying the id, the current
     * modes and this class name. The EXPAND request then names the four resource arrays to expand
     * from and asks for the result to be saved. Refresh progress shows until PLAYLIST_EXPANDED, or
     * an ERROR with ERROR_EXPANDING, reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brineno.savvydev.Audio593593.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593593_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.playlistId = "Audio593593/playlist_0";
        playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.activityClassName = getClass().getName();
        Audio593593_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593593_track_files);
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593593_track_titles);
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593593_track_descriptions);
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593593_track_types);
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME", "Audio593593_playlist.json");
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenu();
    }

    /**
     * The adapter is created the first time with this activity as all three of its listeners;
     * later calls only swap in the current playlist. The scroll is then restored. Autoplay follows
     * the same rule as onServiceConnected: it starts only when the service is stopped, or paused
     * on another list.
     */
    private void refreshRecycler() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio593593));
        else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        restoreScroll();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // With neither an autoplay index nor a pending autoplay there is nothing to
                // consume, so the flag reset below is skipped.
                if (!autoPlayPending)
                    return;
                boolean sameList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Modes live in this named file, separate from the per-activity preferences that restoreScroll
     * and saveScrollState use through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brineno.savvydev.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatPref returns OFF when the key is absent and null only when getPrefs returns null.
     * The playlist and service fallbacks below apply only in that null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = loadRepeatPref();
        if (repeatmode == null)
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    /**
     * Same lookup order as getRepeatMode: preference first, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflemode = loadShufflePref();
        if (shufflemode == null)
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * A stored string that is not a RepeatMode constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences sharedpreferences = getPrefs();
        return sharedpreferences != null
                ? Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences sharedpreferences = getPrefs();
        return sharedpreferences != null
                ? Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the saved "listIndex", or to row 0 when none was saved.
     */
    private void restoreScroll() {
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null) {
            int position = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * The first fully visible row is stored, with NO_POSITION stored as 0. The playlist's player
     * state and current index are stored alongside it when a playlist exists.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up if it is not cached, then set to 0, and the label shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Most UI updates depend on this check, so a service playing another screen's list leaves
     * these controls idle.
     */
    private boolean isPlayingCurrentList() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Below Android M there is no runtime WRITE_SETTINGS grant, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Does nothing until blinkTask exists, which the constructor guarantees.
     */
    private void startBlink() {
        if (blinkTask != null)
            blinkTask.start();
    }

    /**
     * Read-only storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item is not created yet, only progressWhenReady is set, and onCreateOptionsMenu
     * calls this again once refreshMenuItem exists.
     */
    private void showRefreshMenu() {
        boolean deferred;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferred = false;
        } else
        {
            deferred = true;
        }
        progressWhenReady = deferred;
    }

    /**
     * progressWhenReady is cleared as well, so a menu created later does not show stale progress.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call. When the service is on this list, the bar is
     * enabled, its range and position come from the loaded track, the title fills in if empty, and
     * the progress loop starts while playing. Otherwise everything resets to the no_track state,
     * the blink stops and the rows redraw.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isPlayingCurrentList()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached, no status exists, or
                // the status is no_track. A title set by a broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormat.formatMillis(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00, matching how the current time is handled above.
                setTotalTime(duration != -1 ? TimeFormat.formatMillis(duration) : "0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on every call; it reads audioService when a change
            // arrives.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls from the progress loop and the
                    // position broadcasts. Without it, every tick would seek the service to where
                    // it already is. The label follows the drag even when the service plays
                    // another list, but only the current list is seeked.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentList())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormat.formatMillis(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar) {
                }

            });
            // Pause shows only when the service is actually playing; a loaded but paused track
            // keeps the play button.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        hideTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist, not as an intent
     * extra, so it must be set before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brineno.savvydev.Audio593593.PlaylistManager.action.SAVE", null, this, Audio593593_PlaylistManager.class);
        intent.putExtra("com.brineno.savvydev.PlaylistManager.extra.FILENAME", "Audio593593_playlist.json");
        Audio593593_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing until currentTimeView has been looked up, so a blink started earlier keeps
     * running until then.
     */
    private void hideTitleBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onEpisodeSelected(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the playlist index and its group id selects the action that
     * onContextItemSelected performs. Track info is offered only when the item exists, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioitem = playlist.getItem(index);
            if (audioitem != null) {
                menu.setHeaderTitle(audioitem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593593_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. When
        // permission is now granted and both pending values are set, the flow continues into the
        // storage check. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestExtra != -1)
                    requestPermissionThenSet(pendingRequestCode, pendingRequestExtra);
            } else
            {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the current playlist to the service and sends the current index, or 0 without a
     * playlist. Pause and stop only forward actions to the service. Prev and next move the service
     * when it plays this list. Otherwise they only move the local current index and redraw the
     * rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brineno.savvydev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentList()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentList()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other stored mode
                // switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // Every entry carries the playlist index as its item id; an id of -1 goes straight to
        // super.
        int itemId = menuitem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        // Group 6 stores the item and opens progress dialog 3. onPrepareDialog then starts the
        // loader for pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(itemId);
                if (audioitem != null) {
                    pendingItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Sound requests go through write settings first, then storage permission,
                    // then setRingtone. Either step may finish asynchronously through
                    // onActivityResult or onRequestPermissionsResult.
                    if (canWriteSettings())
                        requestPermissionThenSet(1, itemId);
                    else
                        requestWriteSettingsThenSet(1, itemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestPermissionThenSet(2, itemId);
                    else
                        requestWriteSettingsThenSet(2, itemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestPermissionThenSet(3, itemId);
                    else
                        requestWriteSettingsThenSet(3, itemId);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null) {
                            String description = describeItem(audioitem);
                            // The fallback shares the app name in the same listening_to wording.
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabel)) : description;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    // Download-and-play applies only to cacheable items that are not live streams.
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                        // The two PendingIntents get separate request codes from IdGenerator, so
                        // the platform does not merge them with each other or with earlier ones.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioitem.title;
                        Intent playIntent = new Intent("com.brineno.savvydev.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brineno.savvydev.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.brineno.savvydev.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.brineno.savvydev.extra.PLAYLIST_MANAGER_PREFIX", Audio593593_PlaylistManager.getPreferencesPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.brineno.savvydev.extra.TITLE", title);
                        Intent loadIntent = Audio593593_PlaylistManager.createLoadIntent(this, "Audio593593_playlist.json");
                        // The play intent carries a PendingIntent for a playlist load of the same
                        // JSON file, along with the playlist id, the manager's preference prefix
                        // and the title.
                        playIntent.putExtra("com.brineno.savvydev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingintent != null) {
                            // With the cache service connected the download is started directly.
                            // Otherwise a DOWNLOAD intent carries the uri, autoplay true and the
                            // play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.uri, false, true, pendingintent);
                            } else {
                                Intent downloadIntent = new Intent("com.brineno.savvydev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.brineno.savvydev.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.brineno.savvydev.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.brineno.savvydev.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream()) {
                        // A plain download without autoplay uses the same bound-or-intent fallback
                        // as group 11.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.brineno.savvydev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brineno.savvydev.extra.FROM_URI", audioitem.uri);
                            downloadIntent.putExtra("com.brineno.savvydev.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioitem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a connected cache service; without one the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null)
                        audioCacheService.cancelDownload(audioitem.uri);
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) and stop (17) act only when the service plays this list and the
                // chosen row is its current track.
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // On the current track the service seeks to 0 and the cache service's saved
                // progress is zeroed. On any other track only the saved progress is zeroed, which
                // needs the cache service. Rows redraw only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(itemId);
                    if (audioitem != null) {
                        // Delete uses the bound service when available, otherwise a DELETE intent
                        // carrying the uri.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.brineno.savvydev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brineno.savvydev.extra.FROM_URI", audioitem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(audioitem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio593593_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            // The stub is replaced by the control bar layout, and it is hidden if inflation
            // returns nothing.
            viewstub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in its own layout.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabel == -1)
            appLabel = AppInfo.getAppLabel(this);
        boolean infoRequested;
        // infoRequested is true when track info was showing or being fetched. In that case the
        // playlist load below uses a maximum age of 0.
        if (bundle != null) {
            infoRequested = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = infoRequested;
            // The key is read as written by onSaveInstanceState; the two must stay equal.
            lastHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                infoRequested = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            infoRequested = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A recreated activity or a notification tap does not start track 0 again.
        autoPlayPending = bundle == null && !fromNotification;
        // While the manager is already loading, no new request is sent, and the broadcast
        // registered in onStart delivers the result.
        if (!Audio593593_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio593593_track_types, R.array.Audio593593_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                long maxAgeMillis;
                if (showingTrackInfo || infoRequested)
                    maxAgeMillis = 0L;
                else
                    maxAgeMillis = 86400000L;
                startPlaylistLoad(maxAgeMillis);
            } else
            {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the current modes. When the service has not connected yet, refreshRecycler
                // leaves autoplay to onServiceConnected.
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.playlistId = "Audio593593/playlist_0";
                Playlist.PlaylistBuilder withTracks = playlistbuilder.addTracks(this, R.array.Audio593593_track_files,
                        R.array.Audio593593_track_titles, R.array.Audio593593_track_descriptions,
                        R.array.Audio593593_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.activityClassName = getClass().getName();
                playlist = withTracks.build();
                refreshRecycler();
            }
        } else
        {
            // Only a fresh create recomputes these; a recreated activity keeps the values restored
            // from the bundle.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio593593_track_types, R.array.Audio593593_track_files);
                needRefresh = playlistExpandable;
            }
            // Progress is shown again if an expansion is still running from before.
            if (Audio593593_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.refresh();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Colors come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress dialog shown while
     * info loads. Both are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            case 3:
                ProgressDialog progressdialog1 = new ProgressDialog(this);
                dialog = progressdialog1;
                progressdialog1.setMessage(getString(R.string.getting_track_info));
                progressdialog1.setIndeterminate(true);
                progressdialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling without a running task leaves the state alone. With one, the
                        // task is cancelled and the dialog is removed so the next showDialog(3)
                        // builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon. When sharing is disabled it
        // is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set. A pending progress request from
        // showRefreshMenu is replayed here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.refresh();
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled so its callbacks do not post dialogs for a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled marks the item as handled here. The shuffle items leave it false, so the super
     * implementation also sees them. Repeat items are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll is saved first, so restoreScroll in refreshRecycler returns to the
                // same row after the expanded list arrives.
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // With a track loaded, the service's now-playing text plus a shareable uri are
                // used. Example: text "Song" and a shareable uri u give "listening_to(Song) u".
                // Without a loaded track the playlist's current item goes through describeItem,
                // and an empty result falls back to the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.hasShareableUri()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appLabel)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved on every pause, so restoreScroll can find it after the process
        // dies.
        saveScrollState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each detail has a heading, a divider and a text view. All three are VISIBLE when the
        // field is non-empty and GONE when it is not.
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo; a missing title shows
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs on a later pass of the UI thread, after
                        // the new text is set.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // Live streams whose uri differs from lastHtml fetch stats with ShoutcastStatsTask. A
            // stream equal to lastHtml shows the dialog at once with empty stats. Other items read
            // file metadata.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoLoader.TrackInfoLoaderCallback streamCallback = new TrackInfoLoader.TrackInfoLoaderCallback() {

                            @Override
                            public final void onTrackInfoLoaded(AudioItem audioitem, ShoutcastStats shoutcaststats) {
                                showTrackInfo(item, shoutcaststats);
                            }

                            @Override
                            public final void onTrackInfoLoadFailed(AudioItem audioitem, int code, int extra) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }

                                    });
                                }
                            }
                        };
                        ShoutcastStatsTask statsTask = new ShoutcastStatsTask(streamCallback);
                        infoTask = statsTask;
                        statsTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    showTrackInfo(item, ShoutcastStats.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoLoader.TrackInfoLoaderCallback fileCallback = new TrackInfoLoader.TrackInfoLoaderCallback() {

                    @Override
                    public final void onTrackInfoLoaded(AudioItem audioitem, ShoutcastStats shoutcaststats) {
                        showTrackInfo(item, shoutcaststats);
                    }

                    @Override
                    public final void onTrackInfoLoadFailed(AudioItem audioitem, int code, int extra) {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }

                            });
                        }
                    }
                };
                // An asset item is read through an AssetFileDescriptor. Anything else is fetched
                // by URI with UrlMetadataTask.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.audioFolder;
                        // Example: folder "audio" and uri "a.mp3" give the asset path
                        // "audio/a.mp3". A null or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }

                            });
                        }
                        return;
                    }
                }
                UrlMetadataTask fetchTask = new UrlMetadataTask(fileCallback);
                infoTask = fetchTask;
                fetchTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // No pending item, for example after recreation without one, just removes the progress
            // dialog.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }

                });
            }
        }
    }

    /**
     * The submenus are re-checked each time the menu is shown, so they match modes changed through
     * the indicator buttons. ONE_TRACK and ALL_TRACKS check their own items, and anything else
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null)
            {
                MenuItem checked = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = submenu.findItem(checkedId);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group and the index comes from pendingRequestExtra. An empty
     * result array, which comes from an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every request code, including ones passed on to
        // super.
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed here. An EXPANDED status expands again, and a SAVED
        // status reloads with a 24-hour maximum age. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio593593_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Recorded before super returns its object; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A null pendingItem writes nothing, so onCreate's getParcelable also yields null.
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while dialog 2 shows; otherwise the last stored
        // trackInfoScrollY is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play mode is re-read on each start, so changes made elsewhere apply when the screen
        // returns.
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding sends the START action with player type 0. bindRequested stops a second bind
            // before the connection arrives.
            Intent intent = new Intent("com.brineno.savvydev.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 0);
            // The service is created if it is not running.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter intentfilter;
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so one start registers each receiver once.
        if (audioReceiver == null) {
            intentfilter = new IntentFilter("com.brineno.savvydev.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.brineno.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.brineno.savvydev.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.brineno.savvydev.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.brineno.savvydev.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if (ringtoneReceiver == null) {
            intentfilter = new IntentFilter("com.brineno.savvydev.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.brineno.savvydev.SetRingtoneService.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
        }
        if (playlistReceiver == null) {
            intentfilter = new IntentFilter("com.brineno.savvydev.Audio593593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.brineno.savvydev.Audio593593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.brineno.savvydev.Audio593593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.brineno.savvydev.Audio593593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.brineno.savvydev.Audio593593.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter);
        }
        // Before the service connects this shows the no_track state. onServiceConnected calls
        // updateControls again once it can.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio593593_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A connected or requested binding is released here. Both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // The cached views are dropped so the next onStart finds the current ones.
        titleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
        // A swatch of -1 leaves the control bar background unchanged.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        // -1 for swatchTitleColor falls back to the toolbar theme colors.
        applyThemeColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.brineno.savvydev.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brineno.savvydev.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist, overwrite its modes with the current
     * preferences, sync it to the service, refresh the rows and redraw the indicators.
     * updateService is false when the service is missing or plays a list with another id, so that
     * list keeps playing. NOT_LOADED falls back to expanding the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.brineno.savvydev.Audio593593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loadedPlaylist = Audio593593_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshRecycler();
                    updateModeIndicators();
                    // After a load, the adopted list is written back through the manager. Only
                    // LOADED does this, because the expand request already asked for a save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A list loaded while the service is paused on it starts the blink, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentList()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.brineno.savvydev.Audio593593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.brineno.savvydev.Audio593593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expandedPlaylist = Audio593593_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshRecycler();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager supplied no playlist.
                hideRefreshMenu();
                return;
            }
            // Only the ERROR action reaches the status check, and only ERROR_EXPANDING hides the
            // refresh progress.
            if (!"com.brineno.savvydev.Audio593593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.brineno.savvydev.Audio593593.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.brineno.savvydev.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this list. STATE_CHANGED sets buttons,
     * blink and progress, then redraws the rows. POSITION_CHANGED moves the bar, and
     * NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentList()) {
                return;
            }
            if ("com.brineno.savvydev.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.brineno.savvydev.extra.STATE");
                intent.getIntExtra("com.brineno.savvydev.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the pause button and resets progress before the track has a
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        hideTitleBlink();
                        // A stop clears the title to "" unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the position and blinks the time instead of resetting it.
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.brineno.savvydev.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brineno.savvydev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatMillis(position));
                }
                return;
            }
            if ("com.brineno.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.brineno.savvydev.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text arriving while the service is stopped is blanked
                // when a title other than no_track is showing, which keeps the title cleared after
                // a stop.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = getString(R.string.no_track);
                }
                setTrackTitle(stringExtra);
                return;
            }
            // Only the ERROR action changes the title, and only when it carries a message.
            if (!"com.brineno.savvydev.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brineno.savvydev.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.brineno.savvydev.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    setTrackTitle(stringExtra);
                }
            }
        }
    }

    // Reconciles the cache states of the playlist's tracks with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * All state is read through this reference rather than the enclosing instance, so it must
         * be set before execute.
         */
        Audio593593 activity;

        /**
         * Returns whether any cache entry changed. Entries marked downloaded whose file is gone
         * are unpinned. Entries in DOWNLOADED state are pinned when the file exists and reset to
         * NONE when it does not. Queued entries resume downloading when allowed. PLAYING or
         * STREAMING entries that are not the service's current track become STOPPED. The current
         * track takes STREAMING, PLAYING or PAUSED from the service. Without a service only the
         * file checks run. The loop stops early on cancel.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = CacheEnvironment.isStorageReady();
                boolean downloadAllowed = CacheEnvironment.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty().
                    // Since playingThisList is false, the current-track branch below is skipped
                    // for every row.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Missing storage counts the same as a missing file.
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThisList && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its cache state and is not counted as a change.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows redraw only when the pass finished uncancelled, changed something, and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
