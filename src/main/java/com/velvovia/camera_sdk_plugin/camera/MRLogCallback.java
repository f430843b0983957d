package com.velvovia.camera_sdk_plugin.camera;

import android.util.Log;

import com.zalsaza.toolbox.log.ILog;

/**
 * Forwards the video SDK's log levels to android.util.Log using the same tag and message.
 */
public class MRLogCallback implements ILog {
    @Override
    public void verbose(String s, String s1) {
        Log.v(s, s1);
    }

    @Override
    public void debug(String s, String s1) {
        Log.d(s, s1);
    }

    @Override
    public void info(String s, String s1) {
        Log.i(s, s1);
    }

    @Override
    public void warn(String s, String s1) {
        Log.w(s, s1);
    }

    @Override
    public void error(String s, String s1) {
        Log.e(s, s1);
    }

    /**
     * Errors that carry a Throwable produce no log output.
     */
    @Override
    public void error(String s, String s1, Throwable throwable) {

    }
}
