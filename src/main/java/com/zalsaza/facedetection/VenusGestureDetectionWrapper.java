/*
 * Runs hand-gesture detection on camera frames through the native VNN library, CPU path only. The
 * constructor picks three model paths, taken from GlobalConfig or else built from default files in
 * the app's files directory, and checks that they exist. init creates a native gesture handle and
 * a reusable result array. Each updateGestureDateWithCPU call may first retry init, then builds a
 * VNN image, detects gestures, rotates the results for the UI and returns the shared array. deInit
 * destroys the handle, so init must run again before detection resumes.
 */
package com.zalsaza.facedetection;

import android.content.Context;

import com.xy.venus.VNN;
import com.zalsaza.common.GlobalConfig;
import com.zalsaza.toolbox.camera.core.CameraInfoX;
import com.zalsaza.toolbox.file.FileUtils;
import com.zalsaza.toolbox.log.YYLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class VenusGestureDetectionWrapper {
    private static final String TAG = VenusGestureDetectionWrapper.class.getSimpleName();

    /**
     * -1 means no native handle; every VNN call in this class passes this value.
     */
    private int mGestureID = -1;
    private static final int MODEL_NUM = 3;
    private String[] mModelPaths = null;

    /**
     * Checked first by init, deInit, retryInit and the update method, so repeated init or deInit
     * calls do nothing.
     */
    private AtomicBoolean mIsInited = new AtomicBoolean(false);
    private VNN.VNN_GestureFrameDataArr mGestureFrameData = null;
    /**
     * False once any path fails FileUtils.checkPath; this blocks init and makes retryInit re-read
     * GlobalConfig on each frame.
     */
    private boolean mValidModelPath = true;
    private boolean mDetectWithGPU = false;

    public VenusGestureDetectionWrapper(Context context) {
        mModelPaths = GlobalConfig.getInstance().getVenusGestureModelPaths();

        if (mModelPaths == null) {
            YYLog.info(TAG, "Use default gesture model path.");
            mModelPaths = new String[MODEL_NUM];

            String baseFilePath = context.getApplicationContext().getFilesDir().getPath();
            int index = 0;

            mModelPaths[index++] = baseFilePath + "/gesture_detection_20200210.vnmodel";
            mModelPaths[index++] = baseFilePath + "/gesture_tracking_20200210.vnmodel";
            mModelPaths[index] = baseFilePath + "/gesture_classification_20200221.vnmodel";

        }
        mValidModelPath = checkModelPathValid(mModelPaths);
    }

    /**
     * Stops at the first failing path and logs it; an empty array counts as valid.
     */
    private boolean checkModelPathValid(String[] modelPaths){
        boolean valid = true;
        for (String path : modelPaths){
            if (!FileUtils.checkPath(path)){
                valid = false;
                YYLog.e(TAG, "invalid gesture detection model path: " + path);
                break;
            }
        }
        return valid;
    }

    private void retryInit() {
        if (mIsInited.get()) {
            return;
        }

        //only load from the globalConfig when the model path is invalid.
        if (!mValidModelPath) {
            String[] modelPaths = GlobalConfig.getInstance().getVenusGestureModelPaths();
            if (modelPaths == null) {
                return;
            }

            // The assignment inside the condition updates the flag; new paths are adopted only if
            // all of them pass, otherwise the flag stays false and the next frame tries the config
            // again.
            if ((mValidModelPath = checkModelPathValid(modelPaths))){
                mModelPaths = modelPaths;
                init(mDetectWithGPU);
            }
        }
    }

    public void init(boolean isDetectWithGPU){
        if (mIsInited.get()){
            return;
        }

        // Stored before the path check so that retryInit can later call init with the flag from
        // the first caller even when paths were invalid then.
        mDetectWithGPU = isDetectWithGPU;

        if (!mValidModelPath) {
            return;
        }

        YYLog.info(TAG, "Gesture init:" + isDetectWithGPU);

        // The GPU branch creates no handle, so mGestureID stays -1 and init ends in the failure
        // branch below, leaving the wrapper uninitialized.
        if (isDetectWithGPU) {
            YYLog.warn(TAG, "The GPU gesture detection is currently not supported.");
        } else {
            mGestureID = VNN.createGesture(mModelPaths);
            if (mGestureID != -1) {
                mGestureFrameData = new VNN.VNN_GestureFrameDataArr();
            }
        }

        if (mGestureID == -1) {
            YYLog.error(TAG, "gesture detection initialize failed!");
            return;
        }
        mIsInited.set(true);
        YYLog.info(TAG, "init gesture detection=" + mGestureID + ",detectWithGPU=" + mDetectWithGPU);

    }

    public void deInit(){
        if (!mIsInited.get()) {
            return;
        }

        YYLog.info(TAG, "Gesture deInit");
        VNN.destroyGesture(mGestureID);
        mGestureID = -1;
        mIsInited.set(false);
        YYLog.info(TAG, "destroy");
    }

    public VNN.VNN_GestureFrameDataArr updateGestureDateWithCPU(byte[] data, int height, int width, int pixFmt, CameraInfoX cameraInfo) {
        retryInit();

        // Returns the shared result object unchanged, which is null if no handle was ever created.
        if (!mIsInited.get()) {
            return mGestureFrameData;
        }

        // The same array object is reused for every frame, so its count is cleared before
        // detection fills it.
        mGestureFrameData.count = 0;

        VNN.VNN_Image img = new VNN.VNN_Image();
        img.data = data;
        img.pix_fmt = pixFmt;

        int deviceRotation = Accelerometer.getOrientation();
        long orientation = VenusHelper.getImageOrientationFmt(cameraInfo.getIsFacingFront(), cameraInfo.mCameraOrientation, deviceRotation);

        // rotation applied to the gesture results
        int uiRotation = 0;
        // Turns device rotation into its counter-rotation for the results: 90 gives 270, 270 gives
        // 90, and 0, 180 keep their value; anything else falls back to 0.
        switch (deviceRotation){
            case 0:
                uiRotation = 0;
                break;
            case 90:
                uiRotation = 270;
                break;
            case 180:
                uiRotation = 180;
                break;
            case 270:
                uiRotation = 90;
                break;
            default:
                uiRotation = 0;
                break;
        }

        img.width = width;
        img.height = height;
        img.ori_fmt = orientation;
        img.mode_fmt = 0;
        VNN.applyGestureCpu(mGestureID, img, mGestureFrameData);
        // Only the first detected gesture's type is logged.
        if (mGestureFrameData.count > 0){
            YYLog.info(TAG, "gesture type: %d", mGestureFrameData.arr[0].type);
        }

        // Rotates the results in place; the caller gets the same object each time, so its contents
        // change on the next frame.
        VNN.processGestureResultRotate(mGestureID, mGestureFrameData, uiRotation);

        return mGestureFrameData;
    }
}
