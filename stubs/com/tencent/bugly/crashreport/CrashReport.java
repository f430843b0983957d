/*
 * Stand-in for the Bugly crash-report service: it keeps the app id and mode it is started with
 * and sends nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public final class CrashReport {
    private static volatile String sAppId;
    private static volatile boolean sDebug;

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        sAppId = appId;
        sDebug = isDebug;
    }
}
