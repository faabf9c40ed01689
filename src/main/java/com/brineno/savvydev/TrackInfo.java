/*
 * Reads a track's artist, album and genre off the main thread and hands the outcome back on the
 * main thread. load wraps the work in an AsyncTask whose doInBackground returns either a filled
 * TrackInfo or one of the two Runnables it was given. onPostExecute tells these apart by type, so
 * the worker thread never calls the callback or a runnable itself. The retriever is released on
 * every path.
 */
package com.brineno.savvydev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's embedded artist, album and genre. A tag the track does not hold is null.
 */
final class TrackInfo
{
  String artist;
  String album;
  String genre;
  
  /**
   * Reads the result's source on a worker thread, then on the main thread gives the info to the
   * callback. A result with no source, or a source with none of the three tags, runs the fallback
   * instead; a source that cannot be read runs the failure. The asset's file descriptor is closed
   * when done. The task is returned so that the caller can cancel it.
   */
  static AsyncTask<Void, Void, Object> load(final InfoResult result, final TrackInfoCallback callback,
      final Runnable fallback, final Runnable failure)
  {
    return new AsyncTask<Void, Void, Object>()
    {
      @Override
      protected Object doInBackground(Void... params)
      {
        // With neither an asset descriptor nor a URI there is nothing to read, so no retriever is
        // created.
        if ((result.fd == null) && (result.uri == null)) {
          return fallback;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
          if (result.fd != null) {
            // The offset and length limit reading to the track's bytes within the descriptor's
            // file.
            retriever.setDataSource(result.fd.getFileDescriptor(), result.fd.getStartOffset(), result.fd.getLength());
          } else {
            retriever.setDataSource(result.uri, new HashMap<String, String>());
          }
          TrackInfo info = new TrackInfo();
          info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
          info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
          info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
          if ((info.artist == null) && (info.album == null) && (info.genre == null)) {
            return fallback;
          }
          return info;
        }
        catch (RuntimeException e)
        {
          // An unreadable source surfaces here as a runtime exception and becomes the failure
          // runnable.
          return failure;
        }
        finally
        {
          TrackInfoLoader.release(retriever);
          if (result.fd != null) {
            try {
              result.fd.close();
            } catch (IOException e) {
              // Already closed.
            }
          }
        }
      }
      
      @Override
      protected void onPostExecute(Object outcome)
      {
        // Anything else is one of the two runnables, since doInBackground returns nothing else.
        if (outcome instanceof TrackInfo) {
          callback.onTrackInfo((TrackInfo) outcome);
        } else {
          ((Runnable) outcome).run();
        }
      }
    }.execute();
  }
}
