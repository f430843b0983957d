/*
 * Holds process-wide values filled once by init, which BaseApp.onCreate posts to the main thread.
 * It reads BaseApp.gContext, so it must run after the delegate's init(Application).
 */
package com.dalvenix.core.app;

import android.os.Build;
import android.os.Looper;

import com.dalvenix.core.CoreUtils;
import com.dalvenix.core.CoreValue;
import com.dalvenix.core.util.FileUtils;

public final class Constant {
    public static final int PROCESS_TYPE_UNKNOWN = 0;
    public static final int PROCESS_TYPE_NORMAL = 1;
    public static final int PROCESS_TYPE_SERVICE = 2;

    public static boolean isStoreExist;
    public static boolean isVirtualMachine;
    public static long mainThreadId;
    public static boolean testing;
    public static int appNameResId;
    public static int appIcon;
    public static int processType;

    public static void init() {
        if (CoreValue.gContext == null) {
            CoreUtils.crashIfDebug("must call Core.init before this");
        }
        // Case-insensitive match of the device manufacturer against a fixed emulator vendor name.
        isVirtualMachine = Build.MANUFACTURER.equalsIgnoreCase("Genymotion");
        isStoreExist = FileUtils.externalStorageExist();
        mainThreadId = Looper.getMainLooper().getThread().getId();
        appNameResId = BaseApp.gContext.getApplicationInfo().labelRes;
        appIcon = BaseApp.gContext.getApplicationInfo().icon;

        // Every non-main process is typed as service; PROCESS_TYPE_UNKNOWN holds only until init
        // runs.
        processType = CoreValue.isMainProcess() ? PROCESS_TYPE_NORMAL : PROCESS_TYPE_SERVICE;
    }
}
