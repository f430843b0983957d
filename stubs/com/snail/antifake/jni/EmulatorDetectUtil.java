/*
 * Small replacement for the anti-fake library's combined emulator check (native code): the build
 * facts, or a processor that phones do not have.
 */
package com.snail.antifake.jni;

import android.content.Context;
import android.os.Build;

import com.snail.antifake.deviceid.AndroidDeviceIMEIUtil;

public final class EmulatorDetectUtil {
    private EmulatorDetectUtil() {
    }

    public static boolean isEmulatorFromAll(Context context) {
        return AndroidDeviceIMEIUtil.isRunOnEmulator(context)
            || (Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].startsWith("x86"));
    }
}
