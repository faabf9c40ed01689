/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, and hands it
 * to AudioCacheService under its file name. The outcome goes out as a local broadcast with the
 * DEFAULT category, so receivers' filters must list that category. MERGE_AND_DELETE is only echoed
 * here, which leaves the receiver to decide what to do with the loaded map.
 */
package com.brineno.savvydev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder, registers the map read with
 * AudioCacheService.putCacheMap, and answers with a LOADED, FILE_NOT_FOUND or ERROR broadcast
 * carrying FILENAME and MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends IntentService {
   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // IntentService can pass a null intent when the service is restarted; nothing is then loaded
      // or broadcast.
      if (intent != null) {
         String fileName = intent.getStringExtra("com.brineno.savvydev.extra.FILENAME");
         String action;
         try {
            InputStream in = this.openFileInput(fileName);
            AudioCacheMap cacheMap;
            try {
               // The default size becomes the map's bound, but read does not trim, so a file with
               // more items keeps them all until the next change.
               cacheMap = AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
            } finally {
               // The stream is closed even when reading fails.
               in.close();
            }

            AudioCacheService.putCacheMap(fileName, cacheMap);
            action = "com.brineno.savvydev.AudioCacheLoader.broadcast.LOADED";
         } catch (FileNotFoundException e) {
            action = "com.brineno.savvydev.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
         } catch (IOException | RuntimeException e) {
            // A damaged file (or a bad name) is an error.
            action = "com.brineno.savvydev.AudioCacheLoader.broadcast.ERROR";
         }

         Intent result = new Intent(action);
         result.addCategory(Intent.CATEGORY_DEFAULT);
         result.putExtra("com.brineno.savvydev.extra.FILENAME", fileName);
         // Echoed back so the receiver knows what was asked for.
         result.putExtra("com.brineno.savvydev.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.brineno.savvydev.extra.MERGE_AND_DELETE", false));
         LocalBroadcastManager.getInstance(this).sendBroadcast(result);
      }
   }
}
