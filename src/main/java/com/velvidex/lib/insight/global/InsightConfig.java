/*
 * A settings holder with chained setters: each setter stores its value and returns this, and the
 * string fields start empty rather than null. Insight.init reads the application and the heartbeat
 * period, Tracking parses the host, and GlobalParams takes the app name.
 */
package com.velvidex.lib.insight.global;

import android.app.Application;

/**
 * The stats' settings: the app, the stats server ("scheme://host:port"), the keys and headers
 * the server checks, and the heartbeat's period in milliseconds (0 or less: no heartbeat).
 */
public class InsightConfig {
    /**
     * Must be set before Insight.init, which registers lifecycle monitoring on it; GlobalParams
     * also uses it to get the version and the device id.
     */
    private Application mApplication;
    private String mHost = "";
    private String mCustomAppId = "";
    private String mAppName = "";
    private String mAppKey = "";
    private String mHeaderProjectId = "";
    private String mHeaderDeviceType = "";
    private String mHeaderName = "";
    private String mHeaderKey = "";
    /**
     * Stays 0 until set, which means no heartbeat; for example, 30000 makes Insight.init start
     * one.
     */
    private int mAppHeartBeatDuration;
    private IAppInfoCallback mAppInfoCallback;

    public Application getApplication() {
        return mApplication;
    }

    public InsightConfig setApplication(Application application) {
        mApplication = application;
        return this;
    }

    /**
     * While the host is empty the stat manager does not send, so events stay cached. A host
     * without a port falls back to the request's default port.
     */
    public String getsHost() {
        return mHost;
    }

    public InsightConfig setsHost(String host) {
        mHost = host;
        return this;
    }

    public String getCustomAppId() {
        return mCustomAppId;
    }

    public InsightConfig setCustomAppId(String customAppId) {
        mCustomAppId = customAppId;
        return this;
    }

    /**
     * Sent as the "app_name" public parameter with every batch.
     */
    public String getsAppName() {
        return mAppName;
    }

    public InsightConfig setsAppName(String appName) {
        mAppName = appName;
        return this;
    }

    public String getsAppKey() {
        return mAppKey;
    }

    public InsightConfig setsAppKey(String appKey) {
        mAppKey = appKey;
        return this;
    }

    public String getsHeaderProjectId() {
        return mHeaderProjectId;
    }

    public InsightConfig setsHeaderProjectId(String projectId) {
        mHeaderProjectId = projectId;
        return this;
    }

    public String getsHeaderDeviceType() {
        return mHeaderDeviceType;
    }

    public InsightConfig setsHeaderDeviceType(String deviceType) {
        mHeaderDeviceType = deviceType;
        return this;
    }

    public String getsHeaderName() {
        return mHeaderName;
    }

    public InsightConfig setsHeaderName(String name) {
        mHeaderName = name;
        return this;
    }

    public String getsHeaderKey() {
        return mHeaderKey;
    }

    public InsightConfig setsHeaderKey(String key) {
        mHeaderKey = key;
        return this;
    }

    public int getAppHeartBeatDuration() {
        return mAppHeartBeatDuration;
    }

    public InsightConfig setAppHeartBeatDuration(int durationMillis) {
        mAppHeartBeatDuration = durationMillis;
        return this;
    }

    public IAppInfoCallback getAppInfoCallback() {
        return mAppInfoCallback;
    }

    public InsightConfig setAppInfoCallback(IAppInfoCallback callback) {
        mAppInfoCallback = callback;
        return this;
    }
}
