package com.dalvenix.core.module;

/**
 * A module that {@link ModuleMgr} loads by class name: set up at once, and again once the app's
 * start is done.
 */
public interface IModule {
    void init();

    void delayInit();
}
