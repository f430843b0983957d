/*
 * Holds one frame's detection results (face points and rectangles, body points and scores with
 * their counts, and a hand count) beside the frame data they came with; reset() puts every field
 * back to null or zero so the object can be reused.
 */
package com.zalsaza.facedetection.model;

import com.orangefilter.OrangeFilter;

public class DataDetectionPointInfo {

    public OrangeFilter.OF_FrameData mFrameData;
    public float[][] mFacePoints = null;
    public float[][] mFaceRects = null;
    public int mFaceCount = 0;
    public float[][] mBodyPoints = null;
    public float[][] mBodySocres = null;
    public int mBodyCount = 0;
    public int mHandCount = 0;

    public void reset() {
        mFrameData = null;
        mFacePoints = null;
        mFaceRects = null;
        mFaceCount = 0;
        mBodyPoints = null;
        mBodySocres = null;
        mBodyCount = 0;
        mHandCount = 0;
    }
}
