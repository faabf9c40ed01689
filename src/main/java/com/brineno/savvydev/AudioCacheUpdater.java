/*
 * Records one finished download in a named audio cache file and rewrites that file. onHandleIntent
 * accepts only SET_DOWNLOADED. It looks for a map that is registered or on disk, and starts an
 * empty one when neither exists. It registers that map for later requests, updates the entry and
 * writes the whole map back. Any IOException or RuntimeException on the way turns the reply into
 * ERROR. Requests run one at a time on IntentService's worker thread, so two updates of a file
 * never interleave.
 */
package com.brineno.savvydev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the service's current one. SET_DOWNLOADED
 * takes the cache file from AUDIO_CACHE_FILENAME (its registered map, else the file, else a new
 * map), marks KEY downloaded at PATH and writes the file. It answers with a SAVED or ERROR
 * broadcast carrying all the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
   private static final int NOTIFICATION_ID = 2;

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Null intents and any other action are ignored: no notification is shown and no reply is
      // sent.
      if (intent != null && "com.brineno.savvydev.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
         // It is started with startForegroundService, which from Android O needs a notification.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForeground(NOTIFICATION_ID, (new NotificationCompat.Builder(this, "audio_cache")).setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).build());
         }

         String cacheFileName = intent.getStringExtra("com.brineno.savvydev.extra.AUDIO_CACHE_FILENAME");
         String key = intent.getStringExtra("com.brineno.savvydev.extra.KEY");
         String path = intent.getStringExtra("com.brineno.savvydev.extra.PATH");
         String action;
         try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
            if (cacheMap == null) {
               try {
                  InputStream in = this.openFileInput(cacheFileName);
                  try {
                     cacheMap = AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
                  } finally {
                     in.close();
                  }
               } catch (FileNotFoundException e) {
                  // A missing file is not an error: the first download recorded under a name
                  // starts from an empty map.
                  cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
               }

               // Registering the map lets a later saver or updater for the same name find it in
               // memory rather than read the file again.
               AudioCacheService.putCacheMap(cacheFileName, cacheMap);
            }

            // All three setters run before the write, so the saved file holds the path, the pin
            // and the DOWNLOADED state together.
            cacheMap.setPath(key, path);
            cacheMap.setPinned(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            OutputStream out = this.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
            try {
               cacheMap.write(out);
            } finally {
               out.close();
            }

            action = "com.brineno.savvydev.AudioCacheUpdater.broadcast.SAVED";
         } catch (IOException | RuntimeException e) {
            action = "com.brineno.savvydev.AudioCacheUpdater.broadcast.ERROR";
         }

         Intent result = new Intent(action);
         result.addCategory(Intent.CATEGORY_DEFAULT);
         // putExtras copies every extra of the request, including KEY and PATH, so a receiver can
         // tell which download the reply is for.
         result.putExtras(intent);
         LocalBroadcastManager.getInstance(this).sendBroadcast(result);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.stopForeground(true);
         }

      }
   }
}
