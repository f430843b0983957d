/*
 * A process-wide entry point to one camera backend, chosen by CameraFactory when the singleton is
 * built. Almost every instance method passes straight to that backend, so the backend's own state
 * decides the result. A few calls are also timed through CameraStats. The expected sequence is
 * preDetectCamera2, then getInstance, initCamera, setCameraEventCallback and
 * setCameraDataCallback, then start, startPreview and the focus, zoom and picture controls, and
 * finally stop. release drops the singleton, so the next getInstance builds a new backend and runs
 * the factory choice again.
 */
package com.zalsaza.toolbox.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.WindowManager;

import com.zalsaza.api.config.TakePictureConfig;
import com.zalsaza.api.config.TakePictureParam;
import com.zalsaza.api.videorecord.CameraDataUtils;
import com.zalsaza.api.videorecord.ITakePictureListener;
import com.zalsaza.toolbox.camera.core.BaseCameraDominate;
import com.zalsaza.toolbox.camera.core.ICameraAutoFocusCallback;
import com.zalsaza.toolbox.camera.core.ICameraDataCallback;
import com.zalsaza.toolbox.camera.core.ICameraEventCallback;
import com.zalsaza.toolbox.log.YYLog;
import com.zalsaza.toolbox.statistics.CameraStats;

public class CameraManagerX {
    private static final String TAG = "CameraManagerX";
    /**
     * Created once in the constructor and never replaced, so switching between the two backend
     * kinds needs release followed by getInstance.
     */
    private BaseCameraDominate mBaseCamera;

    private static volatile CameraManagerX sCameraSingleton;
    /**
     * Holds the last ratio given to setZoomRatio; initCamera resets it to 0.
     */
    private float mZoomRatio = 0;
    /**
     * Uses double-checked locking on a volatile field, so concurrent first calls still build only
     * one instance.
     */
    public static CameraManagerX getInstance(){
        if (sCameraSingleton == null) {
            synchronized (CameraManagerX.class) {
                if (sCameraSingleton == null) {
                    sCameraSingleton = new CameraManagerX();
                }
            }
        }
        return sCameraSingleton;
    }

    /**
     * Only clears the reference; it does not call stop, so any camera the old backend opened is
     * closed only if stop was called first.
     */
    public static void release(){
        if (sCameraSingleton != null) {
            synchronized (CameraManagerX.class) {
                if (sCameraSingleton != null) {
                    sCameraSingleton = null;
                }
            }
        }
    }

    private CameraManagerX(){
        mBaseCamera = CameraFactory.createCamera();
    }



    /**
     * Static so it can run before the singleton exists, which matters because the constructor
     * reads the preference this may change.
     */
    public static void preDetectCamera2(Context context){
        CameraStats.getInstance().onActionStart(4, System.currentTimeMillis());
        CameraFactory.preDetectCamera2(context);
        CameraStats.getInstance().onActionFinish(4, System.currentTimeMillis());
    }

    /**
     * Maps the display's Surface.ROTATION_* constant to degrees, for example ROTATION_270 gives
     * 270; any other value leaves the result at 0.
     */
    public static int getDisplayRotation(Context context) {
        int result = 0;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch(windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                result = 0;
                break;
            case Surface.ROTATION_90:
                result = 90;
                break;
            case Surface.ROTATION_180:
                result = 180;
                break;
            case Surface.ROTATION_270:
                result = 270;
                break;
        }

        YYLog.info(TAG,"getDisplayRotation from activity:" + result);
        return  result;
    }
    /**
     * Identifies the current singleton by its toString and returns null after release, so callers
     * can tell whether a later getInstance produced a new object.
     */
    public String getInstanceId(){
        return sCameraSingleton != null ? sCameraSingleton.toString() : null;
    }

