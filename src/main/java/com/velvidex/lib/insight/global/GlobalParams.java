package com.velvidex.lib.insight.global;

import android.os.Build;

import com.dalvenix.core.util.VersionUtil;
import com.lanlatec.lib.device.ZygoteDevice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The public parameters sent with every batch: the app, its version, the device and its system.
 */
public final class GlobalParams {
    private static final GlobalParams sInstance = new GlobalParams();

    private final Map<String, Object> mParams = new LinkedHashMap<>();

    public static GlobalParams getInstance() {
        return sInstance;
    }

    public synchronized void initDefault(InsightConfig config) {
        mParams.put("app_name", config.getsAppName());
        mParams.put("app_version", VersionUtil.getLocalName(config.getApplication()));
        mParams.put("device_id", ZygoteDevice.getInstance().getDeviceId(config.getApplication()));
        mParams.put("os", "android");
        mParams.put("os_version", Build.VERSION.RELEASE);
        mParams.put("model", Build.MODEL);
    }

    /** Sets the app id that the batches carry; an empty id is ignored. */
    public synchronized void updateAppId(String appId) {
        if (appId != null && !appId.isEmpty()) {
            mParams.put("app_id", appId);
        }
    }

    public synchronized Map<String, Object> getParams() {
        return new LinkedHashMap<>(mParams);
    }
}
