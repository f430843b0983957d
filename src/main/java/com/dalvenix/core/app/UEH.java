package com.dalvenix.core.app;

import com.dalvenix.core.log.L;
import com.dalvenix.core.log.LogProxy;

/**
 * The uncaught-exception handler: logs the exception, writes the log to disk, then hands the
 * exception on to the handler that was there before.
 */
public final class UEH implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "UEH";
    private static UEH sInstance;

    private final Thread.UncaughtExceptionHandler mPrevious;

    private UEH(Thread.UncaughtExceptionHandler previous) {
        mPrevious = previous;
    }

    public static synchronized void init() {
        if (sInstance == null) {
            sInstance = new UEH(Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(sInstance);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        L.error(TAG, "uncaught exception in %s", t.getName(), e);
        LogProxy.flushToDisk();
        if (mPrevious != null) {
            mPrevious.uncaughtException(t, e);
        }
    }
}
