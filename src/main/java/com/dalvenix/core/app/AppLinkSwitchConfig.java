/*
 * Supplies long-link and short-link transport settings. Each getter asks the registered provider
 * when one is set, otherwise it returns the built-in constant, or null, 0 or false for device id,
 * extra headers and local-server values. The provider can be swapped at any time and later reads
 * use the new one.
 */
package com.dalvenix.core.app;

import java.util.Map;

/**
 * 线路切换配置类
 */
public class AppLinkSwitchConfig {
    private static final int maxPacketLongLink = 1024;// 长链每个包的最大值--字节
    private static final boolean isOpenIntelligentSwitchingLink = false;// 是否启用智能线路切换
    private static final boolean addTokenLongLink = true;// 是否追加token消息头给长链
    private static final boolean isOpenGzipShortLink = false;// 是否开启压缩短链传输
    private static final int minOpenGzipShortLink = 1024;// 开启压缩的短链每个包的最小值--字节
    private static IAppLinkSwitchConfigProvider mAppLinkSwitchConfigProvider;

    public static void setProvider(IAppLinkSwitchConfigProvider provider) {
        mAppLinkSwitchConfigProvider = provider;
    }

    public static boolean isOpenIntelligentSwitchingLink() {
        return mAppLinkSwitchConfigProvider != null ? mAppLinkSwitchConfigProvider.isOpenIntelligentSwitchingLink() : isOpenIntelligentSwitchingLink;
    }

    public static int getMaxPacketLongLink() {
        return mAppLinkSwitchConfigProvider != null ? mAppLinkSwitchConfigProvider.getMaxPacketLongLink() : maxPacketLongLink;
    }

    public static boolean addTokenLongLink() {
        return mAppLinkSwitchConfigProvider != null ? mAppLinkSwitchConfigProvider.addTokenLongLink() : addTokenLongLink;
    }

    public static boolean isOpenGzipShortLink() {
        return mAppLinkSwitchConfigProvider != null ? mAppLinkSwitchConfigProvider.isOpenGzipShortLink() : isOpenGzipShortLink;
    }

    /**
     * The provider method has a different name from this getter; without a provider the threshold
     * is 1024 bytes.
     */
    public static int getMinOpenGzipShortLink() {
        return mAppLinkSwitchConfigProvider != null ? mAppLinkSwitchConfigProvider.getMinPacketOpenGzipShortLink() : minOpenGzipShortLink;
    }

    /**
     * 获取deviceId
     */
    public static String getDeviceId() {
        // Null when no provider is set, so callers must handle a missing id.
        return mAppLinkSwitchConfigProvider != null ? mAppLinkSwitchConfigProvider.getDeviceId() : null;
    }

    /**
     * 获取长链/短链的公参扩展头信息
     */
    public static Map<String, String> getCommonExpandHeads() {
        return mAppLinkSwitchConfigProvider != null ? mAppLinkSwitchConfigProvider.getCommonExpandHeads() : null;
    }

    /**
     * 获取局域网上行短链服务器域名
     */
    public static String getLocalServerHost() {
        return mAppLinkSwitchConfigProvider != null ? mAppLinkSwitchConfigProvider.getLocalServerHost() : null;
    }

    /**
     * 获取局域网上行短链服务器端口号
     */
    public static int getLocalServerPort(String host) {
        // Returns 0 without a provider, which is not a usable port.
        return mAppLinkSwitchConfigProvider != null ? mAppLinkSwitchConfigProvider.getLocalServerPort(host) : 0;
    }

    /**
     * 通过shortId判断是否能使用局域网上行连接方式
     *
     * @param shortId 要上报的shortId
     * @return 可以使用返回true, 否则返回false
     */
    public static boolean canUseLocalServer(String shortId) {
        // Without a provider the local-network upload path is never allowed.
        return mAppLinkSwitchConfigProvider != null ? mAppLinkSwitchConfigProvider.canUseLocalServer(shortId) : false;
    }
}
