/*
 * Cross-fades two textures in one draw: the fade-blend program samples both and receives a tween
 * factor. It clears the target and draws into whatever viewport is current. The program manager is
 * created lazily when none was given and is then released by deInit. The program is fetched once
 * and reused, and mTextureTarget only chooses the target both textures bind to.
 */
package com.zalsaza.toolbox.gles.render;

import android.opengl.GLES20;

import com.zalsaza.toolbox.gles.shaders.GLProgramManager;
import com.zalsaza.toolbox.gles.shaders.GLShaders;
import com.zalsaza.toolbox.gles.utils.GLDataUtils;

import java.nio.FloatBuffer;

public class GLFadeBlendRenderer extends GLBaseRenderer {
    private static final String TAG = "GLTextureRenderer";

    /**
     * Without a manager, refreshProgram creates one on the first render and marks it for release.
     */
    public GLFadeBlendRenderer() {
    }

    /**
     * A manager passed in is shared; mShouldRelease stays false, so deInit leaves it alive.
     */
    public GLFadeBlendRenderer(GLProgramManager programManager) {
        mProgramManager = programManager;
    }

    private void refreshProgram() {
        if (mProgramManager == null) {
            mProgramManager = new GLProgramManager();
            mShouldRelease = true;
        }

        // Fetched once only; a later setTextureTarget does not change the program.
        if (mProgram == null) {
            mProgram = mProgramManager.getProgram(GLProgramManager.ProgramType.FADE_BLEND_PROGRAM);
            mRefreshProgram = false;
        }
    }

    public void render(int textureId1, int textureId2, float factor, FloatBuffer vertexBuffer, int pointCount, FloatBuffer texBuffer, int texCount) {
        refreshProgram();

        if (mProgram == null) {
            return;
        }

        GLES20.glClearColor(mClearColorR, mClearColorG, mClearColorB, mClearColorA);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        mProgram.use();

        // attributes
        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue(), pointCount, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        // texCount, like pointCount above, is the component count per vertex (1 to 4), not a
        // vertex count; glDrawArrays below always reads 4 vertices.
        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue(), texCount, GLES20.GL_FLOAT, false, 0, texBuffer);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId1);
        mProgram.setUniform1i("uInputImageTexture", 0);

        // The second texture goes on unit 1, so each sampler uniform gets its own unit index.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(mTextureTarget, textureId2);
        mProgram.setUniform1i("uInputImageTexture2", 1);

        // An identity texture matrix passes texture coordinates through unchanged.
        mProgram.setUniformMatrix4fv("uTextureMatrix", 1, false, GLDataUtils.MATRIX_4X4_IDENTITY);

        // The factor is passed to the shader as given, with no clamping here.
        mProgram.setUniform1f("uTweenFactor", factor);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());
        GLES20.glBindTexture(mTextureTarget, 0);
        mProgram.unUse();
    }

    /**
     * The base deInit releases the manager only if this renderer created it.
     */
    @Override
    public void deInit() {
        super.deInit();
    }
}
