/*
 * Runs WorkRunnable tasks on one shared scheduled pool that the lazily created singleton builds
 * with ParamBuild.CPU_COUNT + 1 threads. Every posted task is wrapped by getRealRun, and the
 * wrapper makes its decisions when the task runs, not when it is posted. While onBackground has
 * been signalled, tasks that do not allow background work are parked in pendingTasks instead of
 * running. onForeground clears the flag and posts them again. Tasks that do run are timed, and
 * slow ones are reported unless they are marked isKeep.
 */
package com.dalvenix.core.thread;

import com.dalvenix.core.CoreUtils;
import com.dalvenix.core.log.L;
import com.dalvenix.core.thread.pool.LogUtil;
import com.dalvenix.core.thread.pool.Pools;
import com.dalvenix.core.thread.pool.ScheduledExecutor;
import com.dalvenix.core.thread.pool.ScheduledExecutorAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 异步任务统一管理类
 */
public class ExecutorCenter {

  /**
   * Global default returned by WorkRunnable.isEnableOnBackground when a subclass does not override
   * it.
   */
  public static boolean sIsTaskEnableOnBackground = false;

  private static ExecutorCenter msInstance;
  private static final String TAG = "ExecutorCenter";
  /**
   * Static but assigned only in the private constructor, so it holds a pool only after getInstance
   * has run once.
   */
  private static ScheduledExecutor mExecutor;
  /**
   * Thresholds are in milliseconds. A task taking 3000 ms only logs an error, while one taking
   * 12000 ms goes to crashIfDebug instead.
   */
  private static final int RUN_TIME_NORMAL = 2 * 1000; //2S
  private static final int RUN_TIME_MAX = 10 * 1000;
  /**
   * Pool threads add to this list from inside wrappers while checkPendingTask copies and clears
   * it, hence the concurrent list.
   */
  private final List<WorkRunnable> pendingTasks = new CopyOnWriteArrayList<>();
  /**
   * Written by onForeground and onBackground, and read by wrappers on pool threads.
   */
  private volatile boolean isOnBackGround;

  private ExecutorCenter() {
    mExecutor = Pools.newScheduledThreadPoolExecutor(
        "self-executor", ParamBuild.CPU_COUNT + 1);
  }

  /**
   * Double-checked creation under the class lock, so concurrent first callers build the pool only
   * once.
   */
  public static ExecutorCenter getInstance() {
    if (msInstance == null) {
      synchronized (ExecutorCenter.class) {
        if (msInstance == null) {
          msInstance = new ExecutorCenter();
        }
      }
    }
    return msInstance;
  }

  public static void setLogger(LogUtil.Logger logger) {
    LogUtil.setLog(logger);
  }

  /**
   * tag 未使用，始终返回同一个线程池
   */
  public ScheduledExecutor getExecutor(String tag) {
    return mExecutor;
  }

  public void post(WorkRunnable runnable) {
    if (checkNull(runnable)) {
      return;
    }
    mExecutor.execute(getRealRun(runnable));
  }

  public void postDelay(WorkRunnable runnable, long delay) {
    if (checkNull(runnable)) {
      return;
    }
    mExecutor.execute(getRealRun(runnable), delay);
  }

  public Future submitDelay(WorkRunnable runnable, long delay) {
    if (checkNull(runnable)) {
      return null;
    }
    // Returns null when the runnable is null.
    return mExecutor.submit(getRealRun(runnable), delay);
  }

  /**
   * 设定一个轮训任务
   */
  public Future submitPollingTask(WorkRunnable runnable, long initialDelay, long period,
      TimeUnit unit) {
    if (checkNull(runnable)) {
      return null;
    }
    //需要用预设的线程池
    if (mExecutor instanceof ScheduledExecutorAdapter) {
      Executor executor = ((ScheduledExecutorAdapter) mExecutor).getExecutor();
      if (executor != null && executor instanceof ScheduledThreadPoolExecutor) {
        return ((ScheduledThreadPoolExecutor) executor)
            .scheduleAtFixedRate(runnable, initialDelay, period, unit);
      }
    }
    return null;
  }

  public void onForeground() {
    isOnBackGround = false;
    checkPendingTask();
  }

  private void checkPendingTask() {
    // Takes a snapshot and removes just those tasks before reposting them, so a task parked
    // meanwhile stays for the next foreground.
    List<WorkRunnable> copyTasks = new ArrayList<>(pendingTasks);
    pendingTasks.removeAll(copyTasks);
    L.warn(TAG, "on foreground ready to handle pendingTasks size: " + copyTasks.size());
    if (copyTasks.size() > 0) {
      for (WorkRunnable runnable : copyTasks) {
        // Each task goes back through getRealRun, so the background check is made again when it
        // runs.
        post(runnable);
      }
    }
  }

  public void onBackground() {
    isOnBackGround = true;
  }


  private Runnable getRealRun(WorkRunnable runnable) {
    return new Runnable() {
      @Override
      public void run() {
        try {
          // The task is deferred only when it disallows background work and the flag is set. A
          // deferred task is neither run nor timed.
          if (!runnable.isEnableOnBackground()
              && isOnBackGround) {
            L.warn(TAG,
                "on background add to pendingTasks.. tag: " + runnable.getTag() + ", size:"
                    + pendingTasks.size());
            pendingTasks.add(runnable);
            return;
          }
          long time = System.currentTimeMillis();
          runnable.run();
          long useTime = System.currentTimeMillis() - time;
          // isKeep tasks skip both duration warnings.
          if (runnable.isKeep()) {
            return;
          }
          // The larger threshold is checked first and returns, so a very slow task triggers only
          // the crash path, not the log as well.
          if (useTime > RUN_TIME_MAX) {
            CoreUtils.crashIfDebug("[ExecutorCenter] 耗时：run = %s, useTime = %d",
                runnable.getTag(), useTime);
            return;
          }
          if (useTime > RUN_TIME_NORMAL) {
            L.error(TAG, "耗时：run = %s, useTime = %d",
                runnable.getTag(), useTime);
          }
        } catch (Exception e) {
          // The exception is caught so the pool thread keeps going, and it is reported with the
          // task's tag.
          CoreUtils.crashIfDebug(e, "Executor(%s) Exception", runnable.getTag());
        }
      }
    };
  }

  /**
   * Logs and returns true for null, which makes each caller return early.
   */
  private boolean checkNull(Runnable runnable) {
    if (runnable == null) {
      L.info(TAG, "runnable null!!!!");
      return true;
    }
    return false;
  }
}
