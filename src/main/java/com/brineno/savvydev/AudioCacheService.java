/*
 * Keeps an in-memory cache of audio items, keyed by URI, for one named cache file at a time. It
 * drives helper services that load, save, update and download through intents, and four inner
 * receivers turn the helpers' local broadcasts into state changes and broadcasts of its own. Maps
 * reach the helpers only by file name through the static cacheMaps registry, so a map must be
 * registered before a helper that reads it is started. A change time and a save start time decide
 * whether the current map needs saving. Running downloads are counted to keep one foreground
 * notification alive; when the count reaches zero the map is saved if changed and the notification
 * is removed.
 */
package com.brineno.savvydev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most item queries below forward to the current cacheMap. When it is null, as after onDestroy,
 * they return a neutral value: NONE, -1, "", false or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheApi {
   /**
    * Shared by every instance and by the helper services, which see a map only through its file
    * name. It is created lazily on the first putCacheMap, so getCacheMap returns null before then.
    * ConcurrentHashMap refuses null keys and values, and putCacheMap turns a null map into a
    * removal rather than a put.
    */
   private static Map<String, AudioCacheMap> cacheMaps;
   private NotificationManager notificationManager;
   private NotificationCompat.Builder notificationBuilder;
   /**
    * Number of downloads holding the foreground notification. Each started download raises it by
    * one, releaseForeground lowers it, and it never stays below zero after a release.
    */
   private int foregroundCount;
   /**
    * URIs of downloads in flight. It is set back to null when it empties, so addPending,
    * removePending and isPending each check for null first.
    */
   private Set<String> pendingDownloads;
   /**
    * Wall-clock millis. isChanged is true only while lastChangeTime is later. Example: a change at
    * 5000 after a confirmed save that started at 4000 leaves 5000 > 4000, so the map is still due
    * for saving.
    */
   private long lastSaveTime;
   /**
    * Bumped by every status change of the current map and after each handled load or merge result.
    */
   private long lastChangeTime;
   /**
    * When the running save started; a confirmed save counts from then.
    */
   private long saveStartTime;
   /**
    * Name of the cache file whose map is cacheMap, empty until setCurrentFile. Download and cancel
    * intents carry it so that results arriving after a switch can be told apart.
    */
   private String currentFile = "";
   /**
    * A file to load once the running save ends, whether it is saved, cancelled or fails. loadFile
    * clears it when that name gets loaded by another path, so it is not loaded twice.
    */
   private String nextFile = "";
   LocalBroadcastManager localBroadcastManager;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   /**
    * Name of the load in progress, or empty. loadFile drops a second request for the same name.
    * Cancel, not-found and error results for any other name are ignored, except merge-and-delete
    * ones.
    */
   private String loadingFile;
   /**
    * Name of the save in progress, or empty. While it is set, startSaver drops new saves of that
    * same name and saver results for other names are ignored. Each handled result resets it.
    */
   private String savingFile;
   /**
    * Optional. When non-null it receives each status change after the STATUS_CHANGE broadcast.
    */
   private AudioCacheListener listener;

   /**
    * Size argument passed to every AudioCacheMap this class creates.
    */
   static int defaultCacheSize() {
      return 1024;
   }

   /**
    * Installed on every map this service adopts, so deletions the map itself reports become a
    * DELETED broadcast. On failure they become an error broadcast whose FILE extra holds the URI
    * and whose message names the path.
    */
   private AudioCacheMap.CacheMapListener deleteCallback = new AudioCacheMap.CacheMapListener() {
      @Override
      public final void onDeleted(String uri, String path, boolean deleted) {
         if (!deleted) {
            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
         } else {
            AudioCacheService.this.broadcastDeleted(uri, path);
         }

      }
   };
   private AudioCacheMap cacheMap;
   private AudioCacheListener statusCallback;
   {
      // Field initializers and this block run in source order, so deleteCallback above is already
      // set here. The map made here is the one onCreate keeps, because at that point it is neither
      // null nor EMPTY.
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
      // Each status change first bumps lastChangeTime so the map is marked for saving, then
      // broadcasts STATUS_CHANGE with the state's enum name. It relies on onCreate having set
      // localBroadcastManager.
      statusCallback = new AudioCacheListener() {
         @Override
         public final void onStatusChanged(String file, CacheItem.CacheState state) {
            AudioCacheService.this.updateChangeTime();
            Intent intent = new Intent();
            intent.setAction("com.brineno.savvydev.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brineno.savvydev.extra.STATUS", state.name());
            intent.putExtra("com.brineno.savvydev.extra.FILE", file);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
               AudioCacheService.this.listener.onStatusChanged(file, state);
            }

         }
      };
   }

   /**
    * Every call raises the count, and all calls share one notification id, so a second download
    * replaces the notification instead of adding one. Each releaseForeground undoes one call.
    */
   private void startForegroundNotification(Notification notification) {
      ++this.foregroundCount;
      this.startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * With a live instance the save is checked and started directly. Otherwise SAVE_CACHE with
    * ONLY_IF_CHANGED goes through onStartCommand, and since no FILENAME is sent it falls back to
    * currentFile there.
    */
   static void requestSave(Context context, AudioCacheService service) {
      if (service != null) {
         service.saveIfChanged();
      } else {
         Intent intent = new Intent("com.brineno.savvydev.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
         intent.putExtra("com.brineno.savvydev.extra.ONLY_IF_CHANGED", true);
         context.startService(intent);
      }

   }

   private void updateChangeTime() {
      this.lastChangeTime = System.currentTimeMillis();
   }

   /**
    * Hands a finished download for a cache file other than the current one to the updater service.
    * Nothing happens unless all three strings are non-empty. The source's extras are copied first
    * and the three keys written after, so the autoplay extras travel along while these values
    * override any copied ones. The updater's SAVED result is handled by AudioCacheUpdaterReceiver.
    */
   private void requestSetDownloaded(String cacheFileName, String key, String path, Intent source) {
      if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
         Intent updateIntent = new Intent("com.brineno.savvydev.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
         if (source != null) {
            updateIntent.putExtras(source.getExtras());
         }

         updateIntent.putExtra("com.brineno.savvydev.extra.AUDIO_CACHE_FILENAME", cacheFileName);
         updateIntent.putExtra("com.brineno.savvydev.extra.KEY", key);
         updateIntent.putExtra("com.brineno.savvydev.extra.PATH", path);
         // Started as a foreground service, which on Android O and later expects the updater to
         // call startForeground promptly.
         ContextCompat.startForegroundService(this, updateIntent);
      }

   }

   /**
    * Null or empty names are ignored. A null map removes the name's entry; otherwise the map
    * replaces any earlier one under that name.
    */
   public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
      if (fileName != null && fileName.length() > 0) {
         if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
         }

         if (cacheMaps != null) {
            if (cacheMap != null) {
               cacheMaps.put(fileName, cacheMap);
            } else {
               cacheMaps.remove(fileName);
            }
         }
      }

   }

   /**
    * Persists a "notfound_" flag for the name in the service's private preferences, and apply
    * writes it in the background. requestMergeAndDelete reads the flag through isNotFound and
    * skips flagged files; nothing in this class clears it.
    */
   private static void markNotFound(Context context, String fileName) {
      if (fileName != null && fileName.length() > 0) {
         SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
               editor.putBoolean("notfound_" + fileName, true);
               editor.apply();
            }

         }
      }
   }

   /**
    * Only the file name travels in the intent, so the map is published in cacheMaps under that
    * name before the saver starts. A save of the name already being saved is dropped, not queued.
    * saveStartTime is stamped here and becomes lastSaveTime only when SAVED arrives for this name.
    */
   private void startSaver(String fileName, AudioCacheMap cacheMap) {
      if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(this.savingFile)) {
         Intent intent = new Intent(this, AudioCacheSaver.class);
         putCacheMap(fileName, cacheMap);
         intent.putExtra("com.brineno.savvydev.extra.FILENAME", fileName);
         this.savingFile = fileName;
         this.saveStartTime = System.currentTimeMillis();
         ContextCompat.startForegroundService(this, intent);
      }

   }

   /**
    * Makes the map registered under file the current one. With none registered, a fresh empty map
    * stands in, or with merge set the current map, and a load is started. Its LOADED broadcast
    * calls back here with merge set, so items added meanwhile are merged into the loaded map.
    */
   private void switchCache(String file, boolean merge) {
      AudioCacheMap cacheMap = getCacheMap(file);
      if (cacheMap == null) {
         // Example: items gathered while currentFile was empty stay visible under the new name at
         // once, before its load completes, because the same map object is registered under that
         // name.
         if (!merge || this.cacheMap == null) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
         }
         // The listener is attached in both branches so status changes keep reaching
         // statusCallback.
         this.cacheMap.listener = this.statusCallback;
         putCacheMap(file, this.cacheMap);
         // No second load starts if the same name is already loading.
         this.loadFile(file);
      } else {
         // Maps taken from the registry get both callbacks here, whoever registered them.
         cacheMap.deleteCallback = this.deleteCallback;
         cacheMap.listener = this.statusCallback;
         // The identity check keeps a map from being merged into itself when the registered map is
         // already the current one.
         if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
            cacheMap.mergeFrom(this.cacheMap);
         }

         this.cacheMap = cacheMap;
      }

      // Set in both branches, even while the load just started is still running.
      this.currentFile = file;
   }

   /**
    * Returns false for a null or empty name without reading preferences.
    */
   private static boolean isNotFound(Context context, String fileName) {
      boolean notFound = false;
      if (fileName != null && fileName.length() > 0) {
         SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (sharedPreferences != null) {
            notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
         }
      }

      return notFound;
   }

   /**
    * Merges the current map's items into a separately loaded map, makes that map current under
    * currentFile, then deletes the loaded file and forgets its name. Returns true only when a
    * loaded map was found under a name other than currentFile. Example: current "a" and merged
    * "b": map b gains a's items and becomes the map for "a", deletion of file b starts,
    * "notfound_b" is set and "b" leaves cacheMaps.
    */
   private boolean mergeAndDelete(String fileName) {
      if (fileName != null && fileName.length() > 0) {
         // Merging the current file into itself is refused: nothing changes and false is returned.
         if (fileName.equals(this.currentFile)) {
            return false;
         } else {
            AudioCacheMap loaded = getCacheMap(fileName);
            if (loaded != null) {
               if (loaded != null) {
                  loaded.deleteCallback = this.deleteCallback;
                  loaded.listener = this.statusCallback;
                  if (loaded != this.cacheMap && this.cacheMap != null) {
                     loaded.mergeFrom(this.cacheMap);
                  }

                  // Re-registering under currentFile makes later saves and
                  // getCacheMap(currentFile) see the merged map.
                  this.cacheMap = loaded;
                  putCacheMap(this.currentFile, this.cacheMap);
               }

               // getFileStreamPath resolves the name inside the app's private files directory.
               File file = this.getFileStreamPath(fileName);
               String path = file.getAbsolutePath();
               if (file.exists()) {
                  // The merged file is deleted in the background; the result is ignored.
                  (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                     @Override
                     public final void onResult(boolean success) {
                     }
                  })).execute(new String[]{path});
               }

               // Flagged so requestMergeAndDelete does not ask for this name again, even if the
               // background delete fails.
               markNotFound(this, fileName);
               // The old name's entry is dropped, so getCacheMap no longer returns the merged map
               // under it.
               if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                  cacheMaps.remove(fileName);
               }
               return true;
            } else {
               return false;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Null for a null or empty name, or before any map was registered.
    */
   public static AudioCacheMap getCacheMap(String fileName) {
      return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
   }

   /**
    * Saves the current map under currentFile only when it changed since the last confirmed save
    * start. An empty currentFile makes startSaver ignore the request.
    */
   private void saveIfChanged() {
      if (this.isChanged()) {
         System.currentTimeMillis();
         this.startSaver(this.currentFile, this.cacheMap);
      }

   }

   /**
    * Carries the same FROM_URI and TO_PATH extras as the DOWNLOADED broadcast, with the cached
    * path as TO_PATH.
    */
   private void broadcastAlreadyInCache(String uri, String path) {
      Intent intent = new Intent();
      intent.setAction("com.brineno.savvydev.AudioCache.broadcast.ALREADY_IN_CACHE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.brineno.savvydev.extra.FROM_URI", uri);
      intent.putExtra("com.brineno.savvydev.extra.TO_PATH", path);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Used before switching away: the current map is registered under the old name and saved
    * without checking isChanged.
    */
   private void flushCurrent() {
      putCacheMap(this.currentFile, this.cacheMap);
      this.saveFile(this.currentFile);
   }

   private void updateSaveTime() {
      this.lastSaveTime = this.saveStartTime;
   }

   /**
    * The comparison is strict, so a change stamped in the same millisecond the save started (5000
    * and 5000) counts as saved.
    */
   private boolean isChanged() {
      return this.lastChangeTime > this.lastSaveTime;
   }

   /**
    * Built once and reused, so later downloads only change the text and progress. It posts to the
    * "audio_cache" channel that onCreate creates on Android O and later. Alerting only once keeps
    * progress updates silent.
    */
   private NotificationCompat.Builder getNotificationBuilder() {
      if (this.notificationBuilder == null) {
         this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
      }

      return this.notificationBuilder;
   }

   /**
    * Dropping the set when it empties lets isPending answer from the null check alone.
    */
   private void removePending(String uri) {
      if (this.pendingDownloads != null) {
         this.pendingDownloads.remove(uri);
         if (this.pendingDownloads.isEmpty()) {
            this.pendingDownloads = null;
         }
      }

   }

   /**
    * Clamping keeps extra releases from driving the count negative. Example: two downloads give 2;
    * the first to end gives 1 and the notification stays; the second gives 0, which saves if
    * changed and removes the notification.
    */
   private void releaseForeground() {
      --this.foregroundCount;
      if (this.foregroundCount <= 0) {
         this.foregroundCount = 0;
         this.saveIfChanged();
         this.stopForeground(true);
      }

   }

   /**
    * Keeps the text after the last '/', or after the last '\' when there is no '/', and returns
    * the whole string when there is neither. Example: "/data/x/song.mp3" gives "song.mp3"; a
    * trailing slash gives "".
    */
   static String fileNameFromPath(String path) {
      if (path == null) {
         return "";
      } else {
         int index = path.lastIndexOf('/');
         if (index < 0) {
            index = path.lastIndexOf('\\');
         }

         if (index >= 0) {
            path = path.substring(index + 1);
         }

         return path;
      }
   }

   /**
    * Whatever name is passed, the map saved is the current cacheMap.
    */
   private void saveFile(String fileName) {
      this.startSaver(fileName, this.cacheMap);
   }

   /**
    * ArraySet ignores duplicates, so adding a URI twice keeps one entry.
    */
   private void addPending(String uri) {
      if (this.pendingDownloads == null) {
         this.pendingDownloads = new ArraySet<>();
      }

      this.pendingDownloads.add(uri);
   }

   @Override
   public final int getProgress(String uri) {
      return this.cacheMap != null ? this.cacheMap.getProgress(uri) : -1;
   }

   public final void setProgress(String uri, int progress) {
      if (this.cacheMap != null) {
         this.cacheMap.setProgress(uri, progress);
      }

   }

   public final void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
      if (this.cacheMap != null) {
         this.cacheMap.setProgressAndState(uri, progress, state);
      }

   }

   public final void setState(String uri, CacheItem.CacheState state) {
      if (this.cacheMap != null) {
         this.cacheMap.setState(uri, state);
      }

   }

   final void broadcastDownloaded(String uri, String path) {
      Intent intent = new Intent();
      intent.setAction("com.brineno.savvydev.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.brineno.savvydev.extra.FROM_URI", uri);
      intent.putExtra("com.brineno.savvydev.extra.TO_PATH", path);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Same as the full form with no overwrite and no autoplay PendingIntent.
    */
   public final boolean download(String uri, boolean autoplay) {
      return this.download(uri, false, autoplay, null);
   }

   /**
    * Returns true when the URI is already pending, when it is already cached with its file
    * present, or when a download was started. Returns false without a map, with an empty URI, or
    * when CachePreferences.canDownload() says no. A pending URI is not started again, even with
    * overwrite set.
    */
   public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
      if (this.isPending(uri)) {
         return true;
      } else {
         if (this.cacheMap != null && uri != null && uri.length() > 0) {
            // An item marked downloaded whose file is gone falls through and is fetched again.
            if (!overwrite && this.cacheMap.isDownloaded(uri)) {
               String cachedPath = this.cacheMap.getPath(uri);
               if ((new File(cachedPath)).exists()) {
                  // Reported as READY plus ALREADY_IN_CACHE instead of a download, and no
                  // foreground count is taken.
                  this.cacheMap.setState(uri, CacheItem.CacheState.READY);
                  this.broadcastAlreadyInCache(uri, cachedPath);
                  return true;
               }
            }

            // Checked after the cache hit, so a cached file is still reported when downloads are
            // not allowed.
            if (!CachePreferences.canDownload()) {
               return false;
            } else {
               // Marked QUEUED before the intent is built; the downloader's DOWNLOADING broadcast
               // moves it on later.
               this.cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
               (new File(this.cacheMap.getCacheDirectory())).mkdirs();
               // The temporary path is stored in the map first, and TO_PATH reads it back from
               // there.
               String tempPath = this.cacheMap.createTempPath(uri);
               this.cacheMap.setPath(uri, tempPath);
               Intent downloadIntent = new Intent(this, FileDownloader.class);
               downloadIntent.putExtra("com.brineno.savvydev.extra.FROM_URI", uri);
               downloadIntent.putExtra("com.brineno.savvydev.extra.TO_PATH", this.cacheMap.getPath(uri));
               downloadIntent.putExtra("com.brineno.savvydev.extra.ACCEPT_HEADER", "audio/*");
               downloadIntent.putExtra("com.brineno.savvydev.extra.AUTOPLAY", autoplay);
               // The current file name goes with the download so FileDownloaderReceiver can tell
               // whether a result belongs to the map in use when the result arrives.
               downloadIntent.putExtra("com.brineno.savvydev.extra.AUDIO_CACHE_FILENAME", this.currentFile);
               downloadIntent.putExtra("com.brineno.savvydev.extra.TIMESTAMP", System.currentTimeMillis());
               if (pendingIntent != null) {
                  downloadIntent.putExtra("com.brineno.savvydev.extra.AUTOPLAY_INTENT", pendingIntent);
               }

               downloadIntent.putExtra("com.brineno.savvydev.extra.OVERWRITE", false);
               ArrayList<String> unacceptableTypes = new ArrayList<>();
               unacceptableTypes.add("text/html");
               downloadIntent.putStringArrayListExtra("com.brineno.savvydev.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
               // Each download started here raises foregroundCount by one, and the receivers lower
               // it again when they handle a result for it.
               this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
               this.startService(downloadIntent);
               this.addPending(uri);
               return true;
            }
         } else {
            return false;
         }
      }
   }

   @Override
   public final CacheItem.CacheState getState(String uri) {
      return this.cacheMap != null ? this.cacheMap.getState(uri) : CacheItem.CacheState.NONE;
   }

   public final String getCacheDirectory() {
      return this.cacheMap != null ? this.cacheMap.getCacheDirectory() : "";
   }

   /**
    * Same extras layout as DOWNLOADED. It is used by deleteCache and by the map's own delete
    * reports.
    */
   final void broadcastDeleted(String uri, String path) {
      Intent intent = new Intent();
      intent.setAction("com.brineno.savvydev.AudioCache.broadcast.DELETED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.brineno.savvydev.extra.FROM_URI", uri);
      intent.putExtra("com.brineno.savvydev.extra.TO_PATH", path);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   public final void setPinned(String uri, boolean pinned) {
      if (this.cacheMap != null) {
         this.cacheMap.setPinned(uri, pinned);
      }

   }

   /**
    * Generic error with an empty FILE extra and no message.
    */
   final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.brineno.savvydev.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.brineno.savvydev.extra.FILE", "");
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * A second request for the name already loading is dropped. Clearing nextFile when it matches
    * keeps the saver receiver from loading the same file again after a save ends.
    */
   final void loadFile(String fileName) {
      if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra("com.brineno.savvydev.extra.FILENAME", fileName);
         this.loadingFile = fileName;
         this.startService(intent);
         if (fileName.equals(this.nextFile)) {
            this.nextFile = "";
         }
      }

   }

   /**
    * The first argument goes under FILE even when callers pass a URI, as deleteCallback and
    * deleteCache do.
    */
   final void broadcastErrorMessage(String file, String message) {
      Intent intent = new Intent();
      intent.setAction("com.brineno.savvydev.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.brineno.savvydev.extra.ERROR_MESSAGE", message);
      intent.putExtra("com.brineno.savvydev.extra.FILE", file);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * fileName must not be null. AudioCacheLoaderReceiver uses the MERGE_AND_DELETE extra on the
    * loader's results to send LOADED to mergeAndDelete and FILE_NOT_FOUND to markNotFound. Unlike
    * loadFile, this leaves loadingFile alone, so a normal load can run at the same time.
    */
   public final void requestMergeAndDelete(String fileName) {
      if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(this.currentFile)) {
         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra("com.brineno.savvydev.extra.FILENAME", fileName);
         intent.putExtra("com.brineno.savvydev.extra.MERGE_AND_DELETE", true);
         this.startService(intent);
      }

   }

   /**
    * fileName must not be null, and an empty name is ignored. Example: items gathered while
    * currentFile is "" take the merge path when "a" is set. Switching from "a" to "b" first saves
    * "a", then uses the map registered for "b" or a fresh one.
    */
   public final void setCurrentFile(String fileName) {
      if (fileName.length() > 0) {
         if (this.cacheMap != null) {
            if (fileName.equals(this.currentFile)) {
               return;
            }

            // With no current file yet, the items collected so far are merged into the new cache.
            if (this.currentFile == null || this.currentFile.length() <= 0) {
               this.switchCache(fileName, true);
               return;
            }

            // The old map is registered and saved under the old name before switchCache replaces
            // cacheMap, so its items stay reachable through getCacheMap.
            this.flushCurrent();
         }

         // Also reached with no map, as after onDestroy, where switchCache creates a fresh one.
         this.switchCache(fileName, false);
      }

   }

   final boolean isPending(String uri) {
      return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
   }

   /**
    * Only QUEUED or DOWNLOADING items get a cancel request. Their state changes later, when the
    * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
    */
   public final void cancelDownload(String uri) {
      if (this.cacheMap != null && uri != null && uri.length() > 0) {
         CacheItem.CacheState state = this.cacheMap.getState(uri);
         if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.brineno.savvydev.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.brineno.savvydev.extra.FROM_URI", uri);
            intent.putExtra("com.brineno.savvydev.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.brineno.savvydev.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            this.startService(intent);
         }

      }
   }

   /**
    * The URI is the item's key in the map. Returns true once the item is downloaded, even
    * when it has no path. On a successful delete the item is unpinned and reset to READY. A file
    * already gone gets the same reset at once.
    */
   public final boolean deleteCache(final String uri) {
      // Deletion is also refused, returning false, when CachePreferences.canDownload() is false.
      if (this.cacheMap != null && uri != null && uri.length() > 0 && CachePreferences.canDownload() && this.cacheMap.isDownloaded(uri)) {
         final String path = this.cacheMap.getPath(uri);
         // With an empty path, true is still returned and nothing changes.
         if (path != null && path.length() > 0) {
            if ((new File(path)).exists()) {
               (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  @Override
                  public final void onResult(boolean success) {
                     // Runs after deleteCache has already returned true, and also sends DELETED or
                     // an error message naming the path.
                     if (success) {
                        AudioCacheService.this.cacheMap.setPinned(uri, false);
                        AudioCacheService.this.cacheMap.setState(uri, CacheItem.CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(uri, path);
                     } else {
                        AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                     }

                  }
               })).execute(new String[]{path});
            } else {
               // A file already missing gets no DELETED broadcast.
               this.cacheMap.setPinned(uri, false);
               this.cacheMap.setState(uri, CacheItem.CacheState.READY);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final CacheItem getItem(String uri) {
      return this.cacheMap != null ? this.cacheMap.getItem(uri) : CacheItem.empty();
   }

   public final boolean hasItem(String uri) {
      return this.cacheMap != null ? this.cacheMap.contains(uri) : false;
   }

   public final boolean isDownloaded(String uri) {
      return this.cacheMap != null ? this.cacheMap.isDownloaded(uri) : false;
   }

   public final String getCachePath(String uri) {
      return this.cacheMap != null ? this.cacheMap.getPath(uri) : "";
   }

   public final String getCacheKey(String uri) {
      return this.cacheMap != null ? this.cacheMap.getCacheKey(uri) : "";
   }

   /**
    * Tells clients a file's map is ready, after a load or a merge-and-delete.
    */
   final void broadcastLoaded(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.brineno.savvydev.AudioCache.broadcast.LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.brineno.savvydev.extra.FILENAME", fileName);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Shared by the loader and saver receivers; FILENAME names the file.
    */
   final void broadcastCancelled(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.brineno.savvydev.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.brineno.savvydev.extra.FILENAME", fileName);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Each bind gets a new LocalBinder around this instance.
    */
   @Override
   public IBinder onBind(Intent intent) {
      return new LocalBinder<>(this);
   }

   /**
    * The broadcast manager is set first because the callbacks and receivers send through it. On
    * Android O and later the channel is created before any download notification. Each receiver is
    * registered once, guarded by its null check, and the save and load names start empty.
    */
   @Override
   public void onCreate() {
      super.onCreate();
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
      this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);
         this.notificationManager.createNotificationChannel(channel);
      }

      // The instance initializer has already set a map, so a new one is made here only if it is
      // null or the shared EMPTY map.
      if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
         this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteCallback);
      }

      // Status changes of the kept map now reach statusCallback.
      this.cacheMap.listener = this.statusCallback;
      IntentFilter filter;
      if (this.downloaderReceiver == null) {
         filter = new IntentFilter("com.brineno.savvydev.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.brineno.savvydev.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.brineno.savvydev.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.brineno.savvydev.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.brineno.savvydev.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.downloaderReceiver = new FileDownloaderReceiver();
         if (this.downloaderReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
         }
      }

      if (this.saverReceiver == null) {
         filter = new IntentFilter("com.brineno.savvydev.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.brineno.savvydev.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.brineno.savvydev.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.saverReceiver = new AudioCacheSaverReceiver();
         if (this.saverReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
            this.savingFile = "";
         }
      }

      if (this.loaderReceiver == null) {
         filter = new IntentFilter("com.brineno.savvydev.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.brineno.savvydev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.brineno.savvydev.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.brineno.savvydev.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.loaderReceiver = new AudioCacheLoaderReceiver();
         if (this.loaderReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
            this.loadingFile = "";
         }
      }

      if (this.updaterReceiver == null) {
         filter = new IntentFilter("com.brineno.savvydev.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.brineno.savvydev.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.brineno.savvydev.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
         if (this.updaterReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
         }
      }

   }

   /**
    * Receivers are removed before saving, so the saver's result can no longer arrive here.
    * savingFile is reset first, so startSaver does not drop the final save as a duplicate. A save
    * started here publishes the map in cacheMaps, so the saver can still reach it after this field
    * is cleared, and the map's callbacks are detached so it no longer calls into this instance.
    */
   @Override
   public void onDestroy() {
      if (this.downloaderReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
         this.downloaderReceiver = null;
      }

      if (this.saverReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
         this.saverReceiver = null;
         this.savingFile = "";
      }

      if (this.loaderReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
         this.loaderReceiver = null;
         this.loadingFile = "";
      }

      if (this.updaterReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
         this.updaterReceiver = null;
      }

      this.saveIfChanged();
      if (this.cacheMap != null) {
         this.cacheMap.listener = null;
         this.cacheMap.deleteCallback = null;
      }

      this.cacheMap = null;
      super.onDestroy();
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }

   /**
    * The intent and its action must be non-null. START and SET_ITEM are accepted and do nothing,
    * and other unknown actions are ignored. START_NOT_STICKY keeps the system from recreating the
    * service with a null intent after it is killed.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      if (action.equals("com.brineno.savvydev.AudioCache.action.START")) ;
      else if (action.equals("com.brineno.savvydev.AudioCache.action.SAVE_CACHE")) {
         String fileName = intent.getStringExtra("com.brineno.savvydev.extra.FILENAME");
         // Without a FILENAME extra the current file is used. With neither, startSaver ignores the
         // missing or empty name.
         if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
            fileName = this.currentFile;
         }

         // ONLY_IF_CHANGED skips the save when nothing changed since the last confirmed save
         // start; without it the save is requested regardless.
         if (!intent.getBooleanExtra("com.brineno.savvydev.extra.ONLY_IF_CHANGED", false) || this.isChanged()) {
            this.saveFile(fileName);
         }
      } else if (action.equals("com.brineno.savvydev.AudioCache.action.LOAD_CACHE")) {
         String fileName = intent.getStringExtra("com.brineno.savvydev.extra.FILENAME");
         // Same fallback as for saving; loadFile ignores a missing or empty name.
         if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
            fileName = this.currentFile;
         }

         this.loadFile(fileName);
      } else {
         if (action.equals("com.brineno.savvydev.AudioCache.action.SET_ITEM")) ;
            else if (action.equals("com.brineno.savvydev.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brineno.savvydev.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brineno.savvydev.extra.AUTOPLAY", false);
            // The autoplay PendingIntent is optional; download forwards it only when it is
            // non-null.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brineno.savvydev.extra.AUTOPLAY_INTENT");
            this.download(uri, overwrite, autoplay, autoplayIntent);
         } else {
            if (action.equals("com.brineno.savvydev.AudioCache.action.DELETE")) {
               String uri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
               this.deleteCache(uri);
            }

         }
      }

      return START_NOT_STICKY;
   }

   @Override
   public void onTaskRemoved(Intent intent) {
      super.onTaskRemoved(intent);
   }

   @Override
   public boolean onUnbind(Intent intent) {
      return true;
   }

   /**
    * Matches each saver result to savingFile and drops results for other names. Every handled
    * outcome clears savingFile, which lets the next save of that name start, then loads a queued
    * nextFile.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String fileName;
         if ("com.brineno.savvydev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            fileName = intent.getStringExtra("com.brineno.savvydev.extra.FILENAME");
            if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
               // Save time is recorded only after a confirmed save, so a failed or cancelled save
               // leaves the cache marked changed. It is the time the save started, so changes
               // made while it ran stay marked changed.
               AudioCacheService.this.updateSaveTime();
               // The helper's result is re-sent for clients under this service's own SAVED action.
               Intent savedIntent = new Intent();
               savedIntent.setAction("com.brineno.savvydev.AudioCache.broadcast.SAVED");
               savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               savedIntent.putExtra("com.brineno.savvydev.extra.FILENAME", fileName);
               AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
               AudioCacheService.this.savingFile = "";
               // The queued file is loaded only now, once the save has ended and savingFile is
               // cleared.
               if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                  AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                  AudioCacheService.this.nextFile = "";
               }
            }
         } else if ("com.brineno.savvydev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.brineno.savvydev.extra.FILENAME");
            if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.savingFile = "";
               if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                  AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                  AudioCacheService.this.nextFile = "";
               }
            }
         } else if ("com.brineno.savvydev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.brineno.savvydev.extra.FILENAME");
            if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
               // Reported as a generic error without the file name.
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.savingFile = "";
               if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                  AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                  AudioCacheService.this.nextFile = "";
               }
            }
         }

      }
   }

   /**
    * Handles outcomes of requestSetDownloaded. Example: a download for a non-current file whose
    * URI the current map lacks is still pending when SAVED arrives, so its pending entry and
    * foreground count are released here. A key that is no longer pending only gets the DOWNLOADED
    * broadcast.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String key;
         if ("com.brineno.savvydev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            key = intent.getStringExtra("com.brineno.savvydev.extra.KEY");
            if (key != null && key.length() > 0) {
               String path = intent.getStringExtra("com.brineno.savvydev.extra.PATH");
               if (intent.getBooleanExtra("com.brineno.savvydev.extra.AUTOPLAY", false)) {
                  PendingIntent autoplayIntent = intent.getParcelableExtra("com.brineno.savvydev.extra.AUTOPLAY_INTENT");
                  if (autoplayIntent != null) {
                     try {
                        // A CanceledException, raised when the PendingIntent was cancelled, is
                        // ignored and handling continues.
                        autoplayIntent.send();
                     } catch (PendingIntent.CanceledException e) {
                     }
                  }
               }

               if (AudioCacheService.this.isPending(key)) {
                  AudioCacheService.this.removePending(key);
                  AudioCacheService.this.broadcastDownloaded(key, path);
                  AudioCacheService.this.releaseForeground();
               } else {
                  AudioCacheService.this.broadcastDownloaded(key, path);
               }
            }
         } else if ("com.brineno.savvydev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            key = intent.getStringExtra("com.brineno.savvydev.extra.KEY");
            // Cancelled or failed updates only release keys still pending here, and no broadcast
            // is sent.
            if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
               AudioCacheService.this.removePending(key);
               AudioCacheService.this.releaseForeground();
            }
         } else if ("com.brineno.savvydev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            key = intent.getStringExtra("com.brineno.savvydev.extra.KEY");
            if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
               AudioCacheService.this.removePending(key);
               AudioCacheService.this.releaseForeground();
            }
         }

      }
   }

   /**
    * Handles loader results for normal loads and for merge-and-delete requests, telling them apart
    * by the MERGE_AND_DELETE extra.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String fileName;
         if ("com.brineno.savvydev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            fileName = intent.getStringExtra("com.brineno.savvydev.extra.FILENAME");
            if (fileName != null && fileName.length() > 0) {
               if (intent.getBooleanExtra("com.brineno.savvydev.extra.MERGE_AND_DELETE", false)) {
                  // Marking the cache changed after a merge makes the next saveIfChanged write the
                  // merged map under currentFile.
                  if (AudioCacheService.this.mergeAndDelete(fileName)) {
                     AudioCacheService.this.updateChangeTime();
                     AudioCacheService.this.broadcastLoaded(fileName);
                  }
               } else if (fileName.equals(AudioCacheService.this.currentFile)) {
                  // A LOADED result for a file that is no longer current falls through unhandled,
                  // leaving the map in use untouched.
                  AudioCacheService.this.switchCache(fileName, true);
                  if (fileName.equals(AudioCacheService.this.nextFile)) {
                     AudioCacheService.this.nextFile = "";
                  }

                  // Marked changed so the merged map is written back by the next saveIfChanged.
                  AudioCacheService.this.updateChangeTime();
                  AudioCacheService.this.broadcastLoaded(fileName);
                  AudioCacheService.this.loadingFile = "";
               }
            }
         } else if ("com.brineno.savvydev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.brineno.savvydev.extra.FILENAME");
            // Only the load in progress can be cancelled this way.
            if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
               AudioCacheService.this.broadcastCancelled(fileName);
               AudioCacheService.this.loadingFile = "";
            }
         } else if ("com.brineno.savvydev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            fileName = intent.getStringExtra("com.brineno.savvydev.extra.FILENAME");
            // A merge-and-delete target that does not exist is flagged so it is not requested
            // again. For a normal load, the map switchCache already registered under the name
            // stays in use, and only a generic error is sent.
            if (intent.getBooleanExtra("com.brineno.savvydev.extra.MERGE_AND_DELETE", false)) {
               AudioCacheService.markNotFound(AudioCacheService.this, fileName);
            } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.loadingFile = "";
            }
         } else if ("com.brineno.savvydev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.brineno.savvydev.extra.FILENAME");
            // Errors from merge-and-delete loads are dropped without a broadcast.
            if (!intent.getBooleanExtra("com.brineno.savvydev.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
               AudioCacheService.this.broadcastError();
               AudioCacheService.this.loadingFile = "";
            }
         }

      }
   }

   /**
    * isCurrent is true when the result names the current cache file. A result is applied to the
    * current map when isCurrent is true or the map already holds the URI, which covers a URI held
    * by the current map but downloaded for another file.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         String cacheFileName = intent.getStringExtra("com.brineno.savvydev.extra.AUDIO_CACHE_FILENAME");
         boolean isCurrent = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFile);
         String uri;
         String toPath;
         String fileLabel;
         if ("com.brineno.savvydev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            uri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
               toPath = intent.getStringExtra("com.brineno.savvydev.extra.TO_PATH");
               AudioCacheService.this.cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
               // Re-adding a URI that download() already added leaves the set as it was.
               AudioCacheService.this.addPending(uri);
               Intent downloadingIntent = new Intent();
               downloadingIntent.setAction("com.brineno.savvydev.AudioCache.broadcast.DOWNLOADING");
               downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
               downloadingIntent.putExtra("com.brineno.savvydev.extra.FROM_URI", uri);
               downloadingIntent.putExtra("com.brineno.savvydev.extra.TO_PATH", toPath);
               AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
            }
         }

         // The DOWNLOADING check above is a separate if, so this chain is tested too; the actions
         // differ, so at most one branch runs.
         if ("com.brineno.savvydev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            uri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
               if (isCurrent || AudioCacheService.this.cacheMap.contains(uri)) {
                  toPath = intent.getStringExtra("com.brineno.savvydev.extra.TO_PATH");
                  AudioCacheService.this.cacheMap.setPinned(uri, true);
                  AudioCacheService.this.cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                  if (intent.getBooleanExtra("com.brineno.savvydev.extra.AUTOPLAY", false)) {
                     PendingIntent autoplayIntent = intent.getParcelableExtra("com.brineno.savvydev.extra.AUTOPLAY_INTENT");
                     if (autoplayIntent != null) {
                        try {
                           autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                     }
                  }

                  // Read before removePending, which would make isPending false and skip the
                  // release.
                  boolean releaseForeground = isCurrent || AudioCacheService.this.isPending(uri);
                  AudioCacheService.this.removePending(uri);
                  AudioCacheService.this.broadcastDownloaded(uri, toPath);
                  if (releaseForeground) {
                     AudioCacheService.this.releaseForeground();
                  }
               }

               // Downloads for another cache file are recorded by the updater service.
               if (!isCurrent) {
                  toPath = intent.getStringExtra("com.brineno.savvydev.extra.TO_PATH");
                  // Runs even when the current map was updated above, so the other file's record
                  // is also handed to the updater.
                  AudioCacheService.this.requestSetDownloaded(cacheFileName, uri, toPath, intent);
               }
            }
         } else if ("com.brineno.savvydev.FileDownloader.broadcast.PROGRESS".equals(action)) {
            uri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
               long progressBytes = intent.getLongExtra("com.brineno.savvydev.extra.PROGRESS_BYTES", 0L);
               long totalBytes = intent.getLongExtra("com.brineno.savvydev.extra.TOTAL_BYTES", 0L);
               toPath = intent.getStringExtra("com.brineno.savvydev.extra.TO_PATH");
               if (toPath != null) {
                  fileLabel = AudioCacheService.fileNameFromPath(toPath);
               } else {
                  fileLabel = "";
               }

               // Uses the same id as the foreground notification, so it updates that notification
               // in place. Example: 3000 of 12000 bytes shows a quarter-full bar. Without the byte
               // extras both values default to 0.
               Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileLabel).setProgress((int)totalBytes, (int)progressBytes, false).build();
               AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            }
         } else if ("com.brineno.savvydev.FileDownloader.broadcast.CANCELLED".equals(action)) {
            uri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
               // Only the state changes here; the downloader's cancel has no broadcast of its own
               // from this service.
               AudioCacheService.this.cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
               // As with DOWNLOADED, a result for the current file releases foreground even when
               // the URI was not pending here, and releaseForeground clamps the count at zero.
               if ((isCurrent || AudioCacheService.this.isPending(uri))) {
                  AudioCacheService.this.removePending(uri);
                  AudioCacheService.this.releaseForeground();
               }
            }
         } else if ("com.brineno.savvydev.FileDownloader.broadcast.ERROR".equals(action)) {
            uri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(uri))) {
               // The item is set to ERROR before any error broadcast, so listeners of
               // STATUS_CHANGE and ERROR see the same outcome.
               AudioCacheService.this.cacheMap.setState(uri, CacheItem.CacheState.ERROR);
               // The error text, when present, is sent under ERROR_MESSAGE with the download's
               // FROM_URI; otherwise a generic error is broadcast.
               String errorMessage = intent.getStringExtra("com.brineno.savvydev.extra.ERROR_MESSAGE");
               if (errorMessage != null && errorMessage.length() > 0) {
                  Intent errorIntent = new Intent();
                  errorIntent.setAction("com.brineno.savvydev.AudioCache.broadcast.ERROR");
                  errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  errorIntent.putExtra("com.brineno.savvydev.extra.ERROR_MESSAGE", errorMessage);
                  errorIntent.putExtra("com.brineno.savvydev.extra.FROM_URI", uri);
                  AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
               } else {
                  AudioCacheService.this.broadcastError();
               }

               if (isCurrent || AudioCacheService.this.isPending(uri)) {
                  AudioCacheService.this.removePending(uri);
                  AudioCacheService.this.releaseForeground();
               }
            }
         }

      }
   }
}
