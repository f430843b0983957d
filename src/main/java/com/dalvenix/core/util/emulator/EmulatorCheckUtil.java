package com.dalvenix.core.util.emulator;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Tells an emulator from a device by the build's own facts.
 */
public final class EmulatorCheckUtil {
    private static final EmulatorCheckUtil sInstance = new EmulatorCheckUtil();
    /** Build fact marks of known emulators, each with the emulator it names. */
    private static final String[][] MARKS = {
        {"goldfish", "android-emulator"}, {"ranchu", "android-emulator"}, {"sdk_gphone", "android-emulator"},
        {"vbox", "genymotion"}, {"genymotion", "genymotion"}, {"nox", "nox"}, {"bluestacks", "bluestacks"},
        {"ttvm", "tiantian"}, {"mumu", "mumu"}, {"generic", "generic"},
    };

    public static EmulatorCheckUtil getSingleInstance() {
        return sInstance;
    }

    public boolean isEmulator(Context context) {
        return !getEmulatorType().isEmpty();
    }

    /** The emulator that the build's facts name; "" on a device. */
    public String getEmulatorType() {
        String facts = (Build.FINGERPRINT + " " + Build.HARDWARE + " " + Build.PRODUCT + " " + Build.MODEL
            + " " + Build.MANUFACTURER).toLowerCase(Locale.US);
        for (String[] mark : MARKS) {
            if (facts.contains(mark[0])) {
                return mark[1];
            }
        }
        return "";
    }

    public boolean isX86Arch() {
        return Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].startsWith("x86");
    }

    /** Whether this is a build of Google's own (AOSP or Pixel) ROM. */
    public boolean isGoogleRom() {
        return "google".equalsIgnoreCase(Build.BRAND) || Build.FINGERPRINT.startsWith("google/");
    }
}
