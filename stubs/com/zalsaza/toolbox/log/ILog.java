/* Part of the video SDK stand-in (see com/zalsaza/api/videorecord/NewVideoRecord.java): where the SDK logs. */
package com.zalsaza.toolbox.log;

public interface ILog {
    void verbose(String tag, String msg);

    void debug(String tag, String msg);

    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);

    void error(String tag, String msg, Throwable t);
}
