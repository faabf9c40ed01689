/*
 * Keeps one record per URI (state, saved position, downloaded flag and file name) in an
 * access-ordered LinkedHashMap guarded by the object's lock. Every setter goes through update,
 * which creates the record if needed and trims to maxSize. Then, outside the lock, update notifies
 * listener and deletes the files of dropped records through deleteCallback. mergeFrom trims the
 * same way after taking in another map's records. write and read store the records in a versioned
 * binary format; read builds a map without a delete callback and does not trim it.
 */
package com.brineno.savvydev;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: one CacheItem per URI, in order of last use. It holds at most maxSize items;
 * past that the least recently used items are dropped, except downloaded items and items queued
 * or downloading, and a dropped item's file is deleted and reported to deleteCallback. Every
 * change to an item is reported to listener. Its methods may be called from any thread.
 */
public class AudioCacheMap {
   /**
    * A shared map that nothing writes into.
    */
   static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
   /**
    * Written first in every file; read rejects any other value.
    */
   private static final int FILE_VERSION = 1;
   private final int maxSize;
   /**
    * The third argument orders iteration from least to most recently accessed. get and put both
    * count as access, so even the getters reorder entries.
    */
   private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75F, true);
   /**
    * Volatile, so a listener set on one thread is seen by update on another without taking the
    * lock.
    */
   volatile AudioCacheListener listener;
   volatile CacheMapListener deleteCallback;

   public AudioCacheMap(int maxSize, CacheMapListener deleteCallback) {
      this.maxSize = maxSize;
      this.deleteCallback = deleteCallback;
   }

   public synchronized boolean contains(String uri) {
      // containsKey does not count as an access, so this check leaves the order unchanged.
      return uri != null && this.items.containsKey(uri);
   }

   /**
    * A copy of the item, or an empty item when uri has none.
    */
   public synchronized CacheItem getItem(String uri) {
      // The lookup itself marks the item as recently used.
      CacheItem item = uri != null ? this.items.get(uri) : null;
      return item != null ? item.copy() : CacheItem.empty();
   }

   public synchronized CacheItem.CacheState getState(String uri) {
      CacheItem item = uri != null ? this.items.get(uri) : null;
      return item != null ? item.state : CacheItem.CacheState.NONE;
   }

   public synchronized int getProgress(String uri) {
      CacheItem item = uri != null ? this.items.get(uri) : null;
      // -1 marks an unknown URI, which keeps it distinct from a saved position of 0.
      return item != null ? item.progress : -1;
   }

   public synchronized boolean isDownloaded(String uri) {
      CacheItem item = uri != null ? this.items.get(uri) : null;
      return item != null && item.downloaded;
   }

   /**
    * The name of the item's file in the cache directory, or "" when it has none.
    */
   public synchronized String getCacheKey(String uri) {
      CacheItem item = uri != null ? this.items.get(uri) : null;
      // An empty key means no file, and getPath turns it into an empty path.
      return item != null ? item.fileName : "";
   }

   /**
    * The full path of the key's file in the cache directory, or "" when its item has no file. A key
    * that is no item is taken as a file name in the cache directory.
    */
   public String getPath(String key) {
      if (key == null || key.length() == 0) {
         return "";
      } else {
         String name;
         synchronized (this) {
            CacheItem item = this.items.get(key);
            name = item != null ? item.fileName : key;
         }

         // Only the lookup needs the lock; building the path does not.
         return name.length() > 0 ? new File(this.getCacheDirectory(), name).getPath() : "";
      }
   }

   /**
    * The cache folder: the public Podcasts folder on external storage.
    */
   public String getCacheDirectory() {
      File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
      return directory != null ? directory.getPath() : "";
   }

   /**
    * A path in the cache directory that no file and no item has yet, named after the last segment
    * of uri, with "-1", "-2", ... before the extension when that name is taken. No file is
    * created.
    */
   public synchronized String createTempPath(String uri) {
      // Only the last path segment is used, so a query or fragment never enters the name.
      String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
      if (name == null || name.length() == 0) {
         name = "audio";
      }

      // Every character other than a letter, digit, dot, underscore or hyphen becomes an
      // underscore. For example, "my song!.mp3" becomes "my_song_.mp3".
      name = name.replaceAll("[^A-Za-z0-9._-]", "_");
      int dot = name.lastIndexOf('.');
      // dot > 0 keeps a leading dot as part of the base, so ".mp3" has base ".mp3" and no
      // extension.
      String base = dot > 0 ? name.substring(0, dot) : name;
      String extension = dot > 0 ? name.substring(dot) : "";
      File directory = new File(this.getCacheDirectory());
      File file = new File(directory, name);
      // The number climbs until a name is free both on disk and among the items. If "a.mp3" is
      // taken it tries "a-1.mp3", then "a-2.mp3", and so on.
      for (int i = 1; file.exists() || this.isFileNameUsed(file.getName()); ++i) {
         file = new File(directory, base + "-" + i + extension);
      }

      return file.getPath();
   }

   /**
    * A linear scan over all items; its only caller is createTempPath, which holds the lock.
    */
   private boolean isFileNameUsed(String name) {
      for (CacheItem item : this.items.values()) {
         if (name.equals(item.fileName)) {
            return true;
         }
      }

      return false;
   }

   public void setState(String uri, CacheItem.CacheState state) {
      this.update(uri, state, null, null, null);
   }

   /**
    * Sets the saved seek position in milliseconds.
    */
   public void setProgress(String uri, int progress) {
      this.update(uri, null, progress, null, null);
   }

   public void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
      this.update(uri, state, progress, null, null);
   }

   /**
    * A pinned item's file is downloaded and kept: isDownloaded is true and the size bound never
    * drops it.
    */
   public void setPinned(String uri, boolean pinned) {
      this.update(uri, null, null, pinned, null);
   }

   /**
    * Stores the file name of path as the item's file.
    */
   public void setPath(String uri, String path) {
      // Only the last name component is stored, so the file is taken to be in the cache directory.
      // A null path stores an empty name.
      this.update(uri, null, null, null, path != null ? new File(path).getName() : "");
   }

   /**
    * Applies the non-null values to the item of uri, creating it when missing. The listener hears
    * of a change after the lock is released, and so does deleteCallback of dropped items.
    */
   private void update(String uri, CacheItem.CacheState state, Integer progress, Boolean pinned, String fileName) {
      // A null or empty URI is ignored, and no item is created for it.
      if (uri != null && uri.length() > 0) {
         boolean changed;
         CacheItem.CacheState newState;
         List<String[]> dropped;
         synchronized (this) {
            CacheItem item = this.items.get(uri);
            // A newly created item always counts as a change, even when no values are given.
            changed = item == null;
            if (item == null) {
               item = new CacheItem();
               this.items.put(uri, item);
            }

            if (state != null && state != item.state) {
               item.state = state;
               changed = true;
            }

            // The Integer is unboxed here, so the values are compared, not the references.
            if (progress != null && progress != item.progress) {
               item.progress = progress;
               changed = true;
            }

            // pinned writes the downloaded flag; the two names refer to the same state.
            if (pinned != null && pinned != item.downloaded) {
               item.downloaded = pinned;
               changed = true;
            }

            if (fileName != null && !fileName.equals(item.fileName)) {
               item.fileName = fileName;
               changed = true;
            }

            // The state is read inside the lock, so the listener gets the value this call left
            // even if another thread changes it straight after.
            newState = item.state;
            // The touched item is now the most recent, so trimming reaches it last, only after
            // every older unprotected item is gone.
            dropped = this.trim();
         }

         // Copied to a local variable so that a concurrent change between the check and the call
         // cannot turn it into a call on null.
         AudioCacheListener listener = this.listener;
         if (changed && listener != null) {
            listener.onStatusChanged(uri, newState);
         }

         // Deletion and its callbacks run after the lock is released, so slow file work does not
         // hold up other threads.
         this.deleteFiles(dropped);
      }
   }

   /**
    * Adds the items of other, which replace items of the same URI here. A download recorded here
    * is kept when the other item has none.
    */
   public void mergeFrom(AudioCacheMap other) {
      if (other != null && other != this) {
         // The other map's entries are copied under its own lock first, so the two locks are never
         // held at the same time.
         List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
         synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
               entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
         }

         List<String[]> dropped;
         synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
               CacheItem item = entry.getValue();
               CacheItem old = this.items.get(entry.getKey());
               // Example: here the item is downloaded with "a.mp3", and the other item is not
               // downloaded. The result keeps downloaded and "a.mp3" and takes every other field
               // from the other item.
               if (old != null && old.downloaded && !item.downloaded) {
                  item.downloaded = true;
                  item.fileName = old.fileName;
               }

               // For an existing key, put counts as access and moves the URI to the recent end, so
               // merged items end up after all untouched ones, in the other map's order.
               this.items.put(entry.getKey(), item);
            }

            dropped = this.trim();
         }

         this.deleteFiles(dropped);
      }
   }

   /**
    * Drops the least recently used items past maxSize and returns the URI and path of each one
    * that had a file.
    */
   private List<String[]> trim() {
      List<String[]> dropped = new ArrayList<>();
      Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
      // The loop stops when the size fits or when only protected items remain, so the map can stay
      // above maxSize.
      while (this.items.size() > this.maxSize && iterator.hasNext()) {
         Map.Entry<String, CacheItem> entry = iterator.next();
         CacheItem item = entry.getValue();
         if (!item.downloaded && item.state != CacheItem.CacheState.QUEUED && item.state != CacheItem.CacheState.DOWNLOADING) {
            iterator.remove();
            // Items without a file are dropped with nothing to delete.
            if (item.fileName.length() > 0) {
               // Each pair holds the URI and the full path, and deleteFiles reads them by index.
               dropped.add(new String[]{entry.getKey(), new File(this.getCacheDirectory(), item.fileName).getPath()});
            }
         }
      }

      return dropped;
   }

   private void deleteFiles(List<String[]> dropped) {
      for (String[] entry : dropped) {
         File file = new File(entry[1]);
         // A file that is already gone is skipped and not reported.
         if (file.exists()) {
            boolean deleted = file.delete();
            CacheMapListener callback = this.deleteCallback;
            if (callback != null) {
               // deleted tells whether File.delete succeeded, so the callback also hears of failed
               // deletes.
               callback.onDeleted(entry[0], entry[1], deleted);
            }
         }
      }

   }

   /**
    * Writes the items, least recently used first, in the format read reads.
    */
   final synchronized void write(OutputStream out) throws IOException {
      // The stream is flushed but not closed, which leaves closing out to the caller.
      DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
      data.writeInt(FILE_VERSION);
      // The count tells read how many records follow. Each record is the URI, the state name, the
      // position, the downloaded flag and the file name.
      data.writeInt(this.items.size());
      for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
         CacheItem item = entry.getValue();
         data.writeUTF(entry.getKey());
         // The state is stored by name, so reordering the enum keeps old files readable. An
         // unknown name makes valueOf throw during read, which AudioCacheLoader reports as ERROR.
         data.writeUTF(item.state.name());
         data.writeInt(item.progress);
         data.writeBoolean(item.downloaded);
         data.writeUTF(item.fileName);
      }

      data.flush();
   }

   static AudioCacheMap read(InputStream in, int maxSize) throws IOException {
      DataInputStream data = new DataInputStream(new BufferedInputStream(in));
      // A file of any other version is rejected whole.
      if (data.readInt() != FILE_VERSION) {
         throw new IOException("Unknown cache file version");
      } else {
         AudioCacheMap map = new AudioCacheMap(maxSize, null);
         int count = data.readInt();
         for (int i = 0; i < count; ++i) {
            String uri = data.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.progress = data.readInt();
            item.downloaded = data.readBoolean();
            item.fileName = data.readUTF();
            // Items go in directly, in file order and without trimming, so the least-recently-used
            // order that write saved is kept.
            map.items.put(uri, item);
         }

         return map;
      }
   }

   public interface CacheMapListener {
      /**
       * Hears of each file removed by trimming, together with whether the delete succeeded.
       */
      void onDeleted(String uri, String path, boolean deleted);
   }
}
