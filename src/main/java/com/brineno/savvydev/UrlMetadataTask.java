/*
 * Loader that reads title, album, artist and year from the address given as its first execute
 * parameter and reports through the base class.
 */
package com.brineno.savvydev;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded metadata of a file by its address, remote or local.
 */
public class UrlMetadataTask extends TrackInfoLoader<String> {

    UrlMetadataTask(TrackInfoLoaderCallback callback) {
        super(callback);
    }

    UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers form is the one that takes an http address.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            // Null makes the base class report a read failure; the finally block still releases
            // the retriever.
            return null;
        } finally {
            release(retriever);
        }
    }
}
