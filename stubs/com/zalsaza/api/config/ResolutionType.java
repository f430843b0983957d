/* Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): the recording resolution. */
package com.zalsaza.api.config;

public enum ResolutionType {
    R720P
}
