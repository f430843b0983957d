package com.zalsaza.toolbox.gles.core;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

import com.zalsaza.toolbox.log.YYLog;

/**
 * 专门用于实现新版本api的EglSurface, 作为封装类提供给外部调用，解耦EglSurface的具体实现
 */
public class EglSurfaceImpl implements IEglSurface {
    private static final String TAG = EglSurfaceImpl.class.getSimpleName();
    protected EglCore mEglCore;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    /**
     * A negative size means no size is cached, so the getters ask EGL instead. Only
     * createOffscreenSurface stores one.
     */
    private int mWidth = -1;
    private int mHeight = -1;

    protected EglSurfaceImpl(EglCore eglCore) {
        mEglCore = eglCore;
    }

    public void createWindowSurface(Object surface) {
        // Any existing surface is released first, so calling create twice does not leave the old
        // EGL surface allocated.
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            YYLog.error(TAG, "surface already created");
            releaseEglSurface();
        }

        mEGLSurface = mEglCore.createWindowSurfaceInner(surface);
    }

    public void createOffscreenSurface(int width, int height) {
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            YYLog.error(TAG, "surface already created");
            releaseEglSurface();
        }

        mEGLSurface = mEglCore.createOffscreenSurfaceInner(width, height);
        // The offscreen size is cached. For example, 1280x720 makes getWidth return 1280 with no
        // EGL query. Window surfaces keep -1 and are always queried.
        mWidth = width;
        mHeight = height;
    }

    /**
     * Returns the surface's width, in pixels.
     * <p>
     * If this is called on a window surface, and the underlying surface is in the process
     * of changing size, we may not see the new size right away (e.g. in the "surfaceChanged"
     * callback).  The size should match after the next buffer swap.
     */
    public int getWidth() {
        if (mWidth < 0) {
            return mEglCore.querySurface(this, EGL14.EGL_WIDTH);
        } else {
            return mWidth;
        }
    }

    /**
     * Returns the surface's height, in pixels.
     */
    public int getHeight() {
        if (mHeight < 0) {
            return mEglCore.querySurface(this, EGL14.EGL_HEIGHT);
        } else {
            return mHeight;
        }
    }

    @Override
    public void releaseEglSurface() {
        if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
            mEglCore.releaseSurfaceInner(mEGLSurface);
            mEGLSurface = EGL14.EGL_NO_SURFACE;
        }
        // The size is reset even when no surface existed. This way a later window surface reports
        // its queried size, not an old offscreen size.
        mWidth = mHeight = -1;
    }

    @Override
    public void makeCurrent() {
        mEglCore.makeCurrent(this);
    }

    @Override
    public void makeUnCurrent() {
        mEglCore.makeUnCurrent();
    }

    @Override
    public void makeNoSurface() {
        mEglCore.makeNoSurface();
    }

    /**
     * Calls eglSwapBuffers.  Use this to "publish" the current frame.
     *
     * @return false on failure
     */
    @Override
    public boolean swapBuffers() {
        // With no surface the swap is not attempted and false is returned, the same result as a
        // failed swap.
        if (mEGLSurface == EGL14.EGL_NO_SURFACE){
            YYLog.error(TAG, "surface not created");
            return false;
        }
        boolean result = mEglCore.swapBuffers(this);
        if (!result) {
            YYLog.error(TAG, "WARNING: swapBuffers() failed");
        }

        return result;
    }

    /**
     * Sends the presentation time stamp to EGL.  Time is expressed in nanoseconds.
     */

    @Override
    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(this, nsecs);
    }

    public EGLSurface getEGLSurface() {
        return mEGLSurface;
    }
}
