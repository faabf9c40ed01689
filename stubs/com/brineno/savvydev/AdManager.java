/*
 * Every ad call here returns without effect, and showAdThen runs the given task on the caller's
 * thread before it returns.
 */
package com.brineno.savvydev;

import android.app.Activity;

/**
 * Stand-in for the app's ad manager. The ad network is not part of this build: there are no ads,
 * so every call does nothing, and showAdThen runs its task at once.
 */
public final class AdManager {

    /** Would refresh the screen's banner ad. */
    public static void refresh() {
    }

    /** Would load the screen's banner ad. */
    public static void load() {
    }

    /** Would fetch the screen's banner ad. */
    public static void get() {
    }

    /** Would load the gallery's content ad. */
    public static void loadContentAd() {
    }

    /** Would resume the ads after the screen restarts. */
    public static void resume() {
    }

    /** Would stop the ads of a screen that is stopping. */
    public static void stop(Activity activity) {
    }

    /**
     * Would show an interstitial ad first; with no ad the task runs at once.
     */
    public static void showAdThen(Activity activity, Runnable task) {
        task.run();
    }
}
