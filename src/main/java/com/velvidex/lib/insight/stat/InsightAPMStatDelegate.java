/*
 * Implements the insight API by running all work on a WorkDelayHandler. init posts, through
 * optPostAtFirst, the one-time setup of global parameters from the config and the creation of an
 * InsightStatManager. commit and apply post tasks that wrap the event in an InsightBean and pass
 * it to sync or stat respectively. A task that runs before the manager exists logs an error and
 * drops its event rather than queuing it.
 */
package com.velvidex.lib.insight.stat;

import com.dalvenix.core.log.L;
import com.velvidex.lib.insight.api.IInsightApi;
import com.velvidex.lib.insight.api.InsightBean;
import com.velvidex.lib.insight.global.GlobalParams;
import com.velvidex.lib.insight.global.InsightConfig;
import com.velvidex.lib.insight.helper.ApmConfigHelper;
import com.velvidex.lib.insight.workaroud.WorkDelayHandler;

import java.util.Map;

public class InsightAPMStatDelegate implements IInsightApi {
    private static final String TAG = "Insight";

    IStatApi mStatApi;
    private WorkDelayHandler mWorkDelayHandler;

    public InsightAPMStatDelegate(WorkDelayHandler worker) {
        mWorkDelayHandler = worker;
    }

    @Override
    public void init(final InsightConfig config) {
        mWorkDelayHandler.optPostAtFirst(new Runnable() {
            @Override
            public void run() {
                // Once the manager exists, later init calls do nothing and their configs are
                // ignored.
                if (mStatApi == null) {
                    GlobalParams.getInstance().initDefault(config);
                    GlobalParams.getInstance().updateAppId(config.getCustomAppId());
                    mStatApi = new InsightStatManager(ApmConfigHelper.initApmConfig(config));
                }
            }
        });
    }

    /**
     * Does nothing here; the map is ignored, as is enableTaskWork below.
     */
    @Override
    public void appendBusiPubParams(Map commonPublicParams) {
    }

    @Override
    public void enableTaskWork() {
    }

    @Override
    public void commit(final String eventId, final Map<String, Object> params) {
        mWorkDelayHandler.optPostRunnable(new Runnable() {
            @Override
            public void run() {
                if (null == mStatApi) {
                    L.error(TAG, "InsightAPMDelegate please init first");
                    return;
                }
                mStatApi.sync(InsightBean.buildBean(eventId, params));
            }
        });
    }

    @Override
    public void apply(final String eventId, final Map<String, Object> extraData) {
        mWorkDelayHandler.optPostRunnable(new Runnable() {
            @Override
            public void run() {
                if (null == mStatApi) {
                    L.error(TAG, "InsightAPMDelegate please init first");
                    return;
                }
                mStatApi.stat(InsightBean.buildBean(eventId, extraData));
            }
        });
    }

}
