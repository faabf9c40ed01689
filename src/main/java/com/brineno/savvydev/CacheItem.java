package com.brineno.savvydev;

import android.content.Context;

import java.util.Locale;

/**
 * One entry of the audio cache: the state of a URI, its saved seek position, whether its file is
 * downloaded and the name of that file in the cache directory. AudioCacheMap hands out copies, so
 * a CacheItem read from the service does not change afterwards.
 */
public class CacheItem {
   public CacheState state = CacheState.NONE;
   /**
    * The saved seek position in milliseconds.
    */
   public int progress;
   /**
    * True while the file is downloaded and kept; AudioCacheMap.setPinned sets it, and the size
    * bound never drops such an item.
    */
   public boolean downloaded;
   /**
    * The file's name in the cache directory, or "" when there is none.
    */
   public String fileName = "";

   public static CacheItem empty() {
      return new CacheItem();
   }

   final CacheItem copy() {
      CacheItem item = new CacheItem();
      item.state = this.state;
      item.progress = this.progress;
      item.downloaded = this.downloaded;
      item.fileName = this.fileName;
      return item;
   }

   public enum CacheState {
      NONE(""),
      QUEUED("Queued"),
      DOWNLOADING("Downloading"),
      DOWNLOADED("Downloaded"),
      READY("Ready"),
      CANCELLED("Cancelled"),
      ERROR("Error"),
      PLAYING("Playing"),
      STREAMING("Streaming"),
      PAUSED("Paused"),
      STOPPED("Stopped");

      private final String label;

      CacheState(String label) {
         this.label = label;
      }

      /**
       * The string resource "status_" plus the lower-case name when the app has one (such as
       * status_downloading), otherwise the English label.
       */
      public String getLabel(Context context) {
         int id = context.getResources().getIdentifier("status_" + this.name().toLowerCase(Locale.US), "string", context.getPackageName());
         return id != 0 ? context.getString(id) : this.label;
      }
   }
}
