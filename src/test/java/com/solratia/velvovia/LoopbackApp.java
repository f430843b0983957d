package com.solratia.velvovia;

import com.dalvenix.core.util.Config;

/**
 * The app with its stats-server setting pointed at a listener on this machine, set before the
 * app starts.
 */
public class LoopbackApp extends MainApplication {
    public static String statsHost = "";

    @Override
    public void onCreate() {
        Config.getInstance(this).setString(KEY_INSIGHT_HOST, statsHost);
        super.onCreate();
    }
}