    /**
     * Hands the backend the application context rather than the caller's context, so the backend
     * does not hold on to an activity.
     */
    public void initCamera(Context context){
        if (context == null){
            throw new RuntimeException("init camera with null context");
        }
        mBaseCamera.initCamera(context.getApplicationContext());
        // Resets zoom to ratio 0 on every init, both on the backend and in mZoomRatio.
        setZoomRatio(0);
    }

    public CameraDataUtils.CameraFacing getCameraFacing() {
        return mBaseCamera.getCameraFacing();
    }

    public void setCameraFacing(CameraDataUtils.CameraFacing cameraFacing) {
        mBaseCamera.setCameraFacing(cameraFacing);
    }

    public void setCameraEventCallback(ICameraEventCallback callback){
        mBaseCamera.setCameraEventCallback(callback);
    }

    /**
     * Only the start of this action is timed here; the open request and its return value come from
     * the backend's start.
     */
    public long start(final CameraDataUtils.CameraConfig config) {
        CameraStats.getInstance().onActionStart(0, System.currentTimeMillis());
        return mBaseCamera.start(config);
    }

    public void stop() {
        mBaseCamera.stop();
    }

    public void switchCamera(CameraDataUtils.CameraConfig config){
        mBaseCamera.switchCamera(config);
    }

    public void switchCamera(CameraDataUtils.CameraConfig config, final TakePictureConfig takePictureConfig){
        mBaseCamera.switchCamera(config, takePictureConfig);
    }

    /**
     * Both timestamps wrap the backend call, so the measured span covers only the synchronous part
     * of startPreview.
     */
    public void startPreview(final SurfaceTexture st) {
        CameraStats.getInstance().onActionStart(1, System.currentTimeMillis());
        mBaseCamera.startPreview(st);
        CameraStats.getInstance().onActionFinish(1, System.currentTimeMillis());
    }

    public void setCameraDataCallback(ICameraDataCallback callback){
        mBaseCamera.setCameraDataCallback(callback);
    }

    public void setFocusSize(int focusSize) {
        mBaseCamera.setFocusSize(focusSize);
    }

    public void autoFocus(final ICameraAutoFocusCallback callback) {
        mBaseCamera.autoFocus(callback);
    }

    public void cancelAutoFocus() {
        mBaseCamera.cancelAutoFocus();
    }

    public void focusAndMetering(float centerX, float centerY, int x, int y,boolean isTakePic){
        mBaseCamera.focusAndMetering(centerX,centerY,x,y,isTakePic);
    }

    public void cancelFocusAndMetering() {
        mBaseCamera.cancelFocusAndMetering();
    }

    public int getZoom(){
        return mBaseCamera.getZoom();
    }

    public void setZoom(int zoom){
        mBaseCamera.setZoom(zoom);
    }


    public void setZoomRatio(float zoom){
        mZoomRatio=zoom;
        mBaseCamera.setZoomRatio(zoom);
    }

    public int getMaxZoom(){
        return mBaseCamera.getMaxZoom();
    }

    public boolean setFlashMode(final CameraDataUtils.FlashMode flashMode) {
        return mBaseCamera.setFlashMode(flashMode);
    }

    public int getCameraCount(){
        return mBaseCamera.getCameraCount();
    }

    public void lockExpose(boolean lock){
        mBaseCamera.lockExpose(lock);
    }

    public void setExposureCompensation(int position){
        mBaseCamera.setExposureCompensation(position);
    }

    public void lockAutoWhiteBalance(boolean lock){
        mBaseCamera.lockAutoWhiteBalance(lock);
    }

    public void takePicture(final TakePictureParam param){
        mBaseCamera.takePicture(param);
    }

    public void setTakePictureConfig(final TakePictureConfig takePictureConfig) {
        mBaseCamera.setTakePictureConfig(takePictureConfig);
    }

    public void setNotifyResultListener(final ITakePictureListener listener) {
        mBaseCamera.setNotifyResultListener(listener);
    }

    public void updateCameraDataSize(int width,int height){
        mBaseCamera.updateCameraDataSize(width,height);
    }
}
