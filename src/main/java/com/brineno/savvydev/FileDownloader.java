/*
 * An intent service that takes queued intents one at a time on a worker thread; each is either a
 * download or a cancel. onStartCommand also sees each cancel on the main thread before it is
 * queued and marks it in a shared set. The running download checks that set between reads, and
 * each download clears its URI's mark when it ends. Results go out as local broadcasts that copy
 * the request's extras.
 */
package com.brineno.savvydev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one intent at a time. It sends DOWNLOADING,
 * then PROGRESS (PROGRESS_BYTES, TOTAL_BYTES, 0 when unknown), and ends with DOWNLOADED,
 * CANCELLED or ERROR (ERROR_MESSAGE). Every broadcast carries the extras of the intent it answers,
 * AUDIO_CACHE_FILENAME and AUTOPLAY_INTENT among them. A file left by a cancel or an error is
 * deleted.
 */
public class FileDownloader extends IntentService {
   /**
    * A CANCEL names the download to stop through FROM_URI; an intent with any other action is
    * treated as a download request.
    */
   private static final String ACTION_CANCEL = "com.brineno.savvydev.FileDownloader.action.CANCEL";
   /**
    * At most one PROGRESS broadcast per this many milliseconds, besides the last one.
    */
   private static final long PROGRESS_INTERVAL = 500L;
   /**
    * URIs whose download is to stop. A CANCEL is marked here as soon as it arrives, while the
    * download it aims at may be running. The download of the URI takes the mark when it ends; a
    * mark still there when the CANCEL itself is handled found no download.
    */
   private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

   public FileDownloader() {
      super("FileDownloader");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Marking the cancel here, before the intent is queued, is what lets it reach a download
      // that is already running. The queue is handled serially, so onHandleIntent would see the
      // cancel only after that download had finished.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         String uri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
         if (uri != null) {
            cancelled.add(uri);
         }
      }

