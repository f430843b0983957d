/* Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): the view that shows the preview. */
package com.zalsaza.api.videorecord;

import android.content.Context;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView {
    public VideoSurfaceView(Context context) {
        super(context);
    }
}
