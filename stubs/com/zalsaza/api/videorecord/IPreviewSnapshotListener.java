/* Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): a preview snapshot's outcome, 0 for success. */
package com.zalsaza.api.videorecord;

public interface IPreviewSnapshotListener {
    void onScreenSnapshot(int result, String path);
}
