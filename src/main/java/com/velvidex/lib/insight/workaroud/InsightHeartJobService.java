/*
 * Job service for a heartbeat job that only logs when it starts and stops. Returning true from
 * onStartJob tells the system the job is still running.
 */
package com.velvidex.lib.insight.workaroud;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.dalvenix.core.log.L;

public class InsightHeartJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        L.debug("insight_InsightHeartJobService", "cl_apm_appHeartbeat  onStartJob--");
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        L.debug("insight_InsightHeartJobService", "cl_apm_appHeartbeat onStopJob--");
        // 返回false，不再进行重试
        return false;
    }
}
