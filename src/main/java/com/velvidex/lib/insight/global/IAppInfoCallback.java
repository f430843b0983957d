package com.velvidex.lib.insight.global;

/**
 * What the stats ask of the app's state.
 */
public interface IAppInfoCallback {
    boolean isAppForeground();

    String getTopActivityName();
}
