/*
 * Keeps one LruCache of decoded thumbnails behind a singleton that is created on first use.
 * ImageLoadTask puts its results in, and callers read them through getDrawable, which also starts
 * the task on a miss. When the total size grows past the limit, the least recently used drawables
 * are dropped first.
 */
package com.brineno.savvydev;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

/**
 * The thumbnails already decoded, kept in memory by file name. One instance is shared by the
 * whole app; it holds at most an eighth of the memory the VM may use.
 */
public final class ImageCache {
    private static ImageCache instance;

    private final LruCache<String, BitmapDrawable> cache;

    private ImageCache() {
        // Sizes are in kilobytes on both sides: a VM limit of 262144 KB gives a cache of 32768 KB.
        final int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024);
        cache = new LruCache<String, BitmapDrawable>(maxKilobytes / 8) {
            @Override
            protected int sizeOf(final String key, final BitmapDrawable value) {
                // Must use the same unit as the limit, which is why the bitmap's byte count is
                // divided by 1024.
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageCache getInstance(final Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * Returns the cached thumbnail of the file. When there is none, the task is started to decode
     * it in the background and null is returned.
     */
    public BitmapDrawable getDrawable(final String filename, final ImageLoadTask task) {
        final BitmapDrawable drawable = cache.get(filename);
        if (drawable == null) {
            // An AsyncTask can be executed only once, so each call that may miss needs a fresh
            // task.
            task.execute();
        }
        return drawable;
    }

    final void put(final String filename, final BitmapDrawable drawable) {
        cache.put(filename, drawable);
    }
}
