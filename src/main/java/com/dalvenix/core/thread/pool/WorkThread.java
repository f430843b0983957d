package com.dalvenix.core.thread.pool;

/**
 * A thread that runs posted tasks, at once or after a delay in milliseconds.
 */
public interface WorkThread {
    void post(Runnable task, long delayTime);
}
