/*
 * Holds the latest long-link state reported to it, in one shared instance.
 */
package com.dalvenix.core.http.monitor;

import com.dalvenix.core.log.L;

/**
 * Keeps the long link's last state and logs each change.
 */
public final class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";
    private static final NetworkMonitor sInstance = new NetworkMonitor();

    private volatile int mLongLinkStatus;

    public static NetworkMonitor instance() {
        return sInstance;
    }

    public void onLongLinkStatus(int status, int errCode) {
        // Logs the previous state before replacing it, so each line shows the change, e.g. 1 -> 2.
        L.info(TAG, "long link status %d -> %d, code %d", mLongLinkStatus, status, errCode);
        mLongLinkStatus = status;
    }
}
