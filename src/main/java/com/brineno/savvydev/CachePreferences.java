package com.brineno.savvydev;

/**
 * The app's fixed settings for the audio cache.
 */
public class CachePreferences {
   /**
    * Downloads are allowed.
    */
   static boolean downloadsEnabled = true;
   /**
    * The cache folder is on external storage.
    */
   static boolean externalStorage = true;
   /**
    * Items left QUEUED are downloaded again when a screen syncs its list.
    */
   static boolean resumeQueued = true;

   public static boolean canDownload() {
      return downloadsEnabled;
   }

   public static boolean useExternalStorage() {
      return externalStorage;
   }

   public static boolean resumeQueuedDownloads() {
      return resumeQueued;
   }
}
