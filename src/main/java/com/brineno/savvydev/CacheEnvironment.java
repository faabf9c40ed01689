package com.brineno.savvydev;

/**
 * Whether the cache can be used right now, from the settings and the state of the storage.
 */
public class CacheEnvironment {
   /**
    * A cache on external storage is ready only while that storage is mounted.
    */
   public static boolean isStorageReady() {
      return !CachePreferences.useExternalStorage() || StorageUtils.isExternalStorageAvailable();
   }

   /**
    * Downloads may start when they are allowed and the storage is ready.
    */
   public static boolean isDownloadAllowed() {
      return CachePreferences.canDownload() && isStorageReady();
   }
}
