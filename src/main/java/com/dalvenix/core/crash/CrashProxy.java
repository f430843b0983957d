package com.dalvenix.core.crash;

import android.content.Context;
import android.util.Log;

import com.dalvenix.core.log.L;
import com.dalvenix.core.log.LogProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Crash reporting: on an uncaught exception it collects the crash's extra data (the app id and
 * what the callback adds), logs the report, then hands the exception on.
 */
public final class CrashProxy {
    private static final String TAG = "CrashProxy";

    /** Adds extra data to a crash report. */
    public interface CrashCallback {
        void onCrash(int crashType, String errorType, String errorMessage, String errorStack,
                     Map<String, String> extras);
    }

    private static volatile String sAppId;
    private static volatile CrashCallback sCallback;
    private static boolean sInit;

    private CrashProxy() {
    }

    public static void setAppId(String appId) {
        sAppId = appId;
    }

    public static void setCrashCallback(CrashCallback callback) {
        sCallback = callback;
    }

    public static synchronized void init(Context context) {
        if (sInit) {
            return;
        }
        sInit = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            report(e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

    private static void report(Throwable e) {
        Map<String, String> extras = new HashMap<>();
        extras.put("appId", sAppId);
        CrashCallback callback = sCallback;
        if (callback != null) {
            callback.onCrash(0, e.getClass().getName(), e.getMessage(), Log.getStackTraceString(e), extras);
        }
        L.error(TAG, "crash report %s", extras, e);
        LogProxy.flushToDisk();
    }
}
