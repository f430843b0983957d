package com.zalsaza.toolbox.gles.core;

import com.zalsaza.toolbox.log.YYLog;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * 专门用于实现deprecated的Khronos api的EglSurface
 * 相较于EglSurfaceImpl,Core类由EglCore 改为了EglCoreKhronos
 */
public class EglSurfaceKhronosImpl implements IEglSurface {
    private static final String TAG = EglSurfaceKhronosImpl.class.getSimpleName();
    protected EGLSurface mEGLSurface = EGL10.EGL_NO_SURFACE;
    protected EglCoreKhronos mEglCore;
    /**
     * A negative size means no size is cached, so the getters query EGL. Only
     * createOffscreenSurface stores one.
     */
    private int mWidth = -1;
    private int mHeight = -1;

    protected EglSurfaceKhronosImpl(EglCoreKhronos eglCore) {
        mEglCore = eglCore;
    }

    public void createWindowSurface(Object surface) {
        // Any existing surface is released first, so creating again does not leave the previous
        // EGL surface allocated.
        if (mEGLSurface != EGL10.EGL_NO_SURFACE) {
            YYLog.error(TAG, "surface already created");
            releaseEglSurface();
        }

        mEGLSurface = mEglCore.createWindowSurfaceInner(surface);
    }

    public void createOffscreenSurface(int width, int height) {
        if (mEGLSurface != EGL10.EGL_NO_SURFACE) {
            YYLog.error(TAG, "surface already created");
            releaseEglSurface();
        }

        mEGLSurface = mEglCore.createOffscreenSurfaceInner(width, height);
        // For example, 640x480 makes getWidth return 640 without asking EGL. Window surfaces stay
        // at -1 and are queried each time.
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
            // The raw EGL handle held here is queried directly, not this wrapper as in
            // EglSurfaceImpl.
            return mEglCore.querySurfaceInner(mEGLSurface, EGL10.EGL_WIDTH);
        } else {
            return mWidth;
        }
    }

    /**
     * Returns the surface's height, in pixels.
     */
    public int getHeight() {
        if (mHeight < 0) {
            return mEglCore.querySurfaceInner(mEGLSurface, EGL10.EGL_HEIGHT);
        } else {
            return mHeight;
        }
    }

    @Override
    public void releaseEglSurface() {
        if (mEGLSurface != EGL10.EGL_NO_SURFACE) {
            mEglCore.releaseSurfaceInner(mEGLSurface);
            mEGLSurface = EGL10.EGL_NO_SURFACE;
        }
        // Clearing the size here stops a later window surface from reporting a cached offscreen
        // size.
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
    public boolean swapBuffers() {
        // This call is made even when no surface exists. The core's result is returned unchanged.
        boolean result = mEglCore.swapBuffers(this);
        if (!result) {
            YYLog.error(TAG, "WARNING: swapBuffers() failed");
        }

        return result;
    }


    /**
     * Not supported with the Khronos api; does nothing.
     */

    @Override
    public void setPresentationTime(long nsecs) {

    }

    public EGLSurface getEGLSurface() {
        return mEGLSurface;
    }
}
