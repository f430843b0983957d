package com.dalvenix.core.util;

import android.content.Context;
import android.os.Build;

import java.util.UUID;

public final class DeviceUtils {
    private static final String KEY_DEVICE_ID = "device_id";

    private DeviceUtils() {
    }

    /** An id made once for this install and kept in the app's Config. */
    public static synchronized String getDeviceId(Context context) {
        Config config = Config.getInstance(context);
        String id = config.getString(KEY_DEVICE_ID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            config.setString(KEY_DEVICE_ID, id);
        }
        return id;
    }

    /** The device in one line: maker, model and Android version. */
    public static String getDeviceDesc() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
            + " (" + Build.VERSION.SDK_INT + ")";
    }
}
