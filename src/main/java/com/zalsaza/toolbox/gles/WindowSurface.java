/*
 * Ties an EGL core to one on-screen surface built from a caller-supplied surface object, whose
 * frames are shown through swapBuffers. Constructors set the core, keep the object in
 * mSurfaceObject and call setupInner to create the window surface. Most methods forward to the EGL
 * surface. releaseEglSurface and release can also release the underlying Surface, and reCreate
 * swaps in a new object while keeping the same core.
 */
package com.zalsaza.toolbox.gles;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.zalsaza.toolbox.gles.core.EglCoreFactory;
import com.zalsaza.toolbox.gles.core.IEglCore;
import com.zalsaza.toolbox.gles.core.IEglSurface;
import com.zalsaza.toolbox.log.YYLog;

public class WindowSurface implements IWindowSurface {
  private final static String TAG = "WindowSurface";

  private IEglCore mEglCore = null;
  private IEglSurface mEglSurface = null;
  /**
   * Kept so releaseEglSurface can release it later and reCreate can replace it; cleared once
   * released, so a second release skips it.
   */
  private Object mSurfaceObject = null;

  public WindowSurface(Object surfaceObject) {
    mSurfaceObject = surfaceObject;
    mEglCore = EglCoreFactory.createEGL();
    setupInner(mSurfaceObject);
  }

  public WindowSurface(Object surfaceObject, Object sharedContext, int flag) {
    mSurfaceObject = surfaceObject;
    mEglCore = EglCoreFactory.createEGL(sharedContext, flag);
    setupInner(mSurfaceObject);
  }

  /**
   * A caller-supplied core is still released by release().
   */
  public WindowSurface(Object surfaceObject, IEglCore eglCore) {
    mSurfaceObject = surfaceObject;
    mEglCore = eglCore;
    setupInner(mSurfaceObject);
  }

  private void setupInner(Object surfaceObject) {
    mEglSurface = mEglCore.createSurfaceBase();
    // create a window surface
    mEglSurface.createWindowSurface(surfaceObject);
  }

  @Override
  public int getWidth() {
    return mEglSurface.getWidth();
  }

  @Override
  public int getHeight() {
    return mEglSurface.getHeight();
  }

  @Override
  public IEglCore getEglCore() {
    return mEglCore;
  }

  @Override
  public void releaseEglSurface(boolean releaseSurfaceObject) {
    mEglSurface.releaseEglSurface();
    // For a SurfaceHolder its Surface is released, not the holder; other object types are not
    // released, but the field is still cleared.
    if (releaseSurfaceObject && mSurfaceObject != null) {
      if (mSurfaceObject instanceof SurfaceHolder) {
        Surface surface = ((SurfaceHolder) mSurfaceObject).getSurface();
        surface.release();
      } else if (mSurfaceObject instanceof Surface) {
        Surface surface = (Surface) mSurfaceObject;
        surface.release();
      }
      mSurfaceObject = null;
    }
  }

  @Override
  public void makeCurrent() {
    mEglSurface.makeCurrent();
  }

  @Override
  public void makeUnCurrent() {
    mEglSurface.makeUnCurrent();
  }

  @Override
  public void makeNoSurface() {
    mEglSurface.makeNoSurface();
  }

  @Override
  public boolean swapBuffers() {
    return mEglSurface.swapBuffers();
  }

  @Override
  public void setPresentationTime(long nsecs) {
    mEglSurface.setPresentationTime(nsecs);
  }

  @Override
  public void release(boolean releaseSurfaceObject) {
    releaseEglSurface(releaseSurfaceObject);
    mEglCore.release();
  }

  @Override
  public void reCreate(Object surfaceObject) {
    // With a null object the current surface stays in place and only a log line is written.
    if (surfaceObject == null) {
      YYLog.error(TAG, "newEglCore is not getInstance of EglCore");
      return;
    }

    // The old window surface is freed before a new one is made from the new object, then made
    // current so drawing can go on; mSurfaceObject is updated last.
    mEglSurface.releaseEglSurface();
    mEglSurface.createWindowSurface(surfaceObject);
    mEglSurface.makeCurrent();

    mSurfaceObject = surfaceObject;
  }
}
