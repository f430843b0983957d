package com.dalvenix.core.http.monitor;

/**
 * The time that the app's network calls stamp: the device's clock, in milliseconds.
 */
public final class NetworkTime {
    private NetworkTime() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
