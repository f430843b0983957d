/*
 * Delegates to FP.empty, so null and "" both count as empty.
 */
package com.dalvenix.core.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return FP.empty(s);
    }
}
