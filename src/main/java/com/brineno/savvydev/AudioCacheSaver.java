/*
 * Saves an in-memory audio cache map to a private file and reports the outcome as a local
 * broadcast. onHandleIntent finds the map through AudioCacheService by the FILENAME extra and
 * writes it with AudioCacheMap.write. It then sends exactly one result and drops the foreground
 * notification. IntentService queues requests on one worker thread, so two saves never run at once
 * here.
 */
package com.brineno.savvydev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, and
 * answers with a SAVED, CANCELLED (no map is registered) or ERROR broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {
   private static final int NOTIFICATION_ID = 1;

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         // It is started with startForegroundService, which from Android O needs a notification.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.startForeground(NOTIFICATION_ID, (new NotificationCompat.Builder(this, "audio_cache")).setSmallIcon(android.R.drawable.stat_notify_sync).setOnlyAlertOnce(true).build());
         }

         String fileName = intent.getStringExtra("com.brineno.savvydev.extra.FILENAME");
         // A null map means nothing is registered under that name, so no file is written.
         AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
         String action;
         if (cacheMap == null) {
            action = "com.brineno.savvydev.AudioCacheSaver.broadcast.CANCELLED";
         } else {
            try {
               // MODE_PRIVATE truncates any earlier file of that name, so the file holds only this
               // write.
               OutputStream out = this.openFileOutput(fileName, Context.MODE_PRIVATE);
               try {
                  cacheMap.write(out);
               } finally {
                  // Closing in finally releases the file even when write throws; an IOException
                  // from either call ends in ERROR.
                  out.close();
               }

               action = "com.brineno.savvydev.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
               action = "com.brineno.savvydev.AudioCacheSaver.broadcast.ERROR";
            }
         }

         Intent result = new Intent(action);
         result.addCategory(Intent.CATEGORY_DEFAULT);
         result.putExtra("com.brineno.savvydev.extra.FILENAME", fileName);
         LocalBroadcastManager.getInstance(this).sendBroadcast(result);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.stopForeground(true);
         }

      }
   }
}
