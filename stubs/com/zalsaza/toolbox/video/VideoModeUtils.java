/* Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): how the video fills its view. */
package com.zalsaza.toolbox.video;

public class VideoModeUtils {
    public enum VideoMode {
        AspectFit,
        AspectFill
    }
}
