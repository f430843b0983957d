/*
 * Registers one set of activity lifecycle callbacks that feeds BaseApp.gStack and detects when the
 * whole app moves between foreground and background. It counts started activities: a rise to one
 * means foreground, a fall to zero means background, unless the stop came from a configuration
 * change. On each switch it updates sBackground, tells MarsServiceProxy and ServiceCenter, and
 * sends an OnAppVisibleChange event via CoreUtils.send. Each call to registerActivityLifecycle
 * adds another callback, which would double stack entries and counts.
 */
package com.dalvenix.core.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dalvenix.core.CoreUtils;
import com.dalvenix.core.connect.mars.remote.MarsServiceProxy;
import com.dalvenix.core.log.L;
import com.dalvenix.core.service.ServiceCenter;

/**
 * 辅助app生命周期回调的工具类
 */
public class AppLifeCycleHelper {
    public static final String TAG = "AppLifeCycleHelper";
    /**
     * Activities started but not yet stopped.
     */
    private static int sActivityReferences = 0;
    /**
     * Recorded at each stop. On rotation the old activity stops with this true (1 to 0, no
     * background), then the new one starts (0 to 1, no foreground), so no visibility switch fires.
     */
    private static boolean sIsActivityChangingConfigurations = false;
    private static boolean sBackground = false;
    private static OnAppVisibleChange sOnAppVisibleChange = new OnAppVisibleChange();

    public static void registerActivityLifecycle(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                BaseApp.gStack.add(activity);
                L.info(TAG, "created: %s", activity.getLocalClassName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                BaseApp.gStack.onStart();
                if (++sActivityReferences == 1 && !sIsActivityChangingConfigurations) {
                    // App enters foreground
                    onForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                L.info(TAG, "resumed: %s", activity.getLocalClassName());
                BaseApp.gStack.onResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                L.info(TAG, "paused: %s", activity.getLocalClassName());
                BaseApp.gStack.onPause(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                BaseApp.gStack.onStop();
                // Must be read before the decrement check so the stop that empties the count is
                // judged by its own flag.
                sIsActivityChangingConfigurations = activity.isChangingConfigurations();
                if (--sActivityReferences == 0 && !sIsActivityChangingConfigurations) {
                    // App enters background
                    onBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                BaseApp.gStack.remove(activity);
                L.info(TAG, "destroyed: %s", activity.getLocalClassName());
            }
        });
    }

    private static void onForeground() {
        L.info(TAG, "onForeground");
        sBackground = false;
        MarsServiceProxy.instance().setForeground(true);
        ServiceCenter.instance().onForeground();
        CoreUtils.send(sOnAppVisibleChange);
    }

    private static void onBackground() {
        L.info(TAG, "onBackground");
        sBackground = true;
        MarsServiceProxy.instance().setForeground(false);
        ServiceCenter.instance().onBackground();
        CoreUtils.send(sOnAppVisibleChange);
    }

    public static boolean isBackground() {
        return sBackground;
    }

    /**
     * Marker event with no data; receivers read isBackground() for the new state.
     */
    public static class OnAppVisibleChange {
    }
}
