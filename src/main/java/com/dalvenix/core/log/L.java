package com.dalvenix.core.log;

import android.util.Log;

/**
 * The app's log: every line goes to logcat and, once enabled, through {@link LogProxy} to the log
 * file. The message is formatted only when arguments are given; a Throwable as the last argument
 * is logged with its stack.
 */
public class L {
    public static String TAG = "app";
    public static boolean isStoreExist;
    public static String sLogPath;
    public static String sLogCacheDir;
    public static String sLogDir;

    private static volatile int sLogLevel = Log.INFO;
    private static volatile boolean sLogEnable;

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void setLogEnable(boolean enable) {
        sLogEnable = enable;
    }

    /** The file that the log is written to. */
    public static String getAbsLogPath() {
        return LogProxy.getLogFile().getAbsolutePath();
    }

    public static void debug(Object tag, String format, Object... args) {
        log(Log.DEBUG, tag, format, args);
    }

    public static void info(Object tag, String format, Object... args) {
        log(Log.INFO, tag, format, args);
    }

    public static void warn(Object tag, String format, Object... args) {
        log(Log.WARN, tag, format, args);
    }

    public static void warn(String msg) {
        log(Log.WARN, TAG, msg);
    }

    public static void error(Object tag, String format, Object... args) {
        log(Log.ERROR, tag, format, args);
    }

    public static void error(String tag, Throwable e) {
        log(Log.ERROR, tag, "", e);
    }

    private static void log(int priority, Object tag, String format, Object... args) {
        if (priority < sLogLevel) {
            return;
        }
        String msg = String.valueOf(format);
        if (args != null && args.length > 0) {
            try {
                msg = String.format(msg, args);
            } catch (RuntimeException e) {
                // A message whose placeholders do not match its arguments is kept as it stands.
            }
            Object last = args[args.length - 1];
            if (last instanceof Throwable) {
                msg = msg + '\n' + Log.getStackTraceString((Throwable) last);
            }
        }
        String name = tagName(tag);
        Log.println(priority, name, msg);
        if (sLogEnable) {
            LogProxy.write(priority, name, msg);
        }
    }

    private static String tagName(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        if (tag == null) {
            return TAG;
        }
        String name = tag.getClass().getSimpleName();
        return name.isEmpty() ? tag.getClass().getName() : name;
    }
}
