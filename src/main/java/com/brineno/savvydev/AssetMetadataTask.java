/*
 * Reads track metadata on a background thread from an asset's file descriptor, limited to the
 * asset's own byte range within the underlying file. TrackInfoLoader's read turns the retriever
 * into the result, and its release frees the retriever. Any runtime failure gives a null result.
 */
package com.brineno.savvydev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded metadata of an asset from its file descriptor, which it closes when done.
 */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor> {

    AssetMetadataTask(TrackInfoLoaderCallback callback) {
        super(callback);
    }

    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // Only the first parameter is used.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset, because the descriptor can cover
            // more than the asset alone.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
