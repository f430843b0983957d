/*
 * A worker thread whose tasks run on its own looper through a Handler made in start. Because
 * mHandler stays null until then, post must only be called after start.
 */
package com.dalvenix.core.thread.pool;

import android.os.Handler;
import android.os.HandlerThread;

class HandlerWorkThread extends HandlerThread implements WorkThread {

  private Handler mHandler = null;

  public HandlerWorkThread(String name) {
    super(name);
  }

  public HandlerWorkThread(String name, int priority) {
    super(name, priority);
  }

  @Override
  public void post(Runnable task, long delayTime) {
    if (0 == delayTime) {
      mHandler.post(task);
    } else {
      mHandler.postDelayed(task, delayTime);
    }
  }

  @Override
  public synchronized void start() {
    super.start();
    // getLooper waits until the thread's looper is ready, so the Handler is bound to this thread.
    mHandler = new Handler(getLooper());
  }
}
