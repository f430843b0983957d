/*
 * Reports whether the device has an active network that is both available and connected. It
 * returns false when the connectivity service is missing, when there is no active network, or when
 * any exception is thrown.
 */
package com.velvidex.lib.insight.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetUtils {
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.w("NetUtils", "isNetworkAvailable error!", e);
        }
        return false;
    }

}
