/*
 * The flag is a constant false, so setting a wallpaper is never switched off.
 */
package com.brineno.savvydev;

/**
 * Features that the app can switch off.
 */
public final class FeatureFlags {

    /**
     * Setting a photo as the wallpaper is enabled in this app.
     */
    public static boolean isWallpaperDisabled() {
        return false;
    }
}
