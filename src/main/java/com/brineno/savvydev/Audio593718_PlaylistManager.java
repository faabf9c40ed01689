/*
 * Runs playlist jobs (load, expand and save) one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a PlaylistStatus in
 * SharedPreferences so other components can poll it through the static is helpers. A load reads a
 * file through Playlist.PlaylistLoader, rejects it as stale when it is too old, keeps the result
 * in the static loadedPlaylist and notifies AudioService. An expand rebuilds that stored playlist
 * with tracks from string-array resources through Playlist.PlaylistBuilder and can chain into a
 * save. Expands and saves read loadedPlaylist, so a playlist must be loaded or set first. Cancel
 * requests are caught in onStartCommand on the main thread and flip volatile fields that the
 * worker checks.
 */
package com.brineno.savvydev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio593718_PlaylistManager extends IntentService {

  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * on the main thread to cancel work in progress.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Static, so the playlist outlives this service instance and is shared with the static accessors
   * at the end of the class.
   */
  private static Playlist loadedPlaylist;

  private static final String ACTION_PREFIX = "com.brineno.savvydev.Audio593718.PlaylistManager.";
  private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Intent extras use a shorter prefix than the actions.
  private static final String EXTRA_PREFIX = "com.brineno.savvydev.PlaylistManager.";

  /**
   * Filename, status and playlist id extras are used both on incoming command intents and on
   * outgoing broadcasts.
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  // For the broadcast action names.
  private static final String ACTION_PREFIX_PLAYLIST_MANAGER =
      "com.brineno.savvydev.Audio593718.PlaylistManager.";

  private static final String ACTION_PLAYLIST_LOADED =
      ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED =
      ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED =
      ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_ERROR =
      ACTION_PREFIX_PLAYLIST_MANAGER + "broadcast.ERROR";

  /**
   * Command actions and broadcast actions share this same prefix and differ only in the following
   * action or broadcast segment.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX_PLAYLIST_MANAGER;
  }

  private static final String PREF_FILE =
      "com.brineno.savvydev.Audio593718.PlaylistManager";
  private static final String PREF_KEY_STATUS = "STATUS";
  /**
   * In-memory copy of the persisted status, used for EXTRA_STATUS in broadcasts and for the check
   * in onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile boolean cancelled = false;

  public Audio593718_PlaylistManager() {
    super("Audio593718_PlaylistManager");
  }

  /**
   * commit() writes synchronously, so once setStatus returns, readStatus called from another
   * component sees the new value.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(PREF_KEY_STATUS, status);
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
   * the stored text matches no enum constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_KEY_STATUS)) {
        readStatus =
            PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return readStatus;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus readStatus = readStatus(contextWrapper);
    return (readStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus readStatus = readStatus(contextWrapper);
    return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus readStatus = readStatus(contextWrapper);
    return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts stay inside this app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader field holds the saver, so the immediate cancel is skipped and the
    // save is left alone.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isReading() || loader.isParsing()) {
          loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String file = intent.getStringExtra(EXTRA_FILENAME);
        // Max age defaults to one day when the extra is absent; createLoadIntent passes 0, which
        // turns the age check off.
        long maxAgeMilliSecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));

        boolean failed = false;
        // A missing or empty filename skips loading and ends as ERROR_LOADING with an error
        // broadcast.
        if (file != null && !"".equals(file)) {
          Playlist playlist = loadPlaylist(file, maxAgeMilliSecs);
          // The result is dropped if the cancel flag is set or either worker reports cancellation;
          // expander may still hold the builder from an earlier expand.
          if (!cancelled && (loader == null || !loader.isCancelled()) &&
              (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              // Keep the loaded playlist and let the clients know.
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // loadedPlaylist changes only on a successful load.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, file);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              // BroadCast that we did not load any playlist.
              Intent broadcastIntent = new Intent();
              // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
              // still LOADING when the loader was cancelled or failed without throwing.
              broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, file);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            failed = true;
            setStatus(PlaylistStatus.CANCELLED_LOADING);
          }
        } else {
          failed = true;
          setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Covers both the cancelled case and the empty-filename case; the filename is attached
        // when it is non-null.
        if (failed) {
          broadcastError(file, null);
        }

      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Copies the static field into a local so that a concurrent setLoadedPlaylist cannot swap
        // the playlist partway through the expand.
        final Playlist oldPlaylist = loadedPlaylist;
        if (oldPlaylist != null) {
          Playlist playlist = null;
          final String playlistId = oldPlaylist.id;

          // Each id defaults to 0 when its extra is absent, so callers must pass all four.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          String file = intent.getStringExtra(EXTRA_FILENAME);

          // An empty filename disables the chained save; a null filename passes this test, and
          // savePlaylist then ends in ERROR_SAVING.
          boolean thenSave = !("".equals(file)) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that arrived before the build starts is reported with the old playlist's id.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
            return;
          } else {
            Resources res = getResources();
            if (res != null) {
              // Assigned to the volatile field before the build runs, so that a cancel from
              // onStartCommand or onDestroy can reach the builder while it works.
              expander =
                  new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                Playlist.PlaylistBuilder builder = expander;
                // Only the tracks come from resources; the playlist's metadata is carried over
                // from the old playlist.
                builder.title = oldPlaylist.title;
                builder.author = oldPlaylist.author;
                builder.description = oldPlaylist.description;
                builder.artwork = oldPlaylist.artwork;
                playlist = builder.addTracks(files, titles, descriptions, trackTypes)
                               .build();
              }
            }
          }

          // A cancellation seen after the build takes priority over any playlist the build
          // produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);

              // Tell the audio service, then let the clients know.
              AudioService.onPlaylistExpanded(playlist);
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing the stored playlist means a later save request writes the expanded
                // version.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }

              if (thenSave) {
                // The save runs inside this same job, so status goes EXPANDED, then SAVING, then
                // SAVED or ERROR_SAVING.
                savePlaylist(playlist, file);
              }

            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          // Nothing was loaded, so the error broadcast carries neither a filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // If loadedPlaylist is null or the filename is empty, savePlaylist moves status straight
        // from this to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        String file = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(loadedPlaylist, file);

      }  else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand().
      }
    }
  }

  /**
   * Stores the new loader in the field first so cancels can reach it, then returns a playlist only
   * when loading succeeded and the data is fresh; otherwise it returns null. Example: with a
   * one-day limit of 86,400,000 ms and a file timestamp two days old, age is 172,800,000 ms, which
   * exceeds the limit, so status becomes STALE and null is returned. A timestamp in the future
   * gives a negative age, which is also stale.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before load() so that the time spent reading does not count toward the age.
        long loadTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = loadTime - loader.timestamp;
          if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Tell the audio service about the new playlist.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException ffe) {
        // This catch must come before the IOException catch, because FileNotFoundException is a
        // subclass; that order is what yields the separate NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Writes through a loader wrapped around the playlist. On success it sets SAVED and broadcasts
   * the filename; on a null playlist, a null or empty file, or an IOException it sets ERROR_SAVING
   * and broadcasts an error.
   */
  private void savePlaylist(Playlist playlist, String file)
  {
    boolean failed = false;
    if (playlist == null || file == null || "".equals(file)) {
      failed = true;
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, file);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(file);
        } catch (IOException ioe) {
          ioe.printStackTrace();
          failed = true;
        }
      }
    }
    if (failed) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(file, null);
    }
  }

  /**
   * Sends the current status as EXTRA_STATUS, so callers set the status first, as each caller here
   * does.
   */
  private void broadcastError(String file, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (file != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, file);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastSaved(String file)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, file);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while the worker
   * is still busy. The cancel intent is still queued through super, and onHandleIntent ignores it
   * there.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
        }
        if (expander != null) {
          expander.cancel();
        }
        // onDestroy, reached after this stop, repeats the cancel on the loader and the builder.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  static Playlist getLoadedPlaylist() { return loadedPlaylist; }

  /**
   * Lets other code supply a playlist for expand or save without running a load.
   */
  static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

  static Intent createLoadIntent(Context context, String file)
  {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio593718_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, file);
    // A max age of 0 disables the staleness check, so any file that reads successfully is
    // accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

}
