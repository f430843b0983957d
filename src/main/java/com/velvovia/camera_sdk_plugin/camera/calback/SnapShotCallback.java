/*
 * Receives a snapshot's raw bytes when it completes.
 */
package com.velvovia.camera_sdk_plugin.camera.calback;

public interface SnapShotCallback {
    void onCompleted(byte[] data);
}
