/*
 * Handler that holds runnables in mDelayQueue until enableWork is called and runs them directly
 * after that. Each public method posts its work, so the flag and the list are touched only on this
 * handler's looper thread, in post order. Because enableWork is queued behind earlier calls, those
 * calls are buffered first and then drained. Example: optPostRunnable(A), optPostAtFirst(B),
 * enableWork leaves the list as [B, A], so B runs before A.
 */
package com.velvidex.lib.insight.workaroud;

import android.os.Looper;

import com.dalvenix.core.log.L;
import com.dalvenix.core.util.WorkerHandler;

import java.util.ArrayList;

/**
 * 控制work handler post完msg之后再执行
 */

public class WorkDelayHandler extends WorkerHandler {

    ArrayList<Runnable> mDelayQueue = new ArrayList<>();

    private volatile boolean mEnable = false;

    public WorkDelayHandler(Looper looper) {
        super(looper);
    }


    public void optPostAtFirst(final Runnable runnable) {
        post(new Runnable() {
            @Override
            public void run() {
                // Both branches put the runnable at index 0, because adding to an empty list also
                // lands at index 0.
                if (!mEnable) {
                    if (mDelayQueue.size() > 0) {
                        mDelayQueue.add(0, runnable);
                    } else {
                        mDelayQueue.add(runnable);
                    }

                } else {
                    // Once enabled, the runnable jumps ahead of anything already waiting in the
                    // looper queue instead of running inline.
                    WorkDelayHandler.super.postAtFrontOfQueue(runnable);
                }
            }
        });
    }


    public void optPostRunnable(final Runnable runnable) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!mEnable) {
                    // While disabled, runnables are appended, so they run in the order they were
                    // posted.
                    mDelayQueue.add(runnable);
                } else {
                    L.warn("WorkDelayHandler", "WorkDelayHandler disable!");
                    // Once enabled, the runnable runs at once on the looper thread, inside this
                    // posted task.
                    runnable.run();
                }
            }
        });
    }


    public void enableWork() {
        post(new Runnable() {
            @Override
            public void run() {
                mEnable = true;
                // Drains in list order and clears the list only after every runnable has run.
                for (Runnable run : mDelayQueue) {
                    run.run();
                }
                mDelayQueue.clear();
            }
        });
    }


}
