package com.dalvenix.core.thread.pool;

/**
 * Where the thread pools log: a logger that the app sets.
 */
public final class LogUtil {
    public interface Logger {
        void info(String format, String msg);

        void info(String log, Throwable e);
    }

    private static volatile Logger sLogger;

    private LogUtil() {
    }

    public static void setLog(Logger logger) {
        sLogger = logger;
    }

    static void error(String log, Throwable e) {
        Logger logger = sLogger;
        if (logger != null) {
            logger.info(log, e);
        }
    }
}
