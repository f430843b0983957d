/*
 * Holds one timed event's data for TimeTracer: a pair of longs whose first element TimeTracer sets
 * to the start time in milliseconds, and the caller's parameter map, which is passed on unchanged
 * when the event ends.
 */
package com.qualara.lib.apm.trace.timetrace;

import android.util.Pair;

import com.dalvenix.core.util.DontProguardClass;

import java.util.Map;

@DontProguardClass
public class TimeReportBean {
    private Pair<Long, Long> piar;
    private Map<String, Object> params;

    public TimeReportBean(Pair<Long, Long> pair, Map<String, Object> params) {
        this.piar = pair;
        this.params = params;
    }

    public Pair<Long, Long> getPiar() {
        return piar;
    }

    public void setPiar(Pair<Long, Long> piar) {
        this.piar = piar;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
