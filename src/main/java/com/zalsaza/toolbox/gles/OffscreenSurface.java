/*
 * Wraps an EGL core and one pixel-buffer surface so GL code can render with no window. Each
 * constructor first gets a core, either from the factory or from the caller, and then setupInner
 * asks that core for a surface object and makes it a pbuffer of the given size. Every other method
 * forwards to that surface, and release frees the surface first and then the core.
 */
package com.zalsaza.toolbox.gles;

import com.zalsaza.toolbox.gles.core.EglCoreFactory;
import com.zalsaza.toolbox.gles.core.IEglCore;
import com.zalsaza.toolbox.gles.core.IEglSurface;

public class OffscreenSurface implements IOffscreenSurface {
  private final static String TAG = "OffscreenSurface";

  private IEglCore mEglCore = null;
  private IEglSurface mEglSurface = null;

  /**
   * Used by the constructors that take no size, so their pbuffer is 10 by 10.
   */
  private static final int mDefaultWidth = 10;
  private static final int mDefaultHeight = 10;

  public OffscreenSurface(int width, int height) {
    mEglCore = EglCoreFactory.createEGL();
    setupInner(width, height);
  }

  public OffscreenSurface(int width, int height, Object sharedContext, int flag) {
    mEglCore = EglCoreFactory.createEGL(sharedContext, flag);
    setupInner(width, height);
  }

  public OffscreenSurface(Object sharedContext, int flag) {
    mEglCore = EglCoreFactory.createEGL(sharedContext, flag);
    setupInner(mDefaultWidth, mDefaultHeight);
  }

  /**
   * The caller's core is used as is, but release() still releases it, so a core shared with other
   * surfaces stops working once this one is released.
   */
  public OffscreenSurface(int width, int height, IEglCore eglCore) {
    mEglCore = eglCore;
    setupInner(width, height);
  }

  public OffscreenSurface() {
    this(mDefaultWidth, mDefaultHeight);
  }

  /**
   * Needs mEglCore already set, which is why each constructor assigns it before calling this.
   */
  private void setupInner(int width, int height) {
    mEglSurface = mEglCore.createSurfaceBase();
    // create a pixel buffer surface
    mEglSurface.createOffscreenSurface(width, height);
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
  public void releaseEglSurface() {
    mEglSurface.releaseEglSurface();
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
  public boolean swapBuffers() {
    return mEglSurface.swapBuffers();
  }

  @Override
  public void setPresentationTime(long nsecs) {
    mEglSurface.setPresentationTime(nsecs);
  }

  @Override
  public void release() {
    releaseEglSurface();
    mEglCore.release();
  }
}
