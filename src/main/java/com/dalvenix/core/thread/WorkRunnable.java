/*
 * Base task for ExecutorCenter, giving a tag plus opt-outs for timing warnings and background
 * deferral.
 */
package com.dalvenix.core.thread;

public abstract class WorkRunnable implements Runnable {

  public abstract String getTag();

  /**
   * @return true for 不做耗时警告
   */
  public boolean isKeep() {
    return false;
  }

  public boolean isEnableOnBackground() {
    return ExecutorCenter.sIsTaskEnableOnBackground;
  }

}
