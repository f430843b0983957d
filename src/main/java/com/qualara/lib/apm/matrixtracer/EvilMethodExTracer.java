/*
 * Samples the main thread's stack every 50 ms while a main-looper message is being dispatched, and
 * reports the most frequent stack when the dispatch ran past the configured threshold.
 * dispatchBegin starts a sampling task on Matrix's handler thread. dispatchEnd stops it, measures
 * the duration, and hands reportIssue a copy of the samples plus the last frame's input, animation
 * and traversal costs. doFrame only records those three costs. Sampling and reporting run on the
 * handler thread while the list is cleared on the dispatching thread, which is why the list is
 * synchronized.
 */
package com.qualara.lib.apm.matrixtracer;

import android.os.Looper;

import com.dalvenix.core.log.L;
import com.tencent.matrix.Matrix;
import com.tencent.matrix.report.Issue;
import com.tencent.matrix.trace.TracePlugin;
import com.tencent.matrix.trace.config.TraceConfig;
import com.tencent.matrix.trace.constants.Constants;
import com.tencent.matrix.trace.core.AppMethodBeat;
import com.tencent.matrix.trace.tracer.EvilMethodTracer;
import com.tencent.matrix.trace.util.Utils;
import com.tencent.matrix.util.DeviceUtil;
import com.tencent.matrix.util.MatrixHandlerThread;
import com.tencent.matrix.util.MatrixLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主线程消息派发耗时大于阈值时采样
 * <p>采用MatrixTracer方案，每50ms采样一次
 * <br>将采样主线程堆栈打印，用于现场还原
 * <p>重新调用了doFrame、dispatchBegin、dispatchEnd
 *
 */
public class EvilMethodExTracer extends EvilMethodTracer {
    private static final String TAG = "Matrix.EvilMethodExTracer";
    /**
     * Interval in milliseconds between samples, and also the delay before the first one, so a
     * dispatch shorter than this collects no sample and produces no report.
     */
    private static final int TRACE_SAMPLE_PERIOD = 50;

    private final TraceConfig mConfig;
    /**
     * Cached from the config at construction; a dispatch whose duration in milliseconds is at or
     * above it is reported.
     */
    private long mEvilThresholdMs;

    /**
     * Overwritten by every doFrame and copied at dispatchEnd, so frames that arrive later cannot
     * change a report that is still pending.
     */
    private long[] mQueueTypeCosts = new long[3]; // [input, animation, traversal]
    /**
     * Filled by AnalyserTask on the handler thread, then copied and cleared on the dispatching
     * thread, hence the synchronized wrapper.
     */
    private List<StackTraceElement[]> mTracesInOneFrame = Collections.synchronizedList(new ArrayList<>());

    private AnalyserTask mAnalyseTask = new AnalyserTask();

    public EvilMethodExTracer(TraceConfig config) {
        super(config);
        mConfig = config;
        mEvilThresholdMs = config.getEvilThresholdMs();
    }

    /**
     * Does not call the superclass; it only stores the three phase costs for the next report.
     */
    @Override
    public void doFrame(String focusedActivity, long startNs, long endNs, boolean isVsyncFrame, long intendedFrameTimeNs, long inputCostNs, long animationCostNs, long traversalCostNs) {
        mQueueTypeCosts[0] = inputCostNs;
        mQueueTypeCosts[1] = animationCostNs;
        mQueueTypeCosts[2] = traversalCostNs;
    }

    @Override
    public void dispatchBegin(long beginNs, long cpuBeginMs, long token) {
        super.dispatchBegin(beginNs, cpuBeginMs, token);
        // Removing before posting leaves at most one pending sampling chain, even if dispatchBegin
        // arrives twice without a dispatchEnd.
        MatrixHandlerThread.getDefaultHandler().removeCallbacks(mAnalyseTask);
        MatrixHandlerThread.getDefaultHandler().postDelayed(mAnalyseTask, TRACE_SAMPLE_PERIOD);
    }

    @Override
    public void dispatchEnd(long beginNs, long cpuBeginMs, long endNs, long cpuEndMs, long token, boolean isVsyncFrame) {
        // The superclass gets zero for every timing value and only isVsyncFrame is passed through;
        // the threshold check below uses the real values.
        super.dispatchEnd(0, 0, 0, 0, 0, isVsyncFrame);
        MatrixHandlerThread.getDefaultHandler().removeCallbacks(mAnalyseTask);

        // Converts nanoseconds to milliseconds; for example, begin 0 and end 730,000,000 ns gives
        // 730 ms, which is reported when the threshold is 700.
        long cost = (endNs - beginNs) / 1000000L;
        if (cost >= mEvilThresholdMs) {
            long[] queueCosts = new long[3];
            System.arraycopy(mQueueTypeCosts, 0, queueCosts, 0, 3);
            String scene = AppMethodBeat.getVisibleScene();
            long cpuCost = cpuEndMs - cpuBeginMs;
            // The samples are copied into a new list because the shared list is cleared right
            // after this, while the report runs later on the handler thread.
            mAnalyseTask.reportIssue(new ArrayList<>(mTracesInOneFrame), queueCosts, scene, cost, cpuCost);
        }

        // Cleared after every dispatch, reported or not, so samples never carry over to the next
        // message.
        mTracesInOneFrame.clear();
    }


