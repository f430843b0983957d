/*
 * Android Application that calls super and then forwards each lifecycle callback to an
 * IAppLifeCycle delegate. The constructor hands the delegate this instance, so the delegate has it
 * before attachBaseContext and onCreate arrive.
 */
package com.dalvenix.core.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class DefaultApp extends Application {

    private IAppLifeCycle mAppDelegate;

    public DefaultApp(IAppLifeCycle appDelegate) {
        mAppDelegate = appDelegate;
        // Runs in the constructor, before any base context is attached, so the delegate must not
        // use context resources here.
        mAppDelegate.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppDelegate.onCreate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mAppDelegate.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        mAppDelegate.onTrimMemory(level);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        mAppDelegate.onTerminate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mAppDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        mAppDelegate.onBaseContextAttached(base);
    }
}
