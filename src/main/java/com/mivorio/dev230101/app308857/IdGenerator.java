package com.mivorio.dev230101.app308857;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct ids for this process, such as pending-intent request codes.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        // Ids start at 1 and count up, restarting with each process. Past Integer.MAX_VALUE they
        // wrap to negatives.
        return lastId.incrementAndGet();
    }
}
