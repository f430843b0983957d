/*
 * Holds the caller filter for network tracing, set through a chainable setter and null until then.
 */
package com.qualara.lib.apm.config;

import com.qualara.lib.apm.trace.NetworkTracer;

public class NetworkConfig {

    private NetworkTracer.ICallerFilter mCallerFilter;

    public NetworkConfig setCallerFilter(NetworkTracer.ICallerFilter callerFilter) {
        this.mCallerFilter = callerFilter;
        return this;
    }

    public NetworkTracer.ICallerFilter getCallerFilter() {
        return mCallerFilter;
    }


}
