package com.dalvenix.core.connect.mars.remote;

/**
 * Receives the pushes that come over the long link.
 */
public interface PushMessageHandler {
    void process(int cmdId, byte[] buffer);
}
