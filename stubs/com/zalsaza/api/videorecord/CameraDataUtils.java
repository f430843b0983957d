/* Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): camera facts. */
package com.zalsaza.api.videorecord;

public class CameraDataUtils {
    public enum CameraFacing {
        FacingFront,
        FacingBack
    }

    public enum FlashMode {
        FlashOff,
        FlashOn,
        FlashTorch,
        FlashAuto,
        FlashRedEye
    }
}
