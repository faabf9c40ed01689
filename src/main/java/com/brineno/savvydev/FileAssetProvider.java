/*
 * Only openAssetFile and getType do any work. Both turn the URI into an asset path by removing the
 * leading slash, so only the path, not the authority, decides which asset is used. The query,
 * insert, update and delete methods do nothing and return null or 0.
 */
package com.brineno.savvydev;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Lets other apps read the app's assets, e.g. a shared photo:
 * content://com.brineno.savvydev.provider.FileAssetProvider/Gallery217552/gallery_2/photo.jpg
 * opens the asset "Gallery217552/gallery_2/photo.jpg". Nothing can be queried or changed.
 */
public class FileAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // There is nothing to set up, because each request reaches the assets through the context.
        return true;
    }

    /** The asset path is the URI's path without its leading slash. */
    private static String getAssetPath(final Uri uri) {
        final String path = uri.getPath();
        // For example, "/Gallery217552/gallery_2/photo.jpg" becomes
        // "Gallery217552/gallery_2/photo.jpg", the relative form that the asset manager takes.
        return path.startsWith("/") ? path.substring(1) : path;
    }

    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) throws FileNotFoundException {
        try {
            // The mode is not used. openFd works only for assets stored uncompressed in the
            // package, and for any other asset its IOException comes out as FileNotFoundException.
            return getContext().getAssets().openFd(getAssetPath(uri));
        } catch (final IOException e) {
            // openAssetFile may throw only FileNotFoundException, so an I/O failure is wrapped
            // into one, with the URI as its message.
            throw new FileNotFoundException(uri.toString());
        }
    }

    /** The MIME type that the asset's file extension names, or null when it names none. */
    @Override
    public String getType(final Uri uri) {
        return URLConnection.guessContentTypeFromName(getAssetPath(uri));
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        return 0;
    }
}
