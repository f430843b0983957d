/*
 * Reads one meta-data entry from the app's own manifest by key and returns it as text, or a
 * fallback.
 */
package com.dalvenix.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the app's manifest meta-data.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static String getMetaValue(Context context, String key) {
        // The short form falls back to null.
        return getMetaValue(context, key, null);
    }

    /** The meta-data value under key as text, or def when there is none. */
    public static String getMetaValue(Context context, String key, String def) {
        try {
            ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // The bundle is null when the manifest declares no meta-data. A non-string value comes
            // back through toString, so an integer 8080 gives "8080".
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? def : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup also returns the fallback, so this method never throws it.
            return def;
        }
    }
}
