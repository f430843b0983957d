/* Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): a recording's events. */
package com.zalsaza.api.videorecord;

import android.graphics.Bitmap;

public interface IVideoRecordListener {
    void onStart(boolean success);

    void onEncordFirstFrame(Bitmap frame);

    void onProgress(float progress);

    void onStop(boolean success);
}
