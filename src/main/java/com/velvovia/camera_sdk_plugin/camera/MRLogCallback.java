/*
 * Passes the camera SDK's log calls to Android's Log at the matching level under the caller's tag;
 * CameraView registers an instance with YYLog when it is built.
 */
package com.velvovia.camera_sdk_plugin.camera;

import android.util.Log;

import com.zalsaza.toolbox.log.ILog;

public class MRLogCallback implements ILog {
    @Override
    public void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    @Override
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    @Override
    public void error(String tag, String msg, Throwable throwable) {

    }
}
