/*
 * Renders a Bundle as {key=value; ...} for logging and recurses into nested Bundles, appending a
 * nested Bundle's contents inline without its own key.
 */
package com.dalvenix.core.connect.mars.print;

import android.os.Bundle;

import java.util.Set;

public class BundleFormat {
    public static String toString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                sb.append(toString((Bundle) value));
                continue;
            }
            sb.append(key).append("=").append(value).append("; ");

        }
        sb.append("}");
        return sb.toString();
    }
}
