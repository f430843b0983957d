/*
 * Lazily created singleton that owns one HandlerThread named "insight". Every execute call posts
 * onto that thread's Handler, so tasks run one at a time in the order they were posted, or after
 * their delay. Uncaught exceptions on the thread are only logged.
 */
package com.velvidex.lib.insight.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dalvenix.core.log.L;

public class ThreadPool {


    private HandlerThread mHandlerThread;

    private Handler mHandler;

    private static final class HOLDER {
        /**
         * Holder idiom: the pool and its thread are created on the first getPool call, and class
         * initialization makes this happen only once.
         */
        private static ThreadPool pool = new ThreadPool();
    }

    private ThreadPool() {
        mHandlerThread = new HandlerThread("insight");
        mHandlerThread.start();
        mHandlerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                L.error("InsightStatManager", "uncaughtException : %s", e.toString());
            }
        });
        // The thread is started first so that getLooper can return its looper for the Handler.
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    public static ThreadPool getPool() {
        return ThreadPool.HOLDER.pool;
    }

    //获取insight线程的Looper
    public Looper getLooper() {
        return mHandlerThread.getLooper();
    }


    public void executeQueue(Runnable runnable) {
        // Identical to execute; the runnable just goes to the back of the handler queue.
        execute(runnable);
    }


    public void execute(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void execute(Runnable runnable, long delayTime) {
        mHandler.postDelayed(runnable, delayTime);
    }


}
