/*
 * An immutable set of figures from one parse of the stats page, kept in the page's field order.
 * empty() always hands out the same shared all-zero instance, and its status of 0 also reads as
 * offline.
 */
package com.brineno.savvydev;

/**
 * The figures of a SHOUTcast server's 7.html stats page. A status of 0 means the source is
 * offline.
 */
public class ShoutcastStats {

    /**
     * Shared by every caller: the screens compare against it by reference to mean "no stats".
     */
    private static final ShoutcastStats EMPTY = new ShoutcastStats(0, 0, 0, 0, 0, 0, "");

    /**
     * Read directly by other classes in the package; only the title has a getter.
     */
    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    /** The arguments are in the order of the page's fields. */
    ShoutcastStats(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static ShoutcastStats empty() {
        // Always the same object, so a == test against empty() detects it. A parsed page that
        // happens to hold all zeros is a different object and does not match.
        return EMPTY;
    }

    /** Never null; empty when the server names no title. */
    String getStreamTitle() {
        return streamTitle;
    }
}
