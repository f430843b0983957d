/* Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): a still picture's outcome, 0 for success. */
package com.zalsaza.api.videorecord;

import com.zalsaza.facedetection.model.DataDetectionPointInfo;

public interface ITakePictureListener {
    void onTakenPicture(int result, String path);

    void onTakenFacePoint(DataDetectionPointInfo pointInfo);

    void onTakenThumbnailPicture(int result, String path);
}
