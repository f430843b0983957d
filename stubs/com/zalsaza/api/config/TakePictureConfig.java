/* Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): how still pictures are taken. */
package com.zalsaza.api.config;

import com.zalsaza.api.videorecord.ITakePictureListener;

public class TakePictureConfig {
    public enum ResolutionSetType {
        SET_RESOLUTION
    }

    public int mPictureWidth;
    public int mPictureHeight;
    public ResolutionSetType mResolutionType;
    public ITakePictureListener mListener;
}
