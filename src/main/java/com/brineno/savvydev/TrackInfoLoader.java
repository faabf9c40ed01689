/*
 * Shared result handling for AsyncTask loaders of embedded track metadata. A subclass's
 * doInBackground sets a retriever's source, calls read and returns the array, or returns null on
 * failure. onPostExecute then sends the outcome to whichever of the two report targets the
 * constructor set. release frees a retriever and is meant to be called on every path.
 */
package com.brineno.savvydev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info loaders. Each one reads on a worker thread and reports on the main
 * thread, either to a TrackInfoLoaderCallback (the Audio593593 screen) or to a Listener (the
 * podcast). A cancelled loader reports nothing.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Object> {

    /**
     * The loader is not given the list item, so the item passed here is always null and the
     * screen uses its own. A file's stats are ShoutcastStats.empty().
     */
    public interface TrackInfoLoaderCallback {
        void onTrackInfoLoaded(AudioItem item, ShoutcastStats stats);

        void onTrackInfoLoadFailed(AudioItem item, int code, int extra);
    }

    /**
     * Gets a file's embedded metadata. There is no failure call: a file that cannot be read gives
     * null for every value.
     */
    public interface Listener {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /** The one failure code: the source could not be read. */
    static final int ERROR_READ = -1;

    /**
     * Exactly one of callback and listener is set, depending on the constructor used;
     * onPostExecute checks listener first.
     */
    final TrackInfoLoaderCallback callback;
    final Listener listener;

    TrackInfoLoader(TrackInfoLoaderCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    TrackInfoLoader(Listener listener) {
        this.callback = null;
        this.listener = listener;
    }

    /**
     * Returns title, album, artist and year, in that order, from a retriever whose data source is
     * set.
     */
    static String[] read(MediaMetadataRetriever retriever) {
        // The index order here is the order in which onPostExecute passes values to the Listener,
        // so the two must change together.
        return new String[] {
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }

    /**
     * The file loaders' result: the values from read, or null when the file could not be read.
     */
    @Override
    protected void onPostExecute(Object result) {
        // The cast requires a subclass to return null or a String[] of at least four values;
        // anything else throws here on the main thread.
        String[] values = (String[]) result;
        if (listener != null) {
            // A read failure still calls the listener, with four nulls.
            if (values == null)
                values = new String[4];
            listener.onTrackInfoLoaded(values[0], values[1], values[2], values[3]);
        } else if (values != null) {
            // Only the fact that the read succeeded reaches the callback; the values themselves
            // are not passed on.
            callback.onTrackInfoLoaded(null, ShoutcastStats.empty());
        } else {
            callback.onTrackInfoLoadFailed(null, ERROR_READ, 0);
        }
    }
}
