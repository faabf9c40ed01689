/*
 * Runs a task repeatedly on the main looper by posting itself: start queues one immediate run,
 * each run posts the next one, and stop removes the pending post.
 */
package com.brineno.savvydev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start until stop; the screens use it to
 * blink the current time while playback is paused.
 */
public class BlinkTask implements Runnable {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public BlinkTask(Runnable task) {
        this.task = task;
    }

    /**
     * Starting again restarts the cycle rather than adding a second one.
     */
    public void start() {
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        // The next run is posted only after the task returns, so the gap between runs is the
        // interval plus the time the task takes.
        handler.postDelayed(this, INTERVAL_MS);
    }
}
