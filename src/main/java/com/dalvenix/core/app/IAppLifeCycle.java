/*
 * Callbacks that match the Application lifecycle, plus an init that receives the Application
 * itself and a hook for when the base context is attached.
 */
package com.dalvenix.core.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * The application's lifecycle, as {@link DefaultApp} forwards it.
 */
public interface IAppLifeCycle {
    void init(Application context);

    void onCreate();

    void onLowMemory();

    void onTrimMemory(int level);

    void onTerminate();

    void onConfigurationChanged(Configuration newConfig);

    void onBaseContextAttached(Context base);
}
