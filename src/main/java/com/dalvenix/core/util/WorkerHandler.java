package com.dalvenix.core.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler whose optPost runs the task at once when already on its looper's thread.
 */
public class WorkerHandler extends Handler {
    public WorkerHandler(Looper looper) {
        super(looper);
    }

    public void optPost(Runnable task) {
        if (Looper.myLooper() == getLooper()) {
            task.run();
        } else {
            post(task);
        }
    }

    /** Posts the task after the delay; with none, as {@link #optPost}. */
    public void optPostDelay(Runnable task, long delayMillis) {
        if (delayMillis <= 0) {
            optPost(task);
        } else {
            postDelayed(task, delayMillis);
        }
    }
}
