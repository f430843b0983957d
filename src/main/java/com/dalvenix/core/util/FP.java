package com.dalvenix.core.util;

/**
 * Small checks on values.
 */
public final class FP {
    private FP() {
    }

    public static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
