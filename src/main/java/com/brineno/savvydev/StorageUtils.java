/*
 * Checks whether external storage is mounted for reading and writing before the audio cache is
 * used.
 */
package com.brineno.savvydev;

import android.os.Environment;

public class StorageUtils {
   /**
    * True when external storage, where the audio cache lives, is mounted for reading and writing.
    */
   public static boolean isExternalStorageAvailable() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }
}
