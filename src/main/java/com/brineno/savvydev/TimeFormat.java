/*
 * Turns play times into "minutes:seconds" text, and byte counts into the platform's short size
 * text or into KiB values for a progress bar. The methods keep no state, and formatSeconds scales
 * its input up and reuses formatMillis.
 */
package com.brineno.savvydev;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Text for play times and download sizes.
 */
public final class TimeFormat {

    /**
     * Milliseconds as minutes and seconds: 75000 gives "1:15", 3725000 gives "62:05".
     */
    public static String formatMillis(int millis) {
        // Integer division drops partial seconds: 1999 ms gives 1 s, so "0:01".
        int seconds = millis / 1000;
        // Minutes are not wrapped into hours, and %02d pads the seconds to two digits, so 5
        // becomes "05".
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }

    /**
     * Seconds in the same form as formatMillis: 125 gives "2:05".
     */
    public static String formatSeconds(int seconds) {
        return formatMillis(seconds * 1000);
    }

    /**
     * Puts the short size of bytes into format's %1$s.
     */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Puts the short sizes of progress and max into format's %1$s and %2$s.
     */
    public static String formatProgress(Context context, long progress, long max, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, max));
    }

    /**
     * A byte count in KiB, small enough for a ProgressBar's int; two counts keep their ratio.
     */
    public static int toProgressValue(long bytes) {
        // The remainder is dropped: 1536 bytes give 1.
        return (int) (bytes / 1024L);
    }
}
