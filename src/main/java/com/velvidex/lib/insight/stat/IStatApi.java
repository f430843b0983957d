/*
 * Contract for submitting InsightBean events and pausing or resuming their sending.
 */
package com.velvidex.lib.insight.stat;

import com.velvidex.lib.insight.api.InsightBean;

public interface IStatApi {

    void sync(InsightBean insightBean);

    void stat(InsightBean insightBean);

    void pauseSend();

    void resumeSend();
}