      // The parent still queues the CANCEL, so onHandleIntent handles it again later.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         if (ACTION_CANCEL.equals(intent.getAction())) {
            // No download of the URI was running or queued before this CANCEL: it is still
            // reported, so the item does not stay queued or downloading.
            String uri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
            // remove returns true only when the mark is still there, meaning no download took it.
            // Otherwise the download has already sent CANCELLED, and nothing is sent here.
            if (uri != null && cancelled.remove(uri)) {
               this.broadcast("com.brineno.savvydev.FileDownloader.broadcast.CANCELLED", intent);
            }
         } else {
            try {
               this.download(intent);
            } finally {
               // A CANCEL that came too late for this download is spent with it.
               String uri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
               if (uri != null) {
                  cancelled.remove(uri);
               }
            }
         }

      }
   }

   private void download(Intent intent) {
      String uri = intent.getStringExtra("com.brineno.savvydev.extra.FROM_URI");
      String toPath = intent.getStringExtra("com.brineno.savvydev.extra.TO_PATH");
      // A missing or empty FROM_URI or TO_PATH is still reported with the request's extras, so
      // receivers can match the ERROR to its item.
      if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
         this.broadcastError(intent, "No URI or path to download");
      } else if (cancelled.remove(uri)) {
         this.broadcast("com.brineno.savvydev.FileDownloader.broadcast.CANCELLED", intent);
      } else {
         File file = new File(toPath);
         // A file already at the path is kept as the download.
         if (file.exists() && file.length() > 0L) {
            this.broadcast("com.brineno.savvydev.FileDownloader.broadcast.DOWNLOADED", intent);
         } else {
            this.broadcast("com.brineno.savvydev.FileDownloader.broadcast.DOWNLOADING", intent);
            HttpURLConnection connection = null;
            boolean stopped = false;
            try {
               connection = (HttpURLConnection)(new URL(uri)).openConnection();
               connection.setRequestProperty("Accept", intent.getStringExtra("com.brineno.savvydev.extra.ACCEPT_HEADER"));

               // getResponseCode sends the request. Any status outside 200 to 299 ends with an
               // ERROR such as "HTTP 404 Not Found", and no file is written.
               int code = connection.getResponseCode();
               if (code < 200 || code > 299) {
                  this.broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                  return;
               }

               String type = connection.getContentType();
               ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.brineno.savvydev.extra.UNACCEPTABLE_MIME_TYPES");
               if (type != null) {
                  // Parameters are removed before the comparison, so "audio/mpeg; charset=x" is
                  // checked as "audio/mpeg", ignoring case. When the response has no content type,
                  // this check is skipped.
                  String mimeType = type.split(";")[0].trim();
                  for (String unacceptableType : unacceptable) {
                     if (unacceptableType.equalsIgnoreCase(mimeType)) {
                        this.broadcastError(intent, "Unacceptable content type " + mimeType);
                        return;
                     }
                  }
               }

               // getContentLength returns -1 when the length is unknown, and the clamp turns that
               // into the 0 that TOTAL_BYTES uses for unknown.
               long total = Math.max(connection.getContentLength(), 0);
               long received = 0L;
               // Starting at 0 means the first chunk always sends PROGRESS.
               long lastProgress = 0L;
               InputStream in = connection.getInputStream();
               try {
                  OutputStream out = new FileOutputStream(file);
                  try {
                     byte[] buffer = new byte[8192];
                     int count;
                     while ((count = in.read(buffer)) != -1) {
                        // The mark is checked after each read and before the write, so a cancel
                        // stops the download within one 8192-byte buffer. Removing the mark here
                        // leaves nothing for the cleanup in onHandleIntent.
                        if (cancelled.remove(uri)) {
                           stopped = true;
                           break;
                        }

                        out.write(buffer, 0, count);
                        received += count;
                        long now = System.currentTimeMillis();
                        // For example, if chunks arrive every 100 ms, only about every fifth chunk
                        // sends PROGRESS.
                        if (now - lastProgress >= PROGRESS_INTERVAL) {
                           lastProgress = now;
                           this.broadcastProgress(intent, received, total);
                        }
                     }
                  } finally {
                     out.close();
                  }
               } finally {
                  in.close();
               }

               if (stopped) {
                  file.delete();
                  this.broadcast("com.brineno.savvydev.FileDownloader.broadcast.CANCELLED", intent);
               } else {
                  // One last PROGRESS carries the final count, even when the throttle skipped the
                  // latest chunks, so receivers see the full size before DOWNLOADED.
                  this.broadcastProgress(intent, received, total);
                  this.broadcast("com.brineno.savvydev.FileDownloader.broadcast.DOWNLOADED", intent);
               }
            } catch (IOException e) {
               // A partial file is deleted on any I/O failure. If it were kept, the size check at
               // the top of download would later treat it as a finished download.
               file.delete();
               this.broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
               if (connection != null) {
                  connection.disconnect();
               }

            }

         }
      }
   }

   private Intent createBroadcast(String action, Intent source) {
      Intent intent = new Intent(action);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtras(source);
      return intent;
   }

   private void broadcast(String action, Intent source) {
      LocalBroadcastManager.getInstance(this).sendBroadcast(this.createBroadcast(action, source));
   }

   private void broadcastProgress(Intent source, long received, long total) {
      Intent intent = this.createBroadcast("com.brineno.savvydev.FileDownloader.broadcast.PROGRESS", source);
      intent.putExtra("com.brineno.savvydev.extra.PROGRESS_BYTES", received);
      intent.putExtra("com.brineno.savvydev.extra.TOTAL_BYTES", total);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   private void broadcastError(Intent source, String message) {
      Intent intent = this.createBroadcast("com.brineno.savvydev.FileDownloader.broadcast.ERROR", source);
      intent.putExtra("com.brineno.savvydev.extra.ERROR_MESSAGE", message);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
}
