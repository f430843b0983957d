/* Stand-in for Tencent Mars's xlog (native): writes to Android's log. */
package com.tencent.mars.xlog;

public class Log {
    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }
}
