/*
 * Runs delivered callbacks on either the main looper or one background looper, chosen per
 * instance; both executors are static, so every instance shares the same two threads.
 */
package com.dalvenix.core.data.strategy;

import android.os.Handler;
import android.os.Looper;

import com.dalvenix.core.util.HandlerExecutor;

/**
 * 默认的分发器: 在主线程或后台线程执行
 */
public class DefaultDeliver extends Deliver {
    private static final HandlerExecutor sMainExecutor =  new HandlerExecutor(new Handler(Looper.getMainLooper()));
    private static final HandlerExecutor sBackgroundExecutor = new HandlerExecutor("http_function_background");
    private boolean mBackground;

    public DefaultDeliver(boolean background) {
        mBackground = background;
    }

    @Override
    public void deliver(Runnable r) {
        final Handler h = mBackground ? sBackgroundExecutor.getHandler() : sMainExecutor.getHandler();
        Looper l = h.getLooper();

        // When already on the target looper's thread, the runnable runs inline before deliver
        // returns instead of being posted.
        if (l == Looper.myLooper()) {
            r.run();
        } else {
            h.post(r);
        }
    }
}
