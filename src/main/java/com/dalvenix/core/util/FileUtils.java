/*
 * True only when external storage is mounted read-write; a read-only or missing volume gives
 * false.
 */
package com.dalvenix.core.util;

import android.os.Environment;

public final class FileUtils {
    private FileUtils() {
    }

    public static boolean externalStorageExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
