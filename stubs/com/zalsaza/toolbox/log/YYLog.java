/* Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): the SDK's log, written to the logger the app registers. */
package com.zalsaza.toolbox.log;

public class YYLog {
    private static volatile ILog sLogger;

    public static void registerLogger(ILog logger) {
        sLogger = logger;
    }

    public static void info(Object tag, String format, Object... args) {
        ILog logger = sLogger;
        if (logger != null) {
            logger.info(String.valueOf(tag), args.length == 0 ? format : String.format(format, args));
        }
    }
}
