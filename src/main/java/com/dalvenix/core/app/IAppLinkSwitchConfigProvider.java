package com.dalvenix.core.app;

import java.util.Map;

/**
 * 用来管理网络长连短连开关配置的接口类
 * 可在接口中对各种长短连分流做一些判断
 */
public interface IAppLinkSwitchConfigProvider {

    //==================== 短连配置 ====================

    /**
     * @return 流量是否压缩
     */
    boolean isOpenGzipShortLink();

    /**
     * @return 当长度大于该值时，压缩。
     */
    int getMinPacketOpenGzipShortLink();


    /**
     * @return 设备id
     */
    String getDeviceId();

    /**
     * @return 获取本地测试服
     */
    String getLocalServerHost();

    /**
     * @return 设置名字的本地服
     */
    int getLocalServerPort(String localName);

    /**
     * @return 指定名字使用本地测试服
     */
    boolean canUseLocalServer(String localName);

    /**
     * @return 是否开通智能线路
     */
    boolean isOpenIntelligentSwitchingLink();

    /**
     * 默认短连，当长度大于该值时，采用长连
     */
    int getMaxPacketLongLink();

    //==================== 长连配置 ====================

    boolean addTokenLongLink();

    /**
     * 可通用的扩展想要加在统一所有请求的head列表
     *
     * @return key-value都有数据的Map
     */
    Map<String, String> getCommonExpandHeads();
}
