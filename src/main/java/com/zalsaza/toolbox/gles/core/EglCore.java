package com.zalsaza.toolbox.gles.core;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.zalsaza.toolbox.log.YYLog;

/**
 * Holds one display, context and config. After release() the display is EGL_NO_DISPLAY, so most
 * calls log and return. throwEglException logs and throws, so no caller goes on past a reported
 * failure.
 */
public final class EglCore implements IEglCore {
  private static final String TAG = "EglCore";

  private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
  private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
  private EGLConfig mEGLConfig = null;
  private int mGlVersion = -1;

  /**
   * Request GLES3, fallback to GLES2 if GLES3 isn't available.
   */
  public static final int FLAG_TRY_GLES3 = 1 << 1;

  /**
   * Requests a config that is marked as recordable (EGL_RECORDABLE_ANDROID).
   */
  public static final int FLAG_RECORDABLE = 0x0001;
  /**
   * FLAG_TRY_GLES3 (2) and FLAG_RECORDABLE (1) are separate bits, so both can be OR'd, e.g. flags
   * = 3.
   */
  private static final int EGL_RECORDABLE_ANDROID = 0x3142;

  protected EglCore() {
    this(null, 0);
  }

  /**
   * Prepares EGL.  Creates a context and optionally associates it with a
   * pre-existing context.
   *
   * @param sharedContext The context to share, or null if sharing is not desired.
   * @param flags Configuration bit flags, e.g. FLAG_RECORDABLE.
   */
  protected EglCore(Object sharedContext, int flags) {
    if (!(sharedContext instanceof EGLContext) && (null != sharedContext)) {
      throwEglException("shared context is not valid");
    }
    if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
      throwEglException("EGL already set up");
    }

