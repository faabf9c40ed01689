/*
 * Deletes the files on a background thread and passes one overall result to the callback on the
 * main thread.
 */
package com.brineno.savvydev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the callback whether every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
   private final DeleteCallback callback;

   public FileDeleteTask(DeleteCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      boolean success = true;
      for (String path : paths) {
         File file = new File(path);
         // A file that delete fails on but that no longer exists still counts as deleted, and one
         // failure does not stop the loop.
         if (!file.delete() && file.exists()) {
            success = false;
         }
      }

      return success;
   }

   @Override
   protected void onPostExecute(Boolean success) {
      this.callback.onResult(success);
   }

   public interface DeleteCallback {
      void onResult(boolean success);
   }
}
