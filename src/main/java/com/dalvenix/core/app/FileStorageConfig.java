/*
 * canInit returns the provider's answer when one is set, otherwise the constant true.
 */
package com.dalvenix.core.app;

/**
 * 存储配置类
 */
public class FileStorageConfig {
    public static final boolean canInit = true;
    private static IFileStorageConfigProvider mFileStorageConfigProvider;

    public static void setFileStorageConfigProvider(IFileStorageConfigProvider provider) {
        mFileStorageConfigProvider = provider;
    }

    public static boolean canInit() {
        return mFileStorageConfigProvider != null ? mFileStorageConfigProvider.canInit() : canInit;
    }
}
