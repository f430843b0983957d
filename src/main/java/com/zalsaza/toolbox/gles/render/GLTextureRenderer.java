/*
 * Draws an existing texture, either 2D or external OES as chosen by mTextureTarget, onto four
 * vertices with caller-supplied positions and texture coordinates. Each render first picks the
 * matching program, creating a program manager if none was given. It then optionally clears, sets
 * the MVP and texture matrices, points the attributes at client-side buffers, binds the texture on
 * unit 0 and draws a triangle strip. The two shorter overloads pass identity matrices and always
 * clear.
 */
package com.zalsaza.toolbox.gles.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.zalsaza.toolbox.gles.shaders.GLProgramManager;
import com.zalsaza.toolbox.gles.shaders.GLShaders;
import com.zalsaza.toolbox.gles.utils.GLDataUtils;

import java.nio.FloatBuffer;

/*************************************************************************
 * 直画纹理
 */

public class GLTextureRenderer extends GLBaseRenderer {

    private static final String TAG = "GLTextureRenderer";


    public GLTextureRenderer() {
    }

    public GLTextureRenderer(GLProgramManager programManager) {
        mProgramManager = programManager;
    }

    /**
     * Picks the program again when none exists or mRefreshProgram is set, so a new texture target
     * takes effect on the next render. For any other target the program stays as it was, which on
     * first use leaves it null and makes render draw nothing. The flag is cleared either way.
     */
    private void refreshProgram() {
        if (mProgramManager == null) {
            mProgramManager = new GLProgramManager();
            mShouldRelease = true;
        }

        if (mProgram == null || mRefreshProgram) {
            if (mTextureTarget == GLES20.GL_TEXTURE_2D)
                mProgram = mProgramManager.getProgram(GLProgramManager.ProgramType.ORIGIN_TEXTURE_PROGRAM);
            else if (mTextureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
                mProgram = mProgramManager.getProgram(GLProgramManager.ProgramType.ORIGIN_TEXTURE_EXT_PROGRAM);
            mRefreshProgram = false;
        }
    }

    public void render(
            int textureId, FloatBuffer vertexPos, int vertexSize,
            FloatBuffer texturePos, int textureSize) {
        render(textureId, vertexPos, vertexSize, texturePos, textureSize,
                GLDataUtils.MATRIX_4X4_IDENTITY, GLDataUtils.MATRIX_4X4_IDENTITY, true);
    }

    public void render(
            int textureId, FloatBuffer vertexPos, int vertexSize,
            FloatBuffer texturePos, int textureSize, float[] mvpMatrix, float[] textureMatrix) {
        render(textureId, vertexPos, vertexSize, texturePos, textureSize, mvpMatrix, textureMatrix, true);
    }

    /**
     * vertexPos and texturePos are read from client memory, tightly packed, with vertexSize and
     * textureSize floats per vertex. Each must hold at least four vertices, since four are drawn.
     * With needClear false the draw lands on top of the framebuffer's existing contents.
     */
    public void render(
            int textureId, FloatBuffer vertexPos, int vertexSize,
            FloatBuffer texturePos, int textureSize, float[] mvpMatrix, float[] textureMatrix, boolean needClear) {
        refreshProgram();

        if (mProgram == null) {
            return;
        }

        if (needClear) {
            GLES20.glClearColor(mClearColorR, mClearColorG, mClearColorB, mClearColorA);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }

        mProgram.use();
        mProgram.setUniformMatrix4fv("uModelViewProjMatrix", 1, false, mvpMatrix);
        mProgram.setUniformMatrix4fv("uTextureMatrix", 1, false, textureMatrix);

        GLES20.glVertexAttribPointer(
                GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue(), vertexSize, GLES20.GL_FLOAT, false, 0, vertexPos);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());

        GLES20.glVertexAttribPointer(
                GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue(), textureSize, GLES20.GL_FLOAT, false, 0, texturePos);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());

        // Set texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Binds with mTextureTarget, so textureId must be a texture of that kind.
        GLES20.glBindTexture(mTextureTarget, textureId);
        mProgram.setUniform1i("uInputImageTexture", 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());
        // Unbinds on unit 0, the unit bound above, before the program is released.
        GLES20.glBindTexture(mTextureTarget, 0);
        mProgram.unUse();
    }

    @Override
    public void deInit() {
        // Adds nothing beyond the base class release.
        super.deInit();
    }
}
