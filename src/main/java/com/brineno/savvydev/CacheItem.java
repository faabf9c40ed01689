/*
 * A mutable record for one cache entry, with public fields that callers set directly, plus the
 * enum of states that an entry can be in. copy duplicates every field, and each field is a
 * primitive, an enum or an immutable String, so the duplicate shares nothing that can change.
 */
package com.brineno.savvydev;

import android.content.Context;

/**
 * One entry of the audio cache: the state of a URI, its saved seek position, whether its file is
 * downloaded and the name of that file in the cache directory. AudioCacheMap hands out copies, so
 * a CacheItem read from the service does not change afterwards.
 */
public class CacheItem {
   public CacheState state = CacheState.NONE;
   /**
    * The saved seek position in milliseconds, or -1 when none is saved.
    */
   public int progress = -1;
   /**
    * True while the file is downloaded and kept; AudioCacheMap.setPinned sets it, and the size
    * bound never drops such an item.
    */
   public boolean downloaded;
   /**
    * The file's name in the cache directory, or "" when there is none.
    */
   public String fileName = "";

   /**
    * A new item is NONE, has no saved progress, is not downloaded and has an empty file name,
    * which are the field defaults.
    */
   public static CacheItem empty() {
      return new CacheItem();
   }

   /**
    * Package-private, so only classes in this package can make copies.
    */
   final CacheItem copy() {
      CacheItem item = new CacheItem();
      item.state = this.state;
      item.progress = this.progress;
      item.downloaded = this.downloaded;
      item.fileName = this.fileName;
      return item;
   }

   public enum CacheState {
      /**
       * NONE passes 0 as its label id, which getLabel takes to mean no label rather than a string
       * resource.
       */
      NONE(0),
      QUEUED(R.string.status_queued),
      DOWNLOADING(R.string.status_downloading),
      DOWNLOADED(R.string.status_downloaded),
      READY(R.string.status_ready),
      CANCELLED(R.string.status_cancelled),
      ERROR(R.string.status_error),
      PLAYING(R.string.status_playing),
      STREAMING(R.string.status_streaming),
      PAUSED(R.string.status_paused),
      STOPPED(R.string.status_stopped);

      private final int labelId;

      CacheState(int labelId) {
         this.labelId = labelId;
      }

      /**
       * The state's status_* string, or "" for NONE.
       */
      public String getLabel(Context context) {
         return this.labelId != 0 ? context.getString(this.labelId) : "";
      }
   }
}
