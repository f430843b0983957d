package com.velvidex.lib.insight.api;

/**
 * What a batch of events is stamped with.
 */
public interface InsightBatchProvider {
    /** The network time in milliseconds; 0 when it is not known. */
    long getNetworkTime();
}
