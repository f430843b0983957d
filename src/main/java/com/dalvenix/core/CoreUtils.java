package com.dalvenix.core;

import com.dalvenix.core.log.L;

import org.greenrobot.eventbus.EventBus;

/**
 * Core helpers: errors that crash only in a test environment, and the app's event bus.
 */
public final class CoreUtils {
    private static final String TAG = "CoreUtils";
    private static volatile boolean sIsTestEnv;

    private CoreUtils() {
    }

    public static void setIsTestEnv(boolean isTestEnv) {
        sIsTestEnv = isTestEnv;
    }

    /** Logs the error; in a test environment it also throws, so that it is seen at once. */
    public static void crashIfDebug(String format, Object... args) {
        crashIfDebug(null, format, args);
    }

    public static void crashIfDebug(Throwable e, String format, Object... args) {
        String msg = args == null || args.length == 0 ? format : String.format(format, args);
        if (e == null) {
            L.error(TAG, msg);
        } else {
            L.error(TAG, "%s", msg, e);
        }
        if (sIsTestEnv) {
            throw new RuntimeException(msg, e);
        }
    }

    /** Posts an event to the subscribers of the app's event bus. */
    public static void send(Object event) {
        EventBus.getDefault().post(event);
    }
}
