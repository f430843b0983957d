/* Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): where the detection models are. */
package com.zalsaza.common;

import com.zalsaza.toolbox.log.YYLog;

import java.util.Arrays;

/**
 * Only keeps and logs the model paths; nothing here reads them back or loads a model.
 */
public class GlobalConfig {
    private static final GlobalConfig sInstance = new GlobalConfig();

    private String[] mFaceModelPaths;
    private String[] mSegmentModelPaths;
    private String[] mGestureModelPaths;

    public static GlobalConfig getInstance() {
        return sInstance;
    }

    public synchronized void setVenusFaceModelPaths(String[] paths) {
        mFaceModelPaths = paths;
        YYLog.info("GlobalConfig", "face models %s", Arrays.toString(paths));
    }

    public synchronized void setVenusSegmentModelPaths(String[] paths) {
        mSegmentModelPaths = paths;
        YYLog.info("GlobalConfig", "segment models %s", Arrays.toString(paths));
    }

    public synchronized void setVenusGestureModelPaths(String[] paths) {
        mGestureModelPaths = paths;
        YYLog.info("GlobalConfig", "gesture models %s", Arrays.toString(paths));
    }
}
