/*
 * Shared base for the camera backends: it holds the current facing, a map of opened camera
 * objects, the application context and a weakly held event listener. Most operations go to the
 * camera object that the subclass's getCamera returns, so which object answers depends on that
 * subclass. Switching cameras flips the facing, closes every object in the map and starts again.
 * Camera events reach this class through its ICameraEventCallback methods and are forwarded to the
 * listener if it is still reachable.
 */
package com.zalsaza.toolbox.camera.core;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.zalsaza.api.config.TakePictureConfig;
import com.zalsaza.api.config.TakePictureParam;
import com.zalsaza.api.videorecord.CameraDataUtils;
import com.zalsaza.api.videorecord.ITakePictureListener;
import com.zalsaza.toolbox.log.YYLog;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseCameraDominate implements ICameraEventCallback {
    private static final String TAG = "BaseCameraDominate";
    /**
     * Keyed by Integer; closeAll walks every entry in it. ConcurrentHashMap iteration does not
     * throw if entries change during the walk.
     */
    protected ConcurrentHashMap<Integer, BaseCameraObject> mCameraHashMap = new ConcurrentHashMap<>(0);
    /**
     * Defaults to front-facing until setCameraFacing or a switch changes it.
     */
    protected CameraDataUtils.CameraFacing mCameraFacing = CameraDataUtils.CameraFacing.FacingFront;
    /**
     * Starts as an empty reference, so events arriving before setCameraEventCallback, or after the
     * listener is garbage collected, are dropped.
     */
    protected WeakReference<ICameraEventCallback> mCameraEventCallbackRef = new WeakReference<>(null);
    protected Context mContext = null;

    public void initCamera(Context context){
        mContext = context;
    }


    public void setCameraFacing(CameraDataUtils.CameraFacing cameraFacing) {
        mCameraFacing = cameraFacing;
        YYLog.info(TAG,"setCameraFacing cameraFacing:" + cameraFacing);
    }

    public CameraDataUtils.CameraFacing getCameraFacing() {
        return mCameraFacing;
    }

    /**
     * Toggles only between front and back; any other facing value is left unchanged.
     */
    protected void switchFacing(){
        if (mCameraFacing == CameraDataUtils.CameraFacing.FacingFront) {
            mCameraFacing = CameraDataUtils.CameraFacing.FacingBack;
        } else if (mCameraFacing == CameraDataUtils.CameraFacing.FacingBack) {
            mCameraFacing = CameraDataUtils.CameraFacing.FacingFront;
        }
    }



    public void setCameraEventCallback(ICameraEventCallback callback){
        mCameraEventCallbackRef = new WeakReference<ICameraEventCallback>(callback);
    }

    /**
     * Opens whichever object getCamera returns at call time and passes through its long result.
     */
    public long start(final CameraDataUtils.CameraConfig config){
        return getCamera().open(config);
    }

    public void stop(){
        closeAll();
    }

    /**
     * Closes every stored object, not only the current one, so stop also shuts down an object left
     * over from the other facing.
     */
    private void closeAll(){
        Set<Map.Entry<Integer, BaseCameraObject>> entries = mCameraHashMap.entrySet();
        for (Map.Entry<Integer, BaseCameraObject> entry : entries) {
            entry.getValue().close();
        }
    }

    public void switchCamera(final CameraDataUtils.CameraConfig config){
        switchCamera(config,null);
    }

    /**
     * The object in camera is captured before the facing flip; start later calls getCamera again
     * and may get a different object. With one camera or fewer, nothing changes. If the camera is
     * not open, the facing stays flipped even though no restart happens.
     */
    public void switchCamera(final CameraDataUtils.CameraConfig config, final TakePictureConfig takePictureConfig){
        BaseCameraObject camera = getCamera();
        if(camera.getCameraCount() <= 1){
            YYLog.error(TAG,"switchCamera failed");
            return;
        }
        switchFacing();
        if(camera.isCameraOpened()){
            // The order matters: close everything, apply the picture config (null when called from
            // the one-argument overload), then open with the new facing.
            stop();
            setTakePictureConfig(takePictureConfig);
            start(config);
        } else{
            YYLog.error(TAG,"switchCamera fail : camera is not open");
        }

    }

    public void setCameraDataCallback(ICameraDataCallback callback){
        getCamera().setCameraDataCallback(callback);
    }

    public abstract void startPreview(final SurfaceTexture st);

    public void setFocusSize(int focusSize){
        getCamera().setFocusSize(focusSize);
    }

    public void autoFocus(final ICameraAutoFocusCallback callback){
        getCamera().autoFocus(callback);
    }

    public void cancelAutoFocus(){
        getCamera().cancelAutoFocus();
    }

    public void focusAndMetering(float centerX, float centerY, int x, int y,boolean isTakePic){
        getCamera().focusAndMetering(centerX,centerY,x,y,isTakePic);
    }

    public void cancelFocusAndMetering(){
        getCamera().cancelFocusAndMetering();
    }

    public int getZoom(){
        return getCamera().getZoom();
    }

    public int getMaxZoom(){
        return getCamera().getMaxZoom();
    }

    public void setZoom(int zoom){
        getCamera().setZoom(zoom);
    }

    public void setZoomRatio(float ratio){
        getCamera().setZoomRatio(ratio);
    }

    public boolean setFlashMode(final CameraDataUtils.FlashMode flashMode){
        return getCamera().setFlashMode(flashMode);
    }

    public int getCameraCount(){
        return getCamera().getCameraCount();
    }

    public void lockExpose(boolean lock){
        getCamera().lockExpose(lock);
    }

    public void setExposureCompensation(int position){
        getCamera().setExposureCompensation(position);
    }

    public void lockAutoWhiteBalance(boolean lock){
        getCamera().lockAutoWhiteBalance(lock);
    }

    public abstract void takePicture(final TakePictureParam param);

    public abstract void setTakePictureConfig(final TakePictureConfig takePictureConfig);

    /**
     * Each event method reads the weak reference once into a local variable, so a listener
     * collected between the null check and the call cannot turn into a null dereference.
     */
    @Override
    public void onCameraOpenSuccess(CameraDataUtils.CameraFacing facing) {
        ICameraEventCallback cameraEventCallback = mCameraEventCallbackRef.get();
        if(cameraEventCallback != null) {
            cameraEventCallback.onCameraOpenSuccess(facing);
        }
    }

    @Override
    public void onCameraOpenFail(CameraDataUtils.CameraFacing facing, String msg) {
        ICameraEventCallback cameraEventCallback = mCameraEventCallbackRef.get();
        if(cameraEventCallback != null) {
            cameraEventCallback.onCameraOpenFail(facing, msg);
        }
    }

    @Override
    public void onCameraPreviewParameter( CameraDataUtils.CameraFacing facing, final CameraInfoX cameraInfo) {
        ICameraEventCallback cameraEventCallback = mCameraEventCallbackRef.get();
        if(cameraEventCallback != null) {
            cameraEventCallback.onCameraPreviewParameter(facing,cameraInfo);
        }
    }

    @Override
    public void onCameraRelease(CameraDataUtils.CameraFacing facing) {
        ICameraEventCallback cameraEventCallback = mCameraEventCallbackRef.get();
        if(cameraEventCallback != null) {
            cameraEventCallback.onCameraRelease(facing);
        }
    }

    /**
     * Package-private hook through which every delegating method here reaches the active camera
     * object; subclasses decide how the current facing maps to an object.
     */
    abstract BaseCameraObject getCamera();

    public void setNotifyResultListener(final ITakePictureListener listener) {
        getCamera().setNotifyResultListener(listener);
    }
    public void updateCameraDataSize(int width,int height){
        getCamera().updateCameraDataSize(width,height);
    }
}
