/*
 * Small replacement for ARouter (served only as an AAR). The app declares no routes, so the
 * router only keeps its settings and the application it was started with.
 */
package com.alibaba.android.arouter.launcher;

import android.app.Application;

public final class ARouter {
    private static volatile Application sApplication;
    private static volatile boolean sLog;
    private static volatile boolean sDebug;

    private ARouter() {
    }

    public static synchronized void openLog() {
        sLog = true;
    }

    public static synchronized void openDebug() {
        sDebug = true;
    }

    public static synchronized void init(Application application) {
        sApplication = application;
    }
}
