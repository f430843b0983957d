package com.dalvenix.core.app;

/**
 * 文件服接口
 */
public interface IFileStorageConfigProvider {

    /**
     * @return 是否可以执行初始化操作
     */
    boolean canInit();
}
