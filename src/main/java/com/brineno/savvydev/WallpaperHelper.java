/*
 * Holds two switches for how a photo becomes the wallpaper, both always false, and a method that
 * opens the system wallpaper picker.
 */
package com.brineno.savvydev;

import android.app.Activity;
import android.content.Intent;

/**
 * How a photo is set as wallpaper when the "set as" chooser cannot be used.
 */
public final class WallpaperHelper {

    /**
     * Before Gingerbread the photo is streamed straight into the wallpaper unless this is true;
     * this app keeps that direct path.
     */
    public static boolean useChooser() {
        return false;
    }

    /**
     * True when showFallback should run when no app handles "set as". This app has no such
     * fallback, so the photo is streamed into WallpaperManager.setStream instead.
     */
    public static boolean hasFallback() {
        return false;
    }

    /** Opens the system's wallpaper picker. */
    public static void showFallback(final Activity activity) {
        // A null title leaves the chooser its default heading; ACTION_SET_WALLPAPER lists the apps
        // that can set a wallpaper.
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null));
    }
}
