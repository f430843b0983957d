/*
 * Holds the custom app id, fixed at construction, and a host set through the chainable setsHost,
 * which stays null until set.
 */
package com.qualara.lib.apm.config;

public class APMInsightConfig {

    private static final String TAG = "InsightConfig";

    private String sHost;
    private String mCustomAppId;

    public APMInsightConfig(String mCustomAppId) {
        this.mCustomAppId = mCustomAppId;
    }


    public String getCustomAppId() {
        return mCustomAppId;
    }


    public APMInsightConfig setsHost(String sHost) {
        this.sHost = sHost;
        return this;
    }

    public String getsHost() {
        return sHost;
    }
}
