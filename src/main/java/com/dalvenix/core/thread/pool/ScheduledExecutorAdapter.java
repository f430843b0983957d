/*
 * Wraps a ScheduledThreadPoolExecutor so that every task, immediate or delayed, runs inside a
 * guard. The guard catches a RuntimeException and reports it through LogUtil, which drops it
 * unless a logger has been set.
 */
package com.dalvenix.core.thread.pool;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A {@link ScheduledExecutor} over a ScheduledThreadPoolExecutor; a task that throws is logged
 * through {@link LogUtil} and does not end its thread.
 */
public class ScheduledExecutorAdapter implements ScheduledExecutor {
    private final ScheduledThreadPoolExecutor mExecutor;

    public ScheduledExecutorAdapter(ScheduledThreadPoolExecutor executor) {
        mExecutor = executor;
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    @Override
    public void execute(Runnable task) {
        mExecutor.execute(guard(task));
    }

    @Override
    public void execute(Runnable task, long delay) {
        // The delay is in milliseconds, and a delay of zero or less runs as soon as a thread is
        // free.
        mExecutor.schedule(guard(task), delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public Future submit(Runnable task, long delay) {
        // Because the guard catches RuntimeException, the returned future completes normally with
        // a null result even when the task threw.
        return mExecutor.schedule(guard(task), delay, TimeUnit.MILLISECONDS);
    }

    private static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LogUtil.error("task failed", e);
            }
        };
    }
}
