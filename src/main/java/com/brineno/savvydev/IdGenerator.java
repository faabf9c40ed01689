/*
 * A process-wide counter: the first call returns 1, then 2, 3 and so on, and getAndIncrement keeps
 * concurrent callers from getting the same value.
 */
package com.brineno.savvydev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other for the life of the process, so that one
 * PendingIntent does not replace another.
 */
public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
