/*
 * Hands out request codes from one shared atomic counter starting at 1, so concurrent calls each
 * get a distinct value.
 */
package com.mivorio.dev794332.app950418;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /** The next code: positive and increasing, safe from any thread. */
    static int nextId() {
        return lastId.incrementAndGet();
    }
}