    YYLog.info(TAG, "egl core flags:" + flags);
    // With no shared context, EGL_NO_CONTEXT makes the new context share no objects.
    EGLContext context = sharedContext == null ? EGL14.EGL_NO_CONTEXT : (EGLContext) sharedContext;
    mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
      throwEglException("unable to get EGL14 display");
    }

    int[] version = new int[2];
    // Major version goes into version[0] and minor into version[1]. On failure the display is
    // reset, so release() and finalize() skip eglTerminate.
    if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
      mEGLDisplay = EGL14.EGL_NO_DISPLAY;
      throwEglException("unable to initialize EGL14");
    }
    // Try to get a GLES3 context, if requested.
    EGLConfig config = null;
    // GLES3 success is judged by eglGetError. On any error mEGLContext stays EGL_NO_CONTEXT and
    // the GLES2 branch below runs.
    if ((flags & FLAG_TRY_GLES3) != 0) {
      config = getConfig(flags, 3);
      if (config != null) {
        int[] attrib3_list = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
            EGL14.EGL_NONE
        };
        EGLContext eglContext = EGL14.eglCreateContext(mEGLDisplay, config, context, attrib3_list, 0);
        if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
          mEGLConfig = config;
          mEGLContext = eglContext;
          mGlVersion = 3;
        }
      }
    }
    // This branch is also taken whenever FLAG_TRY_GLES3 is not set, giving mGlVersion 2.
    if (mEGLContext == EGL14.EGL_NO_CONTEXT) {  // GLES 2 only, or GLES 3 attempt failed
      config = getConfig(flags, 2);
      if (config == null) {
        throwEglException("Unable to find a suitable EGLConfig");
      }

      int[] attrib2_list = {
          EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
          EGL14.EGL_NONE
      };
      EGLContext eglContext = EGL14.eglCreateContext(mEGLDisplay, config, context, attrib2_list, 0);
      checkEglError("eglCreateContext");
      mEGLConfig = config;
      mEGLContext = eglContext;
      mGlVersion = 2;
    }


    // Confirm with query.
    int[] values = new int[1];
    // The queried version is only logged, and mGlVersion keeps the version that was requested.
    EGL14.eglQueryContext(mEGLDisplay, mEGLContext, EGL14.EGL_CONTEXT_CLIENT_VERSION,
            values, 0);
    YYLog.info(TAG, "EGLContext created, client version " + values[0]);
  }

  /**
   * Finds a suitable EGLConfig.
   *
   * @param flags Bit flags from constructor.
   * @param version Must be 2 or 3.
   */
  private EGLConfig getConfig(int flags, int version) {
    // With version 3 the renderable type is the ES2 and ES3 bits OR'd together.
    int renderableType = EGL14.EGL_OPENGL_ES2_BIT;
    if (version >= 3) {
      renderableType |= EGLExt.EGL_OPENGL_ES3_BIT_KHR;
    }
    // The actual surface is generally RGBA or RGBX, so situationally omitting alpha
    // doesn't really help.  It can also lead to a huge performance hit on glReadPixels()
    // when reading into a GL_RGBA buffer.

    int[] attrList = {
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, renderableType,
        EGL14.EGL_NONE, 0,      // placeholder for recordable [@-3]
        EGL14.EGL_NONE
    };
    // The list is 13 long, so length-3 and length-2 are indices 10 and 11. Without the flag, the
    // EGL_NONE at index 10 ends the list and the last two entries are ignored.
    if ((flags & FLAG_RECORDABLE) != 0) {
      attrList[attrList.length - 3] = EGL_RECORDABLE_ANDROID;
      attrList[attrList.length - 2] = 1;
    }
    EGLConfig[] configs = new EGLConfig[1];
    int[] numConfigs = new int[1];
    // configs[0] stays null unless a config matched, so a successful call with zero matches also
    // returns null.
    if (!EGL14.eglChooseConfig(mEGLDisplay, attrList, 0, configs, 0, configs.length,
            numConfigs, 0)) {
      YYLog.error(TAG, "unable to find RGB8888 / " + version + " EGLConfig");
      return null;
    }
    return configs[0];
  }

  protected void releaseSurfaceInner(EGLSurface eglSurface) {
    // This is a no-op after release(). Exceptions from eglDestroySurface are logged, not
    // propagated.
    if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
      YYLog.info(TAG, "releaseSurface w/o display");
      return;
    }
    boolean destroySuccess = false;
    try {
      destroySuccess = EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
      YYLog.info(this, "[GlUtil] releaseSurface success? " + destroySuccess);
    } catch (Exception e) {
      YYLog.error(TAG, "eglDestroySurface exception:" + e.getMessage());
    }
  }

  protected EGLSurface createWindowSurfaceInner(Object surface) {
    // Only Surface and SurfaceTexture are accepted. An IllegalArgumentException from EGL is
    // caught, leaves EGL_NO_SURFACE and is then reported below.
    if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)) {
      throwEglException("invalid surface: " + surface);
    }
    // Create a window surface, and attach it to the Surface we received.
    int[] surfaceAttribs = {
        EGL14.EGL_NONE
    };
    EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    try {
      eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, surfaceAttribs, 0);
    } catch (IllegalArgumentException e) {
      YYLog.error(TAG, "eglCreateWindowSurface", new Object[] {e});
    }
    checkEglError("eglCreateWindowSurface");

    if (eglSurface == EGL14.EGL_NO_SURFACE) {
      throwEglException("surface was null");
    }
    return eglSurface;
  }

  protected EGLSurface createOffscreenSurfaceInner(int width, int height) {
    // Create a pbuffer surface.
    int[] surfaceAttribs = {
        EGL14.EGL_WIDTH, width,
        EGL14.EGL_HEIGHT, height,
        EGL14.EGL_NONE
    };
    // The pbuffer uses this context's config, so it matches the context's RGBA8888 format.
    EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, surfaceAttribs, 0);
    checkEglError("eglCreatePbufferSurface");
    // A failed create answers EGL_NO_SURFACE.
    if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
      throwEglException("surface was null");
    }
    return eglSurface;
  }

  protected void makeCurrentInner(EGLSurface eglSurface) {
    if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
      // called makeCurrent() before create?
      YYLog.error(TAG, "makeCurrent w/o display");
      return;
    }

    // A missing surface or context is only logged and the current binding stays unchanged. Only a
    // failed eglMakeCurrent is reported.
    if (eglSurface == EGL14.EGL_NO_SURFACE || mEGLContext == EGL14.EGL_NO_CONTEXT) {
      YYLog.error(TAG, "makeCurrent error no_surface and haveContext");
    } else if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
      throwEglException("eglMakeCurrent failed");
    }
  }

  private void makeCurrentInner(EGLSurface drawSurface, EGLSurface readSurface) {
    if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
      // called makeCurrent() before create?
      YYLog.error(TAG, "makeCurrent w/o display");
      return;
    }

    if (drawSurface == EGL14.EGL_NO_SURFACE || readSurface == EGL14.EGL_NO_SURFACE
        || mEGLContext == EGL14.EGL_NO_CONTEXT) {
      YYLog.error(TAG, "makeCurrent error no_surface and haveContext");
    } else if (!EGL14.eglMakeCurrent(mEGLDisplay, drawSurface, readSurface, mEGLContext)) {
      throwEglException("eglMakeCurrent(draw,read) failed");
    }
  }

  protected int querySurfaceInner(EGLSurface eglSurface, int what) {
    int[] value = new int[1];
    // The result is logged. If the query fails, 0 is returned, the initial array value.
    boolean ret = EGL14.eglQuerySurface(mEGLDisplay, eglSurface, what, value, 0);
    YYLog.info(this, "[Encoder] [double-check] query surface result:" + ret);
    return value[0];
  }

  private boolean isCurrentInner(EGLSurface eglSurface) {
    // True only when this context is current on the calling thread with this surface bound for
    // drawing. The read surface is not checked.
    return mEGLContext.equals(EGL14.eglGetCurrentContext()) &&
        eglSurface.equals(EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW));
  }

  protected boolean swapBuffersInner(EGLSurface eglSurface) {
    // Returns false after release() instead of calling into EGL.
    if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
      YYLog.info(TAG, "releaseSurface w/o display");
      return false;
    }
    return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
  }

  protected void setPresentationTimeInner(EGLSurface drawSurface, long nsecs) {
    // nsecs is the timestamp in nanoseconds attached to the next swap of this surface.
    EGLExt.eglPresentationTimeANDROID(mEGLDisplay, drawSurface, nsecs);
  }

  /**
   * Checks for EGL errors.
   */
  private void checkEglError(String msg) {
    int error;
    if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
      YYLog.error(TAG, msg + ": EGL error: 0x" + Integer.toHexString(error));
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
        // We're limited here -- finalizers don't run on the thread that holds
        // the EGL state, so if a surface or context is still current on another
        // thread we can't fully release it here.  Exceptions thrown from here
        // are quietly discarded.  Complain in the log file.
        YYLog.warn(TAG, "EglCore was not explicitly released -- state may be leaked");
        release();
      }
    } finally {
      super.finalize();
    }
  }

  @Override
  public IEglSurface createSurfaceBase() {
    return new EglSurfaceImpl(this);
  }

  @Override
  public void makeCurrent(IEglSurface eglSurfaceBase) {
    // A null surface is ignored. Any other IEglSurface implementation is reported.
    if (null == eglSurfaceBase) {
      return;
    }
    if (eglSurfaceBase instanceof EglSurfaceImpl) {
      EGLSurface eglSurface = ((EglSurfaceImpl) eglSurfaceBase).getEGLSurface();
      makeCurrentInner(eglSurface);
    } else {
      throwEglException("EGL version error,  eglSurfaceBase is not EglSurfaceBaseKhronos ");
    }
  }

  @Override
  public void makeCurrent(IEglSurface drawSurface, IEglSurface readSurface) {
    // A null surface counts as no surface.
    EGLSurface readEglSurface = EGL14.EGL_NO_SURFACE, drawEglSurface = EGL14.EGL_NO_SURFACE;
    if (drawSurface != null && drawSurface instanceof EglSurfaceImpl) {
      drawEglSurface = ((EglSurfaceImpl) drawSurface).getEGLSurface();
    } else if (null != drawSurface) {
      throwEglException("EGL version error,  drawSurface is not getInstance of  EglSurfaceBase");
      return;
    }

    if (readSurface != null && readSurface instanceof EglSurfaceImpl) {
      readEglSurface = ((EglSurfaceImpl) readSurface).getEGLSurface();
    } else if (null != readSurface) {
      throwEglException("EGL version error,  readSurface is not getInstance of  EglSurfaceBase");
      return;
    }
    makeCurrentInner(drawEglSurface, readEglSurface);
  }

  @Override
  public void makeNoSurface() {
    // nothing to do
  }

  @Override
  public void makeUnCurrent() {
    // Unbinds the context from the calling thread. The context and surfaces stay alive.
    if (!EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
        EGL14.EGL_NO_CONTEXT)) {
      throwEglException("eglMakeCurrent failed");
    }
  }

  @Override
  public boolean swapBuffers(IEglSurface eglPresentationBase) {
    // A null or foreign surface returns false without swapping.
    if (eglPresentationBase == null || !(eglPresentationBase instanceof EglSurfaceImpl)) {
      throwEglException("EGL version error, drawSurface is not getInstance of EglSurfaceBase");
      return false;
    }
    EGLSurface eglSurface = ((EglSurfaceImpl) eglPresentationBase).getEGLSurface();
    return swapBuffersInner(eglSurface);
  }

  @Override
  public void setPresentationTime(IEglSurface drawSurface, long nsecs) {
    if (drawSurface != null && drawSurface instanceof EglSurfaceImpl) {
      EGLSurface eglSurface = ((EglSurfaceImpl) drawSurface).getEGLSurface();
      setPresentationTimeInner(eglSurface, nsecs);
    } else if (null != drawSurface) {
      throwEglException("EGL version error, drawSurface is not getInstance of EglSurfaceBase");
    }
  }

  @Override
  public boolean isCurrent(IEglSurface eglSurfaceBase) {
    if (eglSurfaceBase != null && eglSurfaceBase instanceof EglSurfaceImpl) {
      EGLSurface eglSurface = ((EglSurfaceImpl) eglSurfaceBase).getEGLSurface();
      return isCurrentInner(eglSurface);
    }
    if (null != eglSurfaceBase) {
      throwEglException("EGL version error, surface is not opengl.EGLSurface");
    }
    return false;
  }

  @Override
  public int querySurface(IEglSurface eglSurfaceBase, int what) {
    if (eglSurfaceBase != null && eglSurfaceBase instanceof EglSurfaceImpl) {
      EGLSurface eglSurface = ((EglSurfaceImpl) eglSurfaceBase).getEGLSurface();
      return querySurfaceInner(eglSurface, what);
    }
    // A null surface returns -1, unlike the 0 that a failed EGL query gives.
    if (null != eglSurfaceBase) {
      throwEglException("EGL version error, surface is not opengl.EGLSurface");
    }
    return -1;
  }

  @Override
  public int getGlVersion() {
    return mGlVersion;
  }

  @Override
  public void release() {
    // Unbind before destroying the context. Resetting the fields makes a second call, or the
    // finalizer, a no-op.
    if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
      EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
              EGL14.EGL_NO_CONTEXT);
      EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
      EGL14.eglTerminate(mEGLDisplay);
    }
    mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    mEGLContext = EGL14.EGL_NO_CONTEXT;
    mEGLConfig = null;
  }

  @Override
  public Object getEglContext() {
    return mEGLContext;
  }

  /**
   * Logs the given function name together with the current EGL error, and throws.
   */
  private void throwEglException(String function) {
    // eglGetError also clears the pending error, so a later check starts from EGL_SUCCESS.
    throwEglException(function, EGL14.eglGetError());
  }

  /**
   * Logs the given function name together with the given EGL error, and throws.
   */
  private static void throwEglException(String function, int error) {
    String message = formatEglError(function, error);
    YYLog.e(TAG, "throwEglException tid=" + Thread.currentThread().getId() + " " + message);
    throw new RuntimeException(message);
  }

  /**
   * Returns the given function name and error code as a string.
   */
  private static String formatEglError(String function, int error) {
    return function + " failed, error:" + error;
  }
}
