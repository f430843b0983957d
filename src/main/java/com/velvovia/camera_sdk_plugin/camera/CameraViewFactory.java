/*
 * Builds a CameraView for each platform view Flutter creates, passing it the view id and the
 * creation arguments decoded by the standard message codec.
 */
package com.velvovia.camera_sdk_plugin.camera;

import android.content.Context;
import android.util.Log;

import com.velvovia.camera_sdk_plugin.CameraSdkPlugin;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class CameraViewFactory extends PlatformViewFactory {

    public static final String TAG = "VideoPlayerFactory";
    private final BinaryMessenger mMessenger;

    public CameraViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        mMessenger = messenger;
    }


    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        CameraView cameraView = new CameraView(context, args, viewId);
        // The newest view becomes the plugin's handler and replaces any earlier one;
        // CameraView.dispose sets it back to null.
        CameraSdkPlugin.setCameraHandler(cameraView);
        Log.i("PlatformView", "create:" + cameraView);
        return cameraView;
    }
}
