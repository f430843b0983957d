package com.zalsaza.toolbox.gles.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.zalsaza.toolbox.gles.shaders.GLProgramManager;
import com.zalsaza.toolbox.gles.shaders.GLShaders;
import com.zalsaza.toolbox.gles.utils.GLDataUtils;

import java.nio.FloatBuffer;

/**
 * MVP renderer that can show part of the texture by swapping texture coordinates.
 */
public class GLMvpTextureRenderer extends GLBaseMvpRenderer {
    /**
     * TAG for logging
     */
    private static final String TAG = "GLMvpTextureRenderer";

    /**
     * Crop rectangle in texture pixels, with the offset measured from the top edge; setCropField
     * converts it to GL's bottom-up texture coordinates.
     */
    private int mCropWidth = 0;
    private int mCropHeight = 0;
    private int mCropOffsetX = 0;
    private int mCropOffsetY = 0;

    /**
     * True while the last crop from setCropField has a nonzero width or height.
     */
    private boolean mNeedCrop = false;

    private FloatBuffer mCropTexCoordBuffer = null;
    // A copy of its own: setCropField writes into it.
    private float[] mCropTexCoord = GLDataUtils.TEXTURE_COORD.clone();

    public GLMvpTextureRenderer() {
        init();
    }

    public GLMvpTextureRenderer(GLProgramManager programManager) {
        mProgramManager = programManager;
        init();
    }

    /**
     * Init or refresh program
     */
    private void refreshProgram() {
        if (mProgramManager == null) {
            mProgramManager = new GLProgramManager();
            mShouldRelease = true;
        }

        if (mProgram == null || mRefreshProgram) {
            if (mTextureTarget == GLES20.GL_TEXTURE_2D) {
                mProgram = mProgramManager.getProgram(GLProgramManager.ProgramType.MVP_TEXTURE_PROGRAM);
            } else if (mTextureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
                mProgram = mProgramManager.getProgram(GLProgramManager.ProgramType.MVP_TEXTURE_EXT_PROGRAM);
            }
            mRefreshProgram = false;
        }
    }

    /**
     * Returns early when the crop fields match, without comparing textureWidth and textureHeight.
     */
    public void setCropField(int cropWidth, int cropHeight, int cropOffsetX, int cropOffsetY, int textureWidth, int textureHeight) {
        if (mCropWidth == cropWidth && mCropHeight == cropHeight && mCropOffsetX == cropOffsetX && mCropOffsetY == cropOffsetY) {
            return;
        }

        mNeedCrop = cropWidth != 0 || cropHeight != 0;

        mCropWidth = cropWidth;
        mCropHeight = cropHeight;
        mCropOffsetX = cropOffsetX;
        mCropOffsetY = cropOffsetY;

        // Vertex order is left-bottom, right-bottom, left-top, right-top, matching the triangle
        // strip. Example: 1280x720 texture, 720x720 crop at (280, 0) gives u = 0.21875..0.78125
        // and v = 0..1. A texture size of 0 gives infinite or NaN values (float division, no
        // exception).
        mCropTexCoord[0] = (float) cropOffsetX / (float) textureWidth;
        mCropTexCoord[1] = (float) (textureHeight - cropOffsetY - cropHeight) / (float) textureHeight;
        mCropTexCoord[2] = (float) (cropOffsetX + cropWidth) / (float) textureWidth;
        mCropTexCoord[3] = (float) (textureHeight - cropOffsetY - cropHeight) / (float) textureHeight;
        mCropTexCoord[4] = (float) cropOffsetX / (float) textureWidth;
        mCropTexCoord[5] = (float) (textureHeight - cropOffsetY) / (float) textureHeight;
        mCropTexCoord[6] = (float) (cropOffsetX + cropWidth) / (float) textureWidth;
        mCropTexCoord[7] = (float) (textureHeight - cropOffsetY) / (float) textureHeight;
        // A new buffer on each change; render reads whichever buffer was built last.
        mCropTexCoordBuffer = GLDataUtils.createFloatBuffer(mCropTexCoord);
    }

    /**
     * Draw texture:
     * <br/>
     * (1) set program (2) set atrributes (3) set uniforms (4) active texture unit and bind texture (5) draw arrays
     *
     * @param textureId      : Texture id prepare to draw
     * @param transforme     : Transform Matrix
     * @param inputWidth     : Input width of Texture
     * @param inputHeight    : Input height of Texture
     * @param outputWidth    : Output width of SurfaceTexture
     * @param outputHeight   : Output height of SurfaceTexture
     */
    public void render(int textureId, float[] transforme, int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        render(textureId, transforme, inputWidth, inputHeight, outputWidth, outputHeight, true);
    }

    /**
     * Draw texture:
     * <br/>
     * (1) set program (2) set atrributes (3) set uniforms (4) active texture unit and bind texture (5) draw arrays
     *
     * @param textureId      : Texture id prepare to draw
     * @param transforme     : Transform Matrix
     * @param inputWidth     : Input width of Texture
     * @param inputHeight    : Input height of Texture
     * @param outputWidth    : Output width of SurfaceTexture
     * @param outputHeight   : Output height of SurfaceTexture
     * @param needClearScreen clear screen with color before render texture.
     */
    public void render(int textureId, float[] transforme, int inputWidth, int inputHeight, int outputWidth, int outputHeight, boolean needClearScreen) {
        // Without a program the method returns before any size or state check.
        refreshProgram();
        if (mProgram == null) {
            return;
        }

        if (mNeedCrop) {
            // The cropped part is what gets fitted to the output.
            checkRenderDirty(mCropWidth, mCropHeight, outputWidth, outputHeight);
        } else {
            checkRenderDirty(inputWidth, inputHeight, outputWidth, outputHeight);
        }
        buildMatrix();

        // Viewport from buildMatrix, so the crop is fitted by mVideoMode to the output.
        GLES20.glViewport(mViewPortX, mViewPortY, mViewPortW, mViewPortH);
        if (needClearScreen) {
            GLES20.glClearColor(mClearColorR, mClearColorG, mClearColorB, mClearColorA);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }

        mProgram.use();

        // uniforms and attributes
        mProgram.setUniformMatrix4fv("uModelViewProjMatrix", 1, false, mMVPMatrix);
        mProgram.setUniformMatrix4fv("uTextureMatrix", 1, false, transforme);
        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue(), 2, GLES20.GL_FLOAT, false, 0, GLDataUtils.VERTEXCOORD_HALF_BUFFER);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());

        // The crop buffer replaces the full-texture coordinates. transforme is still uploaded as
        // uTextureMatrix either way.
        if (mNeedCrop) {
            GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue(), 2, GLES20.GL_FLOAT, false, 0, mCropTexCoordBuffer);
        } else {
            GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue(), 2, GLES20.GL_FLOAT, false, 0, GLDataUtils.TEXTURECOORD_BUFFER);
        }

        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());

        // set texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        mProgram.setUniform1i("uInputImageTexture", 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());
        // Unbinds unit 0, the only unit used here, so later draws do not inherit this texture.
        GLES20.glBindTexture(mTextureTarget, 0);
        mProgram.unUse();
    }

    @Override
    public void deInit() {
        super.deInit();
    }
}
