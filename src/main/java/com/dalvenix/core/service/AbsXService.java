/*
 * Gives services a fixed key, an argument bundle, a started flag and a use count, with every
 * lifecycle hook left empty for subclasses to override.
 */
package com.dalvenix.core.service;

import android.os.Bundle;

/**
 * The base of services: counts its users and keeps its arguments; the hooks do nothing.
 */
public abstract class AbsXService implements IXService {
    private final Class<?> mKey;
    private Bundle mArguments;
    private volatile boolean mStarted;
    /**
     * Retain calls minus release calls, changed only under the instance lock.
     */
    private int mDependCount;

    protected AbsXService(Class<?> key) {
        mKey = key;
    }

    @Override
    public Class<?> getKey() {
        return mKey;
    }

    @Override
    public void setArguments(Bundle arguments) {
        mArguments = arguments;
    }

    public Bundle getArguments() {
        return mArguments;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStart(IXService[] depends) {
        // By default the dependencies are ignored and the plain onStart runs; a subclass overrides
        // this one to use them.
        onStart();
    }

    @Override
    public void onStop() {
    }

    @Override
    public boolean isStarted() {
        return mStarted;
    }

    @Override
    public void setStarted(boolean started) {
        // Only stored here; whoever starts and stops the service sets it.
        mStarted = started;
    }

    @Override
    public synchronized void retain() {
        mDependCount++;
    }

    @Override
    public synchronized void release() {
        mDependCount--;
    }

    @Override
    public synchronized int getDependCount() {
        return mDependCount;
    }

    @Override
    public void onForeground() {
    }

    @Override
    public void onBackground() {
    }

    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout() {
    }
}
