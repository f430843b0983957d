/*
 * Tracks whether the app has any started activity by counting activity start and stop callbacks on
 * the Application, and reports foreground and background transitions to a single listener.
 * Tracking begins only after registerActivityLifecycle is called. isBackground returns false until
 * the first background transition. When the stopping activity reports isChangingConfigurations, as
 * in a rotation-style restart, both the background report and the following foreground report are
 * suppressed, so the listener sees no flip.
 */
package com.velvidex.lib.insight.monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dalvenix.core.log.L;

public class InsightAppLifeCycleMonitor {
    private static int sActivityReferences; // 标记有多少个activity在前台
    private static boolean sIsActivityChangingConfigurations; // 标记是否是因为配置改变而销毁activity

    private static boolean sBackground; // true：应用处于后台

    public interface OnAppVisibleChange {
        public void onAppVisibleChange(boolean isBackground);
    }

    /**
     * Only one listener is held; setsOnAppVisibleChange replaces it, and null silences all
     * reports.
     */
    private static OnAppVisibleChange sOnAppVisibleChange;

    private static Application sApplication;
    /**
     * Only the first call registers callbacks; later calls return at once, even with a different
     * Application, so no start or stop is counted twice.
     */
    public static void registerActivityLifecycle(Application application){
        if(sApplication != null){
            return;
        }
        sApplication = application;
        L.debug("registerActivityLifecycle","cl_apm_appHeartbeat  registerActivityLifecycle--");
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Pre-increment means foreground fires only on the 0 to 1 transition; opening a
                // second activity moves 1 to 2 and reports nothing. After a configuration-change
                // stop the flag is still true, so the recreated activity's start is not reported.
                if (++sActivityReferences == 1 && !sIsActivityChangingConfigurations) {
                    // 打开后触发onForeground
                    onForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The flag is recorded before the count test and stays set until the next stop,
                // which is what lets the matching onActivityStarted skip its report.
                sIsActivityChangingConfigurations = activity.isChangingConfigurations();
                if (--sActivityReferences <= 0 && !sIsActivityChangingConfigurations) {
                    // Clamping keeps a stop without a matched start from leaving -1, which would
                    // make the next start land on 0 and miss the foreground report.
                    sActivityReferences = 0;
                    // 切换到后台时触发onBackground
                    onBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The stored state is updated before the listener runs, so a listener calling isBackground
     * sees the new value; onBackground follows the same order.
     */
    private static void onForeground() {
        sBackground = false;
        if (sOnAppVisibleChange != null) {
            sOnAppVisibleChange.onAppVisibleChange(sBackground);
        }
    }

    private static void onBackground() {
        sBackground = true;
        if (sOnAppVisibleChange != null) {
            sOnAppVisibleChange.onAppVisibleChange(sBackground);
        }
    }

    public static boolean isBackground() {
        return sBackground;
    }

    public static void setsOnAppVisibleChange(OnAppVisibleChange onAppVisibleChange) {
        sOnAppVisibleChange = onAppVisibleChange;
    }
}
