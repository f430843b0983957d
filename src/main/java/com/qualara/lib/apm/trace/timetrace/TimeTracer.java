/*
 * Measures how long named events take: start stores the current time per event id, end removes it,
 * computes the elapsed milliseconds, hands a trace record to the base tracer and then notifies the
 * callback registered for that id. Both maps are concurrent, so start, end and registration can be
 * called from different threads.
 */
package com.qualara.lib.apm.trace.timetrace;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.qualara.lib.apm.trace.BaseTracer;
import com.qualara.lib.apm.trace.TraceBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeTracer extends BaseTracer {

    private static final String TAG = "TimeTracer";

    /**
     * Pending starts keyed by event id; an entry lives from start until the matching end removes
     * it, so each start is reported at most once.
     */
    private Map<String, TimeReportBean> mTimeStub = new ConcurrentHashMap<>();
    /**
     * Callbacks stay registered across events; registering the same id again replaces the earlier
     * one, and a null id or callback makes put throw.
     */
    private Map<String, Callback> mConsumers = new ConcurrentHashMap<>();

    public void start(String eventId) {
        start(eventId, null);
    }

    public void start(String eventId, Map<String, Object> map) {
        if (TextUtils.isEmpty(eventId)) {
            Log.e(TAG, "start: eventId is empty!");
            return;
        }

        // Ids without the cl_ prefix throw, whereas an empty id is only logged and ignored.
        if (!eventId.startsWith("cl_")) {
            throw new RuntimeException("evnteId should used constants defined in class APMConstant.ServiceMetrics");
        }

        TimeReportBean bean = new TimeReportBean(new Pair<>(System.currentTimeMillis(), 0L), map);
        // A second start before end overwrites the first, so the later start time is the one
        // measured.
        if (mTimeStub.put(eventId, bean) != null) {
            Log.e(TAG, String.format("event(%s) has not been consumed!", eventId));
        }
    }

    public void end(String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            Log.e(TAG, "end: eventId is empty!");
            return;
        }
        if (!eventId.startsWith("cl_")) {
            throw new RuntimeException("evnteId should used in class APMConstant.ServiceMetrics's constants");
        }
        // An end with no pending start returns quietly without a report.
        TimeReportBean bean = mTimeStub.remove(eventId);
        if (null == bean) {
            return;
        }
        // For example a start at 1000 ms and an end at 1250 ms gives costTime 250.
        long costTime = System.currentTimeMillis() - bean.getPiar().first;
        TraceBean traceBean = new TraceBean();
        traceBean.setTraceType(20);
        traceBean.setCostTime(costTime);
        traceBean.setEventId(eventId);
        traceBean.setParam(bean.getParams());
        detectTraceBean(traceBean);
        // The trace record is already sent at this point, so events without a consumer are still
        // reported.
        Callback callback = mConsumers.get(eventId);
        if (callback == null) {
            Log.e(TAG, String.format("stub is null: %b, callback is null: %b", (bean == null), (callback == null)));
            return;
        }
        callback.onTimeTraceComplete(eventId, costTime);
    }

    public void registerEventConsumer(String eventId, Callback outerService) {
        Log.i(TAG, String.format("registerEventConsumer: %s", eventId));
        mConsumers.put(eventId, outerService);
    }

    public interface Callback {
        void onTimeTraceComplete(String eventId, long time);
    }
}
