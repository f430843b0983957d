package com.dalvenix.core.thread;

/**
 * Facts of the device that size the thread pools.
 */
public final class ParamBuild {
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private ParamBuild() {
    }
}
