/*
 * Keeps a weak handle on the most recently resumed activity, so other code can ask for the top
 * activity without keeping it alive. startListener must be called with the application before
 * getTopActivity can return anything. The resume callback sets the shared static field, the pause
 * callback clears it, and getTopActivity reads it.
 */
package com.qualara.lib.apm.helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Activity Lifecycle listener
 *
 */
public class ActivityLifeCycleListener {
    /**
     * Set on every resume and set to null on pause, so it is null between a pause and the next
     * resume.
     */
    public static WeakReference<Activity> sWeakActivity;

    public static void startListener(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                sWeakActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (sWeakActivity == null) {
                    return;
                }

                // The field is cleared whether or not the paused activity is the one held; if the
                // referent was already collected, the reference is left in place and
                // getTopActivity still yields null.
                Activity weakActivity = sWeakActivity.get();
                if (weakActivity != null) {
                    sWeakActivity.clear();
                    sWeakActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Activity getTopActivity() {
        // Reading the static field into a local first means a pause that nulls it between the
        // check and get() cannot cause a NullPointerException here.
        WeakReference<Activity> weakActivity = sWeakActivity;
        if (weakActivity != null) {
            return weakActivity.get();
        }

        return null;
    }
}
