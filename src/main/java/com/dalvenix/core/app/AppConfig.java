/*
 * Runs environment-specific setup through a registered IConfigProvider: setProvider must come
 * first, then init calls initDefault, one environment method chosen by CoreValue.getUriSetting(),
 * and finally afterInit. It also stores a channel-config provider with a plain setter and getter.
 */
package com.dalvenix.core.app;

import com.dalvenix.core.CoreValue;
import com.dalvenix.core.log.L;

public class AppConfig {
    public static final String TAG = "AppConfig";
    private static IConfigProvider sConfigProvider;
    private static IAppChannelConfigProvider sAppChannelConfigProvider;

    public static void setProvider(IConfigProvider provider) {
        sConfigProvider = provider;
    }

    public static void setAppChannelConfigProvider(IAppChannelConfigProvider sAppChannelConfigProvider) {
        AppConfig.sAppChannelConfigProvider = sAppChannelConfigProvider;
    }

    public static IAppChannelConfigProvider getIAppChannelConfigProvider() {
        return sAppChannelConfigProvider;
    }

    /**
     * Throws if no provider was set; any setting other than Debug or Test falls through to
     * initProduct.
     */
    public static void init() {
        if (sConfigProvider == null) {
            throw new RuntimeException("you must setProvider first");
        }
        CoreValue.UriSetting setting = CoreValue.getUriSetting();
        L.info(TAG, "init Config:%s", setting);
        sConfigProvider.initDefault();
        switch (setting) {
            case Debug:
                sConfigProvider.initDebug();
                break;
            case Test:
                sConfigProvider.initTest();
                break;
            default:
                sConfigProvider.initProduct();
                break;
        }
        sConfigProvider.afterInit();
    }
}
