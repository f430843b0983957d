package com.zalsaza.toolbox.gles.render;

import android.opengl.GLES20;

import com.zalsaza.toolbox.gles.shaders.GLProgramManager;
import com.zalsaza.toolbox.gles.utils.GLProgram;

/**
 * Render that draw the GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES Texture
 */
public abstract class GLBaseRenderer {
    /**
     * TAG for logging
     */
    private static final String TAG = "GLBaseRenderer";

    /**
     * GL Shader Manager which manage the GL shaders and program
     */
    protected GLProgramManager mProgramManager = null;

    /**
     * If mProgramManager is created internal, then need to release inside, otherwise will be released by outside.
     */
    protected boolean mShouldRelease = false;

    /**
     * Current render's program
     */
    protected GLProgram mProgram = null;

    /**
     * Whether need to refresh transformation matrix
     */
    protected boolean mDirty = false;

    /**
     * Input texture target, GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES
     */
    protected int mTextureTarget = GLES20.GL_TEXTURE_2D;

    /**
     * If refresh program true, the program is fetched again for the current texture target.
     */
    protected boolean mRefreshProgram = false;

    /**
     * Clear color while render
     */
    protected float mClearColorR = 0.f;
    protected float mClearColorG = 0.f;
    protected float mClearColorB = 0.f;
    protected float mClearColorA = 0.f;

    /**
     * Only flags mRefreshProgram; the subclass fetches the matching program on its next render.
     */
    public void setTextureTarget(int textureTarget) {
        if (mTextureTarget != textureTarget) {
            mTextureTarget = textureTarget;
            mRefreshProgram = true;
        }
    }

    public int getTextureTarget() {
        return mTextureTarget;
    }

    /**
     * Stored only; applied by glClearColor when a render clears the screen.
     */
    public void setClearColor(float r, float g, float b, float a) {
        mClearColorR = r;
        mClearColorG = g;
        mClearColorB = b;
        mClearColorA = a;
    }

    /**
     * Releases the manager only if this renderer created it. A manager passed in stays with the
     * caller. mProgram is not cleared here.
     */
    protected void deInit() {
        if (mShouldRelease && mProgramManager != null) {
            mProgramManager.deInit();
            mProgramManager = null;
        }
    }
}
