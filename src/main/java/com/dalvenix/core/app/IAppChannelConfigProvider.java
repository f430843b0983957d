package com.dalvenix.core.app;

/**
 * 用来管理不同的渠道id的接口类
 * 调用getChannel可获取对应渠道id
 */
public interface IAppChannelConfigProvider {

    /**
     * @return 渠道号配置，每个渠道的标识
     */
    String getChannel(String configFileName);
}
