package android.app.wallpaper;

/**
 * Not app code: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its
 * methods, and SDK 35 (the tests' SDK) lacks it, so WallpaperManager could not load under
 * Robolectric. This empty class lets the shadow load; nothing uses it.
 */
public final class WallpaperDescription {
}
