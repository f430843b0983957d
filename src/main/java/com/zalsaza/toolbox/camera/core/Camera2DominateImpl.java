/*
 * Camera API 2 dominate that forwards preview, capture and capture-config calls to a cached
 * Camera2ObjectImpl for the current facing. The required level given to the constructor is passed
 * to every camera object it creates.
 */
package com.zalsaza.toolbox.camera.core;

import android.graphics.SurfaceTexture;

import com.zalsaza.api.config.TakePictureConfig;
import com.zalsaza.api.config.TakePictureParam;

public class Camera2DominateImpl extends BaseCameraDominate {

    private static final String TAG = "Camera2DominateImpl";

    private int mRequiredLevel;

    public Camera2DominateImpl(int requiredLevel) {
        mRequiredLevel = requiredLevel;
    }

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
     * Cached per facing value. The locked recheck stops two threads from each creating and storing
     * a camera for the same facing.
     */
    @Override
    public BaseCameraObject getCamera() {
        int key = mCameraFacing.getValue();
        BaseCameraObject camera = mCameraHashMap.get(key);
        if (camera == null) {
            synchronized (mCameraHashMap) {
                camera = mCameraHashMap.get(key);
                if (camera == null) {
                    camera = new Camera2ObjectImpl(mContext, mCameraFacing, this, mRequiredLevel);
                    mCameraHashMap.put(key, camera);
                }
            }
        }
        return camera;
    }
}
