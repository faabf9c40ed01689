/*
 * Each setting is a constant, so every code path that checks one always takes its enabled branch.
 */
package com.brineno.savvydev;

/**
 * The app's fixed settings for the audio cache.
 */
public class CachePreferences {
   /**
    * Downloads are allowed.
    */
   public static boolean canDownload() {
      return true;
   }

   /**
    * The cache folder is on external storage.
    */
   public static boolean useExternalStorage() {
      return true;
   }

   /**
    * Items left QUEUED are downloaded again when a screen syncs its list.
    */
   public static boolean resumeQueuedDownloads() {
      return true;
   }
}
