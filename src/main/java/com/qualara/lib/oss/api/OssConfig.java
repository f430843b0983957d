/*
 * Holds upload settings passed to OssUtils.init: the application, token server host, endpoint,
 * header provider, short host and a test-environment flag. Every setter returns the same object so
 * calls can be chained. The constructor is protected, so code in other packages gets one through a
 * subclass or from OssUtils.getConfig.
 */
package com.qualara.lib.oss.api;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class OssConfig {

    private Application mApplication;
    /**
     * Defaults used when no setter overrides them; setTokenServerHost writes the value
     * getServerHost reads.
     */
    private String mServerHost = "mizacommon";
    private String mEndPoint = "oss-cn-shenzhen.aliyuncs.com/";
    private boolean mIsUserServerEndPoint = false;
    private IOssHeaderProvider mIOssHeaderProvider;
    private String mShortHost;
    private boolean mIsTestEnv;

    protected OssConfig() {

    }

    public String getShortHost() {
        return mShortHost;
    }

    public OssConfig setShortHost(String host) {
        mShortHost = host;
        return this;
    }

    /**
     * Never returns null: without a provider it installs one whose headers map is always empty, so
     * the token lookup in OssUtils finds no X-Token and falls back to an empty string.
     */
    public IOssHeaderProvider getIOssHeaderProvider() {
        if (mIOssHeaderProvider == null) {
            mIOssHeaderProvider = new IOssHeaderProvider() {
                @Override
                public Map<String, String> getHeaders() {
                    return new HashMap<>();
                }
            };
        }
        return mIOssHeaderProvider;
    }

    public OssConfig setIOssHeaderProvider(IOssHeaderProvider ossHeaderProvider) {
        this.mIOssHeaderProvider = ossHeaderProvider;
        return this;
    }

    public String getEndPoint() {
        return mEndPoint;
    }

    public OssConfig endPoint(String endPoint) {
        this.mEndPoint = endPoint;
        return this;
    }

    public String getServerHost() {
        return mServerHost;
    }

    public OssConfig setTokenServerHost(String serverHost) {
        this.mServerHost = serverHost;
        return this;
    }

    public OssConfig setIsUserServerEndPoint(boolean isUserServerEndPoint) {
        mIsUserServerEndPoint = isUserServerEndPoint;
        return this;
    }

    public boolean isUserServerEndPoint() {
        return mIsUserServerEndPoint;
    }

    public Application getApplication() {
        return mApplication;
    }

    public OssConfig setApplication(Application mApplication) {
        this.mApplication = mApplication;
        return this;
    }

    public boolean isTestEnv() {
        return mIsTestEnv;
    }

    public OssConfig setTestEnv(boolean testEnv) {
        mIsTestEnv = testEnv;
        return this;
    }

    public interface IOssHeaderProvider {
        Map<String, String> getHeaders();
    }

}
