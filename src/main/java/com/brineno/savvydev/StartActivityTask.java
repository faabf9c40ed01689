/*
 * Holds an activity and an intent so that starting the activity can be handed around as a Runnable
 * and run later.
 */
package com.brineno.savvydev;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the given intent from the given activity when run, for example after an ad.
 */
public class StartActivityTask implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public StartActivityTask(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Runs on whatever thread calls run.
        activity.startActivity(intent);
    }
}
