/*
 * Process and build helpers: the current process name, whether the app is debuggable, and an
 * assertion that reports through CoreUtils.crashIfDebug.
 */
package com.dalvenix.core.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.dalvenix.core.CoreUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Utils {
    private Utils() {
    }

    /** The name of this process: the package name in the app's main process. */
    public static String getProcessName() {
        // Android 9 and later return the name directly, and older releases read it from procfs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        try {
            byte[] cmdline = Files.readAllBytes(new File("/proc/self/cmdline").toPath());
            int end = 0;
            // cmdline holds NUL-separated arguments, and the loop stops at the first NUL. So
            // "com.app:remote" followed by a NUL gives "com.app:remote", and a file with no NUL is
            // used whole.
            while (end < cmdline.length && cmdline[end] != 0) {
                end++;
            }
            return new String(cmdline, 0, end, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An unreadable procfs file gives null, so callers must handle a null name.
            return null;
        }
    }

    public static boolean isDebugMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void dwAssert(boolean condition) {
        if (!condition) {
            CoreUtils.crashIfDebug("assertion failed");
        }
    }
}
