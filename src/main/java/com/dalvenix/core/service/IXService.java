package com.dalvenix.core.service;

import android.os.Bundle;

/**
 * A service that {@link ServiceMgr} starts after the services it depends on, counts the users of,
 * and tells of the app's foreground, background and login state.
 */
public interface IXService {
    /** The class the service is registered and asked for under. */
    Class<?> getKey();

    void setArguments(Bundle arguments);

    void onStart();

    /** Starts with the services named in its {@link IAXService#depend()}, already started. */
    void onStart(IXService[] depends);

    void onStop();

    boolean isStarted();

    void setStarted(boolean started);

    void retain();

    void release();

    int getDependCount();

    void onForeground();

    void onBackground();

    void onLogin();

    void onLogout();
}
