/*
 * Hands out 1, 2, 3 and so on from one atomic counter shared by the whole process. Concurrent
 * callers never get the same value until the int wraps.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ from each other, so PendingIntents are not merged. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
