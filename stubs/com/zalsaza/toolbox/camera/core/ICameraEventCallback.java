/* Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): the camera's events. */
package com.zalsaza.toolbox.camera.core;

import com.zalsaza.api.videorecord.CameraDataUtils;

public interface ICameraEventCallback {
    void onCameraOpenSuccess(CameraDataUtils.CameraFacing facing);

    void onCameraOpenFail(CameraDataUtils.CameraFacing facing, String reason);

    void onCameraPreviewParameter(CameraDataUtils.CameraFacing facing, CameraInfoX info);

    void onCameraRelease(CameraDataUtils.CameraFacing facing);
}
