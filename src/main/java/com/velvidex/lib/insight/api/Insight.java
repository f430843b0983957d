/*
 * Runs every stats call as a runnable on one handler that uses ThreadPool's looper. init takes
 * effect once, since later calls return early. It posts the creation of the stat manager, which
 * commit runnables call to send at once and apply runnables call to batch. It also starts the APM
 * delegate, the lifecycle monitor and, when a period is set, the heartbeat.
 */
package com.velvidex.lib.insight.api;

import com.velvidex.lib.insight.global.GlobalParams;
import com.velvidex.lib.insight.global.InsightConfig;
import com.velvidex.lib.insight.monitor.InsightAppLifeCycleMonitor;
import com.velvidex.lib.insight.stat.IStatApi;
import com.velvidex.lib.insight.stat.InsightAPMStatDelegate;
import com.velvidex.lib.insight.stat.InsightHeartBeatManager;
import com.velvidex.lib.insight.stat.InsightStatManager;
import com.velvidex.lib.insight.util.ThreadPool;
import com.velvidex.lib.insight.workaroud.WorkDelayHandler;

import java.util.Map;

/**
 * The app's stats: its own events and, through {@link #getAPMDelegate()}, the APM's. All work
 * runs on the stats thread, queued until {@link #init} has set it going.
 */
public final class Insight implements IInsightApi {
    private static final Insight sInstance = new Insight();

    private final WorkDelayHandler mHandler = new WorkDelayHandler(ThreadPool.getPool().getLooper());
    private final InsightAPMStatDelegate mApmDelegate = new InsightAPMStatDelegate(mHandler);
    private IStatApi mStatApi;
    private InsightHeartBeatManager mHeartBeatManager;

    public static Insight getInstance() {
        return sInstance;
    }

    public IInsightApi getAPMDelegate() {
        return mApmDelegate;
    }

    @Override
    public synchronized void init(final InsightConfig config) {
        // mHeartBeatManager is assigned near the end of this synchronized method, so a non-null
        // value marks init as done.
        if (mHeartBeatManager != null) {
            return;
        }
        mHandler.optPostAtFirst(() -> {
            GlobalParams.getInstance().initDefault(config);
            // mStatApi is assigned only here, on the handler thread, and the commit and apply
            // runnables read it there, so they depend on running after this runnable.
            mStatApi = new InsightStatManager(config);
        });
        mApmDelegate.init(config);
        InsightAppLifeCycleMonitor.registerActivityLifecycle(config.getApplication());
        mHeartBeatManager = new InsightHeartBeatManager(config, this, mHandler);
        // A period of 0 or less starts no heartbeat; the manager is still created, so a later init
        // still returns early.
        if (config.getAppHeartBeatDuration() > 0) {
            mHeartBeatManager.startHeartBeat();
        }
        enableTaskWork();
    }

    @Override
    public void appendBusiPubParams(Map commonPublicParams) {
    }

    @Override
    public void enableTaskWork() {
        mHandler.enableWork();
    }

    @Override
    public void commit(final String eventId, final Map<String, Object> params) {
        // The bean, and with it the copy of params, is built only when the runnable runs, so
        // changes the caller makes to the map before then are sent.
        mHandler.optPostRunnable(() -> mStatApi.sync(InsightBean.buildBean(eventId, params)));
    }

    @Override
    public void apply(final String eventId, final Map<String, Object> extraData) {
        mHandler.optPostRunnable(() -> mStatApi.stat(InsightBean.buildBean(eventId, extraData)));
    }
}
