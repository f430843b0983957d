package com.dalvenix.core;

import android.app.Application;

/**
 * Starts the core: the few values any process needs ({@link #initSimple}), or all of them.
 */
public final class Core {
    private Core() {
    }

    public static void init(Application context) {
        CoreValue.init(context);
    }

    public static void initSimple(Application context) {
        CoreValue.initSimple(context);
    }
}
