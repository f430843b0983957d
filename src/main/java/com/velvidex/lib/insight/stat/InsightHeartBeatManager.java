/*
 * Sends periodic heartbeats while started. A reusable runnable builds a parameter map with session
 * id, foreground flag, top activity name, empty title and the interval in seconds. It commits that
 * map to the global APM delegate and to the injected API under two event ids, then reposts itself
 * on the WorkDelayHandler every configured duration. The constructor also takes over the
 * app-visibility listener of InsightAppLifeCycleMonitor: it schedules a JobScheduler job when the
 * app goes to background and cancels it on return. startHeartBeat and stopHeartBeat share the
 * runnable field.
 */
package com.velvidex.lib.insight.stat;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.dalvenix.core.log.L;
import com.lanlatec.lib.device.ZygoteDevice;
import com.velvidex.lib.insight.api.IInsightApi;
import com.velvidex.lib.insight.api.Insight;
import com.velvidex.lib.insight.global.IAppInfoCallback;
import com.velvidex.lib.insight.global.InsightConfig;
import com.velvidex.lib.insight.monitor.InsightAppLifeCycleMonitor;
import com.velvidex.lib.insight.util.Util;
import com.velvidex.lib.insight.workaroud.InsightHeartJobService;
import com.velvidex.lib.insight.workaroud.WorkDelayHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用心跳管理器
 */
public class InsightHeartBeatManager {

    public static final String EVENT_ID_CL_APM_HEART_BEAT = "cl_apm_appHeartbeat";
    public static final String EVENT_ID_CL_SYS_APP_HEART_BEAT = "cl_sys_appHeartbeat";
    public static final String TAG = "InsightHeartBeatManager";

    /**
     * Empty until the first heartbeat; filled once by getSessionId and kept for the lifetime of
     * this object.
     */
    private String mSessionId = "";
    private WorkDelayHandler mHandler;
    private Runnable mHeartBeatRunnable;
    private IAppInfoCallback mAppInfoCallback;

    private IInsightApi mInsightApi;
    private Context mContext;
    /**
     * Interval in milliseconds, used as the post delay and sent as whole seconds: 30500 gives
     * "30", and 999 gives "0".
     */
    private int mDuration;

    private JobScheduler mJobScheduler;
    /**
     * The same fixed id is used to schedule and to cancel; scheduling again with this id replaces
     * the pending job.
     */
    private static final int JOB_ID_INSIGHT_HEARTBEAT = 110;

    private JobInfo mJobInfo;

    public InsightHeartBeatManager(InsightConfig insightConfig, IInsightApi insightApi,
                                   WorkDelayHandler handler) {
        // A null config or negative duration disables heart beats. All fields stay unset, no
        // visibility listener is installed, and start and stop do nothing. A zero duration is
        // accepted and beats once per start.
        if (insightConfig == null || insightConfig.getAppHeartBeatDuration() < 0) {
            L.warn(TAG, "app heart beat is not running.");
            return;
        }
        mInsightApi = insightApi;
        //noinspection ConstantConditions
        mContext = insightConfig.getApplication();
        mAppInfoCallback = insightConfig.getAppInfoCallback();
        mDuration = insightConfig.getAppHeartBeatDuration();
        mHandler = handler;
        // On a fresh instance this is always null, so every accepted construction runs this block,
        // and the last manager built owns the monitor's single listener.
        if (mJobScheduler == null) {
            mJobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // A zero override deadline lets the job run as soon as it is scheduled.
            mJobInfo = new JobInfo.Builder(JOB_ID_INSIGHT_HEARTBEAT,
                    new ComponentName(mContext, InsightHeartJobService.class))
                    .setRequiresCharging(false) // we don't care if the device is charging or not
                    .setOverrideDeadline(0)
                    .build();
            InsightAppLifeCycleMonitor.setsOnAppVisibleChange(new InsightAppLifeCycleMonitor.OnAppVisibleChange() {
                @Override
                public void onAppVisibleChange(boolean isBackground) {
                    L.debug("OnAppVisibleChange" ,"cl_apm_appHeartbeat  isBackground--"+isBackground);
                    // Going to background schedules the job; coming back to foreground cancels it.
                    if (isBackground) {
                        mJobScheduler.schedule(mJobInfo);
                    }else {
                        mJobScheduler.cancel(JOB_ID_INSIGHT_HEARTBEAT);
                    }
                }
            });
        }
    }

    /**
     * Session_id 标识本次运行的连续活跃值（首次获取时生成，之后不变）
     */
    private String getSessionId() {
        // Built from the current time, the device id and a fixed suffix, then MD5-hashed, so each
        // manager instance gets its own id.
        if (TextUtils.isEmpty(mSessionId)) {
            String source = System.currentTimeMillis() +
                    ZygoteDevice.getInstance().getDeviceId(mContext) + "heartbeat";
            mSessionId = Util.md5Encode(source);
        }
        return mSessionId;
    }

    /**
     * 0：退到后台 1：去到前台
     */
    private String getActivityType() {
        // A missing callback counts as background, so without setAppInfoCallback every beat
        // reports "0".
        if (mAppInfoCallback != null && mAppInfoCallback.isAppForeground()) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * Screen_name 表示栈顶 Activity 名称（需外部回调）
     */
    private String getScreenName() {
        // Empty when no callback is set, which triggers the error log inside the runnable.
        return mAppInfoCallback != null ? mAppInfoCallback.getTopActivityName() : "";
    }

    public void startHeartBeat() {
        L.debug(TAG, "startHeartBeat");
        if (mHandler == null) {
            return;
        }
        // The runnable is built once and reused until stopHeartBeat clears it.
        if (mHeartBeatRunnable == null) {
            mHeartBeatRunnable = new Runnable() {
                @Override
                public void run() {
                    String activityName = getScreenName();
                    L.debug(TAG, "start send app heart beat,screenName:" + activityName);
                    Map<String, Object> params = new HashMap<>();
                    params.put("session_id", getSessionId());
                    // 1：前台，0：后台
                    params.put("active_type", getActivityType());
                    // 页面信息
                    params.put("screen_name", activityName);
                    // 页面标题
                    params.put("title", "");
                    // 持续时长（秒）
                    params.put("duration", String.valueOf(mDuration / 1000));
                    L.debug(TAG, "start send app heart beat,params:" + params);
                    // The same map instance goes to both the APM delegate and the injected API,
                    // under different event ids.
                    Insight.getInstance().getAPMDelegate().commit(EVENT_ID_CL_APM_HEART_BEAT, params);
                    mInsightApi.commit(EVENT_ID_CL_SYS_APP_HEART_BEAT, params);

                    if (TextUtils.isEmpty(activityName)) {
                        L.error(TAG, "insight need call setAppInfoCallback() about HeartBeatEvent's topActivityName ! ");
                    }
                    // Reschedules itself every mDuration, if that is above zero. After
                    // stopHeartBeat clears the field, a run in progress does not post again.
                    if (mHeartBeatRunnable != null && mDuration > 0) {
                        mHandler.optPostDelay(mHeartBeatRunnable, mDuration);
                    }
                }
            };
        }
        // The first beat runs as soon as the handler processes it; later beats come from the
        // runnable reposting itself.
        mHandler.optPostRunnable(mHeartBeatRunnable);

    }

    public void stopHeartBeat() {
        L.debug(TAG, "stopHeartBeat");
        if (mHandler == null) {
            return;
        }
        // Pending posts are removed and the field is cleared, so the next startHeartBeat builds a
        // fresh runnable.
        mHandler.removeCallbacks(mHeartBeatRunnable);
        mHeartBeatRunnable = null;
    }

}
