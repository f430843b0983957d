/*
 * Keeps the app's package name and version from the package manager in static fields and builds a
 * cached client description string from them and the device build info. initVersionValue has to
 * run before the first getClient call, because getClient caches its first result and never
 * rebuilds it.
 */
package com.qualara.lib.apm.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.dalvenix.core.CoreUtils;

public class VersionUtils {

    public static final String TAG = "VersionUtils";

    private static String sPackageName = "";
    public static String sVersionName = "";
    public static int sVersionCode;
    /**
     * Package-private and built once; the empty check repeated inside the lock keeps two threads
     * from both building it.
     */
    static String sClient;

    public static void initVersionValue(Context context) {
        try {
            sPackageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(sPackageName, 0);
            sVersionCode = packageInfo.versionCode;
            sVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getClient() {
        if (TextUtils.isEmpty(sClient)) {
            synchronized (VersionUtils.class) {
                if (TextUtils.isEmpty(sClient)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("android;");
                    try {
                        int version = Build.VERSION.SDK_INT;
                        // Produces text like android;30;Brand:Model;1.2.0;120; and without
                        // initVersionValue it reads android;30;Brand:Model;;0; instead.
                        builder.append(version + ";");
                        builder.append(Build.BRAND + ":" + Build.MODEL + ";");
                        builder.append(sVersionName + ";");
                        builder.append(sVersionCode + ";");
                    } catch (Exception e) {
                        CoreUtils.crashIfDebug(e, "getClient exception");
                    }
                    // Cached even if an exception cut the string short.
                    sClient = builder.toString();
                }
            }
        }
        return sClient;
    }
}
