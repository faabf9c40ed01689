/*
 * Loads one grid thumbnail off the main thread by decoding the same asset twice. The first pass
 * reads only the image's dimensions, sampleSize turns them and the cell width into a power-of-two
 * reduction, and the second pass decodes at that reduced size. The result goes into the shared
 * ImageCache from the background thread, and onPostExecute then sets it on the view on the main
 * thread. The view, its context's assets and resources, and the cell width are all captured when
 * the task is constructed.
 */
package com.brineno.savvydev;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the thumbnail of one asset photo in the background, sampled down to the cell size, and
 * keeps it in the ImageCache. The view shows it only if its tag still names this file, so a
 * recycled cell never shows another cell's photo.
 */
public final class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final ImageView imageView;
    /** The asset path, e.g. "Gallery217552/gallery_2/photo.jpg". */
    private final String filename;
    private final AssetManager assets;
    private final Resources resources;
    private final ImageCache imageCache;
    /** The cell's width in pixels, 0 when the view has no fixed width. */
    private final int cellSize;

    public ImageLoadTask(final ImageView imageView, final String filename) {
        this.imageView = imageView;
        this.filename = filename;
        assets = imageView.getContext().getAssets();
        resources = imageView.getResources();
        imageCache = ImageCache.getInstance(imageView.getContext());
        final ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative widths, so only a fixed pixel width is used;
        // otherwise sampling is off.
        cellSize = params != null && params.width > 0 ? params.width : 0;
    }

    @Override
    protected BitmapDrawable doInBackground(final Void... params) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: no pixels are allocated, only outWidth and outHeight are filled.
            options.inJustDecodeBounds = true;
            decode(options);
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, cellSize);
            options.inJustDecodeBounds = false;
            final Bitmap bitmap = decode(options);
            // A stream the factory cannot decode gives null; nothing is cached then and the view
            // is left as it is.
            if (bitmap == null) {
                return null;
            }
            final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            imageCache.put(filename, drawable);
            return drawable;
        } catch (final IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(final BitmapDrawable drawable) {
        // The cell's tag must hold the file name; a cell rebound to another photo in the meantime
        // has a different tag and is skipped.
        if (drawable != null && filename.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
        }
    }

    private Bitmap decode(final BitmapFactory.Options options) throws IOException {
        // Each pass opens and closes its own stream, since a stream already read by the bounds
        // pass cannot be read again from the start.
        final InputStream in = assets.open(filename);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * The largest power of two that keeps both sides of the decoded image at least cellSize
     * pixels; 1 when the cell size is unknown.
     */
    static int sampleSize(final int width, final int height, final int cellSize) {
        int sampleSize = 1;
        if (cellSize > 0) {
            // For a 2000x1500 photo and 300-pixel cells: 2 leaves 1000x750, 4 leaves 500x375, and
            // 8 would leave a width of 250, below 300, so 4 is returned.
            while (width / (sampleSize * 2) >= cellSize && height / (sampleSize * 2) >= cellSize) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }
}
