/*
 * Small replacement for the anti-fake library's emulator check (native code): decides from the
 * device's own build facts.
 */
package com.snail.antifake.deviceid;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public final class AndroidDeviceIMEIUtil {
    /** Marks that emulator builds leave in their build facts. */
    private static final String[] MARKS = {"generic", "goldfish", "ranchu", "sdk_gphone", "emulator",
        "android sdk built for", "genymotion", "vbox86", "nox", "ttvm"};

    private AndroidDeviceIMEIUtil() {
    }

    public static boolean isRunOnEmulator(Context context) {
        String facts = (Build.FINGERPRINT + " " + Build.MODEL + " " + Build.PRODUCT + " " + Build.HARDWARE
            + " " + Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.US);
        for (String mark : MARKS) {
            if (facts.contains(mark)) {
                return true;
            }
        }
        return false;
    }
}
