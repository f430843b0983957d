/*
 * Receives the path of a taken photo on completion.
 */
package com.velvovia.camera_sdk_plugin.camera.calback;

public interface TakePhotoCallback {
    void onCompleted(String path);
}
