/*
 * Builds scheduled pools with threads named after the pool, wrapped so that thrown tasks are
 * logged.
 */
package com.dalvenix.core.thread.pool;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the app's thread pools, with named threads.
 */
public final class Pools {
    private Pools() {
    }

    public static ScheduledExecutor newScheduledThreadPoolExecutor(String name, int coreSize) {
        // One counter per pool, so the pool "io" names its threads io-1, io-2 and so on.
        AtomicInteger count = new AtomicInteger();
        return new ScheduledExecutorAdapter(new ScheduledThreadPoolExecutor(coreSize,
            runnable -> new Thread(runnable, name + "-" + count.incrementAndGet())));
    }
}
