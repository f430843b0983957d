package com.lanlatec.lib.device;

import android.content.Context;

import com.dalvenix.core.util.DeviceUtils;

/**
 * The device's id, as the core keeps it for this install.
 */
public final class ZygoteDevice {
    private static final ZygoteDevice sInstance = new ZygoteDevice();

    public static ZygoteDevice getInstance() {
        return sInstance;
    }

    public String getDeviceId(Context context) {
        return DeviceUtils.getDeviceId(context);
    }
}
