/*
 * Holds one process-wide registry of service implementations and the ServiceMgr built over it, so
 * the manager loads services from that same registry. init starts a dedicated looper thread and
 * gives its handler to the manager, and getHandler returns null until then. Registration goes
 * straight into the loader, and foreground and background changes pass through to the manager.
 */
package com.dalvenix.core.service;

import android.os.Handler;
import android.os.HandlerThread;

import com.dalvenix.core.log.L;

/**
 * The app's services: their registry, the {@link ServiceMgr} that runs them, and the thread that
 * their lifecycle and the app's delayed work run on.
 */
public final class ServiceCenter {
    private static final String TAG = "ServiceCenter";
    private static final ServiceCenter sInstance = new ServiceCenter();

    private final ServiceLoader mLoader = new ServiceLoader();
    private final ServiceMgr mServiceMgr = new ServiceMgr(mLoader);
    private Handler mHandler;

    public static ServiceCenter instance() {
        return sInstance;
    }

    /**
     * Synchronized with getHandler, so a repeated init returns at the null check and only one
     * thread is ever started.
     */
    public synchronized void init(boolean isTestEnv) {
        if (mHandler != null) {
            return;
        }
        L.info(TAG, "init, test env: %b", isTestEnv);
        HandlerThread thread = new HandlerThread("service-center");
        thread.start();
        mHandler = new Handler(thread.getLooper());
        mServiceMgr.setServiceHandler(mHandler);
    }

    public synchronized Handler getHandler() {
        return mHandler;
    }

    public void registerServices(IServiceRegister register) {
        register.registerServices(mLoader);
    }

    public void onForeground() {
        mServiceMgr.onForeground();
    }

    public void onBackground() {
        mServiceMgr.onBackground();
    }
}
