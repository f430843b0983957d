/* Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): the id of no filter. */
package com.zalsaza.gpuimagefilter.utils;

public class FilterIDManager {
    public static final int NO_ID = -1;
}
