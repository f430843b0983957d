/*
 * Camera API 1 dominate that forwards preview, capture and capture-config calls to one
 * Camera1ObjectImpl for the current facing. The object is created lazily and cached in
 * mCameraHashMap keyed by the facing's value.
 */
package com.zalsaza.toolbox.camera.core;

import android.graphics.SurfaceTexture;

import com.zalsaza.api.config.TakePictureConfig;
import com.zalsaza.api.config.TakePictureParam;

public class Camera1DominateImpl extends BaseCameraDominate {

    private static final String TAG = "Camera1DominateImpl";

    @Override
    public void startPreview(SurfaceTexture surface) {
        getCamera().startPreview(surface);
    }

    @Override
    public void takePicture(TakePictureParam takePictureParam){
        getCamera().takePicture(takePictureParam);
    }

    @Override
    public void setTakePictureConfig(TakePictureConfig config) {
        getCamera().setTakePictureConfig(config);
    }

    /**
     * Double-checked lookup: a fast unsynchronized get, then a locked recheck, so concurrent
     * callers create at most one camera per facing.
     */
    @Override
    public BaseCameraObject getCamera() {
        int key = mCameraFacing.getValue();
        BaseCameraObject camera = mCameraHashMap.get(key);
        if (camera == null) {
            synchronized (mCameraHashMap) {
                camera = mCameraHashMap.get(key);
                if (camera == null) {
                    camera = new Camera1ObjectImpl(mContext, mCameraFacing, this);
                    mCameraHashMap.put(key, camera);
                }
            }
        }
        return camera;
    }

}
