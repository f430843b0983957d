package com.velvidex.lib.insight.api;

/**
 * Holds the provider that stamps each batch; until one is set, no network time is known.
 */
public final class InsightBatch {
    private static final InsightBatch sInstance = new InsightBatch();

    private volatile InsightBatchProvider mBatchProvider = () -> 0;

    public static InsightBatch getInstance() {
        return sInstance;
    }

    public void setBatchProvider(InsightBatchProvider provider) {
        mBatchProvider = provider;
    }

    public InsightBatchProvider getBatchProvider() {
        return mBatchProvider;
    }
}
