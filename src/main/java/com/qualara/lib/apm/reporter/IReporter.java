/*
 * Contract for reporters that receive Matrix issues and trace beans after being started with the
 * APM options.
 */
package com.qualara.lib.apm.reporter;

import com.qualara.lib.apm.APMOptions;
import com.qualara.lib.apm.trace.TraceBean;
import com.tencent.matrix.report.Issue;

/**
 * trace 和 issue 的上报接口
 */
public interface IReporter {

    void start(APMOptions apmOptions);

    void report(Issue issue);

    void report(TraceBean traceBean);

}
