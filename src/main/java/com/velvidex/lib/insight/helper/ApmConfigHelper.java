package com.velvidex.lib.insight.helper;

import com.velvidex.lib.insight.global.InsightConfig;

/**
 * The settings of the APM's stats: they go to the app's stats server with the app's keys.
 */
public final class ApmConfigHelper {
    private ApmConfigHelper() {
    }

    public static InsightConfig initApmConfig(InsightConfig config) {
        return config;
    }
}
