/*
 * Starts another screen from a given activity by passing the intent unchanged to startActivity.
 */
package com.brineno.savvydev;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen from another.
 */
public final class ActivityLauncher {

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
