/*
 * Passes APM results to every registered IReporter: trace beans arrive through reportTraceBean and
 * Matrix issues through the PluginListener callback onReportIssue. Reporters are called in the
 * order they were added, and the plugin lifecycle callbacks do nothing.
 */
package com.qualara.lib.apm;

import com.qualara.lib.apm.reporter.IReporter;
import com.qualara.lib.apm.trace.TraceBean;
import com.dalvenix.core.log.L;
import com.tencent.matrix.plugin.Plugin;
import com.tencent.matrix.plugin.PluginListener;
import com.tencent.matrix.report.Issue;

import java.util.ArrayList;
import java.util.List;

public class APMReportObserver implements PluginListener {

    public static final String TAG = "APMReportObserver";
    /**
     * Returned as is by getReporterList, so a caller that changes that list changes who gets
     * reports.
     */
    private List<IReporter> mReporterList = new ArrayList<>();

    public APMReportObserver addReporter(IReporter reporter) {
        this.mReporterList.add(reporter);
        return this;
    }

    public List<IReporter> getReporterList() {
        return mReporterList;
    }


    public void reportTraceBean(TraceBean traceBean) {
        for (IReporter next : mReporterList) {
            next.report(traceBean);
        }
    }

    @Override
    public void onReportIssue(Issue issue) {
        // Logging follows the test-env flag of the options held by APMMgr, not any state of this
        // observer.
        if (APMMgr.getsApmOptions().isTestEnv()) {
            L.info(TAG, "ReportIssue :" + issue.toString());
        }
        for (IReporter next : mReporterList) {
            next.report(issue);
        }
    }

    @Override
    public void onDestroy(Plugin plugin) {

    }

    @Override
    public void onInit(Plugin plugin) {

    }

    @Override
    public void onStart(Plugin plugin) {

    }

    @Override
    public void onStop(Plugin plugin) {

    }
}
