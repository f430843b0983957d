package com.velvidex.lib.insight.stat.sender;

/**
 * The outcome of sending a batch: key names its first events, size how many it held.
 */
public interface IInsightInternalSenderCallback {
    void onSuccess(String key, int size);

    void onFailure(int errorCode, String errorMsg, String key, int size);
}
