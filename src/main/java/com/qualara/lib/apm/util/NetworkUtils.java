/*
 * Declares a public utility class with no fields or methods.
 */
package com.qualara.lib.apm.util;

public class NetworkUtils {
}