    private class AnalyserTask implements Runnable {

        @Override
        public void run() {
            // Captures the main thread's current stack from the handler thread and reposts itself;
            // a 180 ms dispatch collects samples at about 50, 100 and 150 ms.
            mTracesInOneFrame.add(Looper.getMainLooper().getThread().getStackTrace());
            MatrixHandlerThread.getDefaultHandler().postDelayed(this, TRACE_SAMPLE_PERIOD);
        }

        /**
         * Posts the work to the handler thread, which groups identical stack strings, picks the
         * one seen most often, logs a formatted summary and sends a Trace_EvilMethod issue to the
         * TracePlugin if one is registered.
         */
        public void reportIssue(final List<StackTraceElement[]> tracesInOneFrame, final long[] queueCost, final String scene, final long cost, final long cpuCost) {
            MatrixHandlerThread.getDefaultHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (tracesInOneFrame.size() < 1) {
                        return;
                    }

                    // Counts how many samples produced each identical stack text; for example,
                    // samples A, A, B give A=2 and B=1.
                    Map<String, Integer> stackMap = new HashMap<>();
                    for (StackTraceElement[] trace : tracesInOneFrame) {
                        String stack = Utils.getStack(trace, "", 30);
                        if (stackMap.containsKey(stack)) {
                            stackMap.put(stack, stackMap.get(stack) + 1);
                        } else {
                            stackMap.put(stack, 1);
                        }
                    }

                    // most frequently sampled stack first
                    List<Map.Entry<String, Integer>> stackList = new ArrayList<>(stackMap.entrySet());
                    Collections.sort(stackList, new Comparator<Map.Entry<String, Integer>>() {
                        @Override
                        public int compare(Map.Entry<String, Integer> first, Map.Entry<String, Integer> second) {
                            // Comparing second to first sorts by count in descending order; stacks
                            // with equal counts stay in HashMap iteration order.
                            return second.getValue().compareTo(first.getValue());
                        }
                    });

                    // Index 0 always exists because an empty sample list already returned early
                    // above.
                    String stack = stackList.get(0).getKey();
                    String cpuStat = Utils.calculateCpuUsage(cpuCost, cost);
                    int[] processStat = Utils.getProcessPriority(android.os.Process.myPid());
                    L.warn(TAG, "%s",
                            printEvil(scene, processStat, isForeground(), stack, 0, "", cpuStat, queueCost[0], queueCost[1], queueCost[2], cost)
                    );

                    try {
                        TracePlugin plugin = Matrix.with().getPluginByClass(TracePlugin.class);
                        // Without a TracePlugin there is nowhere to send the issue, so only the
                        // log line is produced.
                        if (null == plugin) {
                            return;
                        }
                        JSONObject jsonObject = DeviceUtil.getDeviceInfo(new JSONObject(), Matrix.with().getApplication());

                        jsonObject.put("detail", Constants.Type.NORMAL);

                        jsonObject.put("cost", cost);
                        jsonObject.put("usage", cpuStat);
                        jsonObject.put("scene", scene);
                        jsonObject.put("stack", stack);
                        jsonObject.put("stackKey", "");

                        Issue issue = new Issue();
                        issue.setTag("Trace_EvilMethod");

                        issue.setContent(jsonObject);
                        plugin.onDetectIssue(issue);

                    } catch (JSONException e) {
                        MatrixLog.e(TAG, "[JSONException error: %s", e);
                    }
                }
            });
        }

        /**
         * The stack text is added only in debug mode, so release logs show timing, process
         * priority, CPU usage and frame costs without it.
         */
        private String printEvil(String scene, int[] processStat, boolean isForeground, String logcat, long stackSize, String stackKey, String cpuUsage, long inputCost, long animationCost, long traversalCost, long allCost) {
            StringBuilder print = new StringBuilder();
            print.append(String.format("-\n>>>>>>>>>>>>>>>>>>>>> maybe happens Jankiness!(%sms) <<<<<<<<<<<<<<<<<<<<<\n", allCost));
            print.append("|* scene: ").append(scene).append("\n");
            // processStat is read as priority at index 0 and nice value at index 1.
            print.append("|* [ProcessStat]").append("\n")
                    .append("|*\t\tPriority: ").append(processStat[0]).append("\n")
                    .append("|*\t\tNice: ").append(processStat[1]).append("\n")
                    .append("|*\t\tForeground: ").append(isForeground).append("\n");
            print.append("|* [CPU]").append("\n")
                    .append("|*\t\tusage: ").append(cpuUsage).append("\n");
            print.append("|* [doFrame]").append("\n")
                    .append("|*\t\tinputCost: ").append(inputCost).append("\n")
                    .append("|*\t\tanimationCost: ").append(animationCost).append("\n")
                    .append("|*\t\ttraversalCost: ").append(traversalCost).append("\n");
            print.append("|* [Trace]").append("\n");
            if (mConfig.isDebug()) {
                print.append(logcat);
            }
            print.append("=========================================================================");

            return print.toString();
        }
    }

}
