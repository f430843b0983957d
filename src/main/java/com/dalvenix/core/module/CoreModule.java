package com.dalvenix.core.module;

import com.dalvenix.core.log.L;
import com.dalvenix.core.log.LogProxy;

/**
 * The core's own module: once the start is done, it writes the start's log to disk.
 */
public class CoreModule implements IModule {
    private static final String TAG = "CoreModule";

    @Override
    public void init() {
        L.info(TAG, "init");
    }

    @Override
    public void delayInit() {
        L.info(TAG, "delayInit");
        LogProxy.flushToDisk();
    }
}
