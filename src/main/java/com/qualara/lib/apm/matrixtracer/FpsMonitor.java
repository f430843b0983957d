/*
 * Estimates the frame rate from Matrix frame callbacks. On a repeating timer on Matrix's handler
 * thread, it reports FPS, heap memory and CPU usage for the visible scene through the Insight APM
 * delegate, each behind its own APM option. The constructor registers for events, reads the frame
 * interval and schedules the first report. doFrameAsync updates the latest FPS, and onSwitchChange
 * reschedules the timer when options change.
 */
package com.qualara.lib.apm.matrixtracer;

import com.qualara.lib.apm.APMMgr;
import com.qualara.lib.apm.util.CpuUtil;
import com.dalvenix.core.CoreUtils;
import com.tencent.matrix.AppActiveMatrixDelegate;
import com.tencent.matrix.trace.core.AppMethodBeat;
import com.tencent.matrix.trace.core.UIThreadMonitor;
import com.tencent.matrix.trace.listeners.IDoFrameListener;
import com.tencent.matrix.util.MatrixHandlerThread;
import com.velvidex.lib.insight.api.Insight;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.Subscribe;

/**
 * fps monitor
 *
 */
public class FpsMonitor extends IDoFrameListener {
    /**
     * Frame callbacks are delivered by posting to Matrix's default handler, the same thread that
     * runs periodReportTask, so mFps is written and read on one thread.
     */
    private Executor executor = (r) -> {
        MatrixHandlerThread.getDefaultHandler().post(r);
    };

    static final int MAX_MEM = 0;
    static final int USED_MEM = 1;
    static final int AVAIL_MEM = 2;

    private int mFps;
    /**
     * Length of one frame in milliseconds, read once at construction; a 16,666,666 ns interval
     * truncates to 16.
     */
    private long mFrameIntervalMs;

    public static class SwitchChangeEvent{}

    /**
     * APM监控设置总开关变更通知
     */
    @Subscribe
    public void onSwitchChange(SwitchChangeEvent event) {
        if (APMMgr.getsApmOptions().isEnableMemCollect() || APMMgr.getsApmOptions().isEnableFpsCollect()) {
            MatrixHandlerThread.getDefaultHandler().removeCallbacks(periodReportTask);
            // Removing first avoids a second timer when one is already scheduled; when both
            // options are off nothing is posted, so a run that is already pending fires once more
            // and then stops.
            MatrixHandlerThread.getDefaultHandler().postDelayed(periodReportTask, APMMgr.getsApmOptions().getCollectInterval() * 1000L);
        }
    }

    public FpsMonitor() {
        CoreUtils.register(this);
        long collectInterval = APMMgr.getsApmOptions().getCollectInterval() * 1000L;
        mFrameIntervalMs = UIThreadMonitor.getMonitor().getFrameIntervalNanos() / 1000000L;
        MatrixHandlerThread.getDefaultHandler().postDelayed(periodReportTask, collectInterval);
    }

    private Runnable periodReportTask = new Runnable() {
        @Override
        public void run() {
            int fps = mFps;
            // Until the first frame callback mFps is 0, so no metric is reported, although the
            // task may still reschedule itself.
            if (fps > 0) {
                final String scene = AppMethodBeat.getVisibleScene();
                // FPS is reported only while the app is in the foreground.
                if (AppActiveMatrixDelegate.INSTANCE.isAppForeground() && APMMgr.getsApmOptions().isEnableFpsCollect()) {
                    Map<String, Object> coreValue = new HashMap<>();
                    coreValue.put("top_view", scene);
                    coreValue.put("fps", fps);
                    coreValue.put("usage", CpuUtil.INSTANCE.getCpuUsage());
                    Insight.getInstance().getAPMDelegate().apply("cl_apm_fps", coreValue);
                }

                if (APMMgr.getsApmOptions().isEnableMemCollect()) {
                    long[] memoryInfo = getMemoryInfo();
                    Map<String, Object> coreValue = new HashMap<>();
                    coreValue.put("top_view", scene);
                    coreValue.put("total", memoryInfo[MAX_MEM]);
                    coreValue.put("available", memoryInfo[AVAIL_MEM]);
                    coreValue.put("usage", memoryInfo[USED_MEM]);
                    Insight.getInstance().getAPMDelegate().apply("cl_apm_memory", coreValue);
                }

                if (APMMgr.getsApmOptions().isEnableCpuCollect()) {
                    Map<String, Object> coreValue = new HashMap<>();
                    coreValue.put("top_view", scene);
                    coreValue.put("usage", CpuUtil.INSTANCE.getCpuUsage());
                    Insight.getInstance().getAPMDelegate().apply("cl_apm_cpu", coreValue);
                }
            }

            // The timer keeps running only while memory or FPS collection is on; CPU collection
            // alone does not keep it alive.
            if (APMMgr.getsApmOptions().isEnableMemCollect() || APMMgr.getsApmOptions().isEnableFpsCollect()) {
                MatrixHandlerThread.getDefaultHandler().postDelayed(this, APMMgr.getsApmOptions().getCollectInterval() * 1000L);
            }
        }
    };

    /**
     * 返回内存信息，返回分别以MB为单位
     * [内存上限，内存使用，内存剩余]
     */
    private long[] getMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        long[] memory = {
                runtime.maxMemory() / 1024L / 1024L,
                (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L),
                0,
        };
        // Available memory is computed as the limit minus used memory; for example, a 512 MB limit
        // with 200 MB used gives 312.
        memory[AVAIL_MEM] = memory[MAX_MEM] - memory[USED_MEM];
        return memory;
    }


    @Override
    public Executor getExecutor() {
        return executor;
    }

    @Override
    public void doFrameAsync(String focusedActivity, long start, long cost, int dropFrame, boolean isVsyncFrame) {
        // The callback covers dropFrame plus one frames; with a 16 ms interval, 2 dropped frames
        // give 1000/48 = 20 fps, and no drops give 62, capped at 60.
        mFps = Math.min(60, (int) (1000f / ((dropFrame + 1) * mFrameIntervalMs)));
    }

}
