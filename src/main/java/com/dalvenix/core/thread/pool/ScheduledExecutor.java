package com.dalvenix.core.thread.pool;

import java.util.concurrent.Future;

/**
 * Runs tasks on a pool, at once or after a delay in milliseconds.
 */
public interface ScheduledExecutor {
    void execute(Runnable task);

    void execute(Runnable task, long delay);

    Future submit(Runnable task, long delay);
}
