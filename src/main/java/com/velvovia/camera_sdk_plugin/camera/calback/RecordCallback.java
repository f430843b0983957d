/*
 * Receives the RecordInfo of a recording when it completes.
 */
package com.velvovia.camera_sdk_plugin.camera.calback;

import com.velvovia.camera_sdk_plugin.camera.models.RecordInfo;

public interface RecordCallback {
    void onCompleted(RecordInfo data);
}
