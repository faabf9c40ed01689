/*
 * Both checks come down to the external storage state, because the fixed CachePreferences settings
 * leave nothing else to test.
 */
package com.brineno.savvydev;

/**
 * Whether the cache can be used right now, from the settings and the state of the storage.
 */
public class CacheEnvironment {
   /**
    * The cache is on external storage (CachePreferences), so it is ready only while that storage
    * is mounted.
    */
   public static boolean isStorageReady() {
      return StorageUtils.isExternalStorageAvailable();
   }

   /**
    * Downloads are always allowed (CachePreferences), so they may start when the storage is ready.
    */
   public static boolean isDownloadAllowed() {
      return isStorageReady();
   }
}
