/*
 * Declares the camera operations the plugin forwards channel calls to: preview, facing, recording,
 * photos, snapshots, flash, zoom, effects, sizing and vibration, with asynchronous results
 * returned through callbacks.
 */
package com.velvovia.camera_sdk_plugin.camera;

import com.velvovia.camera_sdk_plugin.camera.calback.RecordCallback;
import com.velvovia.camera_sdk_plugin.camera.calback.SnapShotCallback;
import com.velvovia.camera_sdk_plugin.camera.calback.TakePhotoCallback;

import java.util.Map;

public interface CameraHandler {
    public void setCameraFacing(final boolean isFrontCam);

    void takePicture(String imagePath, TakePhotoCallback photoCallback);

    void stopRecord(RecordCallback recordCallback);

    void startRecord(String videoPath);

    void stopPreview();

    void startPreview();

    void setFlashMode(int mode);

    //缩放相机
    void setZoom(float ratio);

    //true 前置 false 后置
    void switchCamera(boolean isFront);

    /**
     * The callback's byte array is sent to Dart as-is.
     */
    void snapShot(SnapShotCallback callback);

    //设置滤镜特性
    String addEffect(String effectName, Map<String, Object> effectParams);
    //移除滤镜特性
    void removeEffect(String effect);
    void updateEffectParams(String effect, Map<String, Object> effectParams);
    void setCameraPreferenceSize(int width, int height);
    /**
     * The value is passed through unchanged from the channel's integer argument.
     */
    void setAspectRatio(int aspectRatio);
    void executeVibrationFeedback();
}
