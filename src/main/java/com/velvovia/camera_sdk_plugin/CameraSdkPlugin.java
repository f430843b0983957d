/*
 * Bridges the "camera_sdk_plugin" Flutter method channel to a camera handler and to image helpers.
 * Attaching to the engine creates the channel, registers the camera platform view factory and
 * starts one background thread. Each incoming call is posted to that thread, and _onMethodCall
 * dispatches it by method name. Camera calls go through the static handler installed by
 * setCameraHandler. When no handler is set, most calls still reply "1", but stopRecord, snapShot
 * and takePicture send no reply because they answer only from their callbacks.
 */
package com.velvovia.camera_sdk_plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;

import com.velvovia.camera_sdk_plugin.camera.CameraHandler;
import com.velvovia.camera_sdk_plugin.camera.CameraViewFactory;
import com.velvovia.camera_sdk_plugin.camera.calback.RecordCallback;
import com.velvovia.camera_sdk_plugin.camera.calback.SnapShotCallback;
import com.velvovia.camera_sdk_plugin.camera.calback.TakePhotoCallback;
import com.velvovia.camera_sdk_plugin.camera.models.RecordInfo;
import com.velvovia.camera_sdk_plugin.camera.utils.ImageUtil;
import com.zalsaza.common.GlobalConfig;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraSdkPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private Context context;


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        Log.i("camera", "onAttachedToEngine");
        // Kept as the application context because resizeImage passes it to the ImageUtil loaders.
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "camera_sdk_plugin");
        channel.setMethodCallHandler(this);
        // Flutter platform views asking for view type "com.velvovia.cameraView" are built by this
        // factory, which gets the same messenger so each view can talk over its own channels.
        flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("com.velvovia.cameraView", new CameraViewFactory(flutterPluginBinding.getBinaryMessenger()));
        // A single looper runs posted calls one at a time in arrival order, so slow work such as
        // image compression and file writes stays off the platform thread without calls
        // overlapping.
        HandlerThread handlerThread = new HandlerThread("CameraSdkPluginBackgroundHandler");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Null before attach and after detach; onMethodCall checks it before posting.
     */
    private Handler backgroundHandler;

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // After detach the handler is null, so a late call is dropped without any reply.
        if(backgroundHandler!=null) {
            backgroundHandler.post(() -> {
                try {
                    _onMethodCall(call, result);
                } catch (Exception e) {
                    result.error("error", Log.getStackTraceString(e), null);
                }
            });
        }
    }

    private void _onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Every case except executeVibrationFeedback and releaseCamera expects the arguments as a
        // positional list; res holds the plain reply sent back.
        List<Object> arr;
        String res = "";
        switch (call.method) {
            case "loadModels":
                // Arguments are [modelType, paths]; the reply is "1" even when the type matches no
                // model kind.
                arr = call.arguments();
                loadModels((Integer) arr.get(0), (ArrayList<String>) arr.get(1));
                result.success("1");
                break;
            case "setCameraPreferenceSize":
                arr = call.arguments();
                // Dart ints arrive as Integer, so these casts unbox them.
                int width = (int) arr.get(0);
                int height = (int) arr.get(1);
                if (_cameraHandler != null) {
                    _cameraHandler.setCameraPreferenceSize(width, height);
                }
                res = "1";
                result.success(res);
                break;
            case "setCameraFacing":
                arr = call.arguments();
                boolean facing = (boolean) arr.get(0);
                if (_cameraHandler != null) {
                    _cameraHandler.setCameraFacing(facing);
                }
                res = "1";
                result.success(res);
                break;
            case "stopPreview":
                arr = call.arguments();
                if (_cameraHandler != null) {
                    _cameraHandler.stopPreview();
                }
                res = "1";
                result.success(res);
                break;
            case "startPreview":
                arr = call.arguments();
                if (_cameraHandler != null) {
                    _cameraHandler.startPreview();
                }
                res = "1";
                result.success(res);
                break;
            case "switchCamera":
                arr = call.arguments();
                facing = (boolean) arr.get(0);
                if (_cameraHandler != null) {
                    _cameraHandler.switchCamera(facing);
                }
                res = "1";
                result.success(res);
                break;
            case "stopRecord":
                arr = call.arguments();
                // The reply is sent only when the recorder calls back, as the list [success,
                // videoPath, coverImagePath].
                if (_cameraHandler != null) {
                    _cameraHandler.stopRecord(new RecordCallback() {
                        @Override
                        public void onCompleted(RecordInfo data) {
                            ArrayList<Object> arr = new ArrayList<Object>();
                            arr.add(data.isSuccess());
                            arr.add(data.getVideoPath());
                            arr.add(data.getCoverImagePath());
                            result.success(arr);
                        }
                    });
                }
                break;
            case "startRecord":
                arr = call.arguments();
                String path = (String) arr.get(0);
                if (_cameraHandler != null) {
                    _cameraHandler.startRecord(path);
                }
                res = "1";
                result.success(res);
                break;
            case "snapShot":
                arr = call.arguments();
                if (_cameraHandler != null) {
                    // The callback's bytes are sent back unchanged as the reply.
                    _cameraHandler.snapShot(new SnapShotCallback() {
                        @Override
                        public void onCompleted(byte[] data) {
                            result.success(data);
                        }
                    });
                }
                break;
            case "setFlashMode":
                arr = call.arguments();
                int flashMode = (int) arr.get(0);
                if (_cameraHandler != null) {
                    _cameraHandler.setFlashMode(flashMode);
                }
                res = "1";
                result.success(res);
                break;
            case "setZoom":
                arr = call.arguments();
                // Dart doubles arrive as Double and are narrowed to float for the handler.
                double scaleFactor = (double) arr.get(0);
                if (_cameraHandler != null) {
                    _cameraHandler.setZoom((float) scaleFactor);
                }
                res = "1";
                result.success(res);
                break;
            case "takePicture":
                arr = call.arguments();
                path = (String) arr.get(0);
                if (_cameraHandler != null) {
                    _cameraHandler.takePicture(path, new TakePhotoCallback() {
                        @Override
                        public void onCompleted(String path) {
                            result.success(path);
                        }
                    });
                }
                break;
            case "addEffect":
                arr = call.arguments();
                String effectName = (String) arr.get(0);
                Map<String, Object> effectParams = (HashMap<String, Object>) arr.get(1);
                // Reset to null so the reply is null when no handler is set; otherwise it is
                // whatever string the handler returns.
                res = null;
                if (_cameraHandler != null) {
                    res = _cameraHandler.addEffect(effectName, effectParams);
                }
                result.success(res);
                break;
            case "removeEffect":
                arr = call.arguments();
                effectName = (String) arr.get(0);
                if (_cameraHandler != null) {
                    _cameraHandler.removeEffect(effectName);
                }
                res = "1";
                result.success(res);
                break;
            case "updateEffectParams":
                arr = call.arguments();
                effectName = (String) arr.get(0);
                effectParams = (HashMap<String, Object>) arr.get(1);
                if (_cameraHandler != null) {
                    _cameraHandler.updateEffectParams(effectName, effectParams);
                }
                res = "1";
                result.success(res);
                break;
            case "setAspectRatio":
                arr = call.arguments();
                int ratio = (Integer) arr.get(0);
                if (_cameraHandler != null) {
                    _cameraHandler.setAspectRatio(ratio);
                }
                res = "1";
                result.success(res);
                break;
            case "executeVibrationFeedback":
                if (_cameraHandler != null) {
                    _cameraHandler.executeVibrationFeedback();
                }
                res = "1";
                result.success(res);
                break;
            case "rgbImageToJpg":
                arr = call.arguments();
                // Arguments are [rgbBytes, width, height]; this conversion runs without a camera
                // handler.
                byte[] bytesData = (byte[]) arr.get(0);
                int imageWidth = (int) arr.get(1);
                int imageHeight = (int) arr.get(2);
                byte[] jpgData = ImageUtil.convertRGBToJPEGData(bytesData, imageWidth, imageHeight);
                result.success(jpgData);
                break;
            case "resizeImage":
                arr = call.arguments();
                String imagePath = (String) arr.get(0);
                imageWidth = (int) arr.get(1);
                imageHeight = (int) arr.get(2);
                String imageSavePath = (String) arr.get(3);
                boolean writeDes = (boolean) arr.get(4);
                boolean ignoreOrientation = (boolean) arr.get(5);
                int maxFileSize = (int) arr.get(6);
                Bitmap bitmap;
                // A positive maxFileSize selects compression toward that size and ignores the
                // width and height; for example, maxFileSize 0 resizes to the given width and
                // height instead, and ignoreOrientation is not used on that path.
                if(maxFileSize > 0){
                     bitmap = ImageUtil.compressImageByPath(context, imagePath, maxFileSize, ignoreOrientation);
                }else{
                     bitmap = ImageUtil.resizeImageByPath(context, imagePath, imageWidth, imageHeight);
                }
                // The reply is false when loading returned null or the save failed.
                boolean success = false;
                if (bitmap != null) {
                        success = ImageUtil.saveImage(bitmap, imageSavePath);
                        // Description info read from the source file is written only into a file
                        // that was saved successfully and only when writeDes is true.
                        if (success && writeDes) {
                            ImageUtil.writeDesToImageFile(imageSavePath, ImageUtil.getImageFileDescriptionInfo(imagePath));
                        }
                    }
                result.success(success);
                break;
            case "releaseCamera":
                if (_cameraHandler != null) {
                    // Only the static reference is cleared; the handler object itself receives no
                    // call here.
                    _cameraHandler = null;
                }
                res = "1";
                result.success(res);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Type 0 sets face model paths, type 1 segment model paths and type 2 gesture model paths on
     * the GlobalConfig singleton; any other type changes nothing.
     */
    public void loadModels(int type, ArrayList<String> paths) {
        switch (type) {
            case 0:
                String[] faceModels = paths.toArray(new String[0]);
                GlobalConfig.getInstance().setVenusFaceModelPaths(faceModels);
                break;
            case 1:
                String[] segModels = paths.toArray(new String[0]);
                GlobalConfig.getInstance().setVenusSegmentModelPaths(segModels);
                break;
            case 2:
                String[] gestureModels = paths.toArray(new String[0]);
                GlobalConfig.getInstance().setVenusGestureModelPaths(gestureModels);
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        if(backgroundHandler!=null){
            // Drops calls still queued, so those calls never receive a reply.
            backgroundHandler.removeCallbacksAndMessages(null);
            backgroundHandler = null;
        }
    }


    /**
     * Static, so it is shared across plugin instances, can be installed without one, and stays set
     * after detach.
     */
    private static CameraHandler _cameraHandler;

    /**
     * Replaces any earlier handler; passing null turns the camera calls into no-ops.
     */
    public static void setCameraHandler(CameraHandler cameraHandler) {
        _cameraHandler = cameraHandler;
    }


}
