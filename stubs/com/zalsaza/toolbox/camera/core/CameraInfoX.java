/* Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): an open camera's facts. */
package com.zalsaza.toolbox.camera.core;

import com.zalsaza.api.videorecord.CameraDataUtils;

public class CameraInfoX {
    public CameraInfoX(CameraDataUtils.CameraFacing facing) {
    }
}
