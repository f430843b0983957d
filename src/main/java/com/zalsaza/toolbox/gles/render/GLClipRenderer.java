package com.zalsaza.toolbox.gles.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.zalsaza.toolbox.gles.shaders.GLProgramManager;
import com.zalsaza.toolbox.gles.shaders.GLShaders;
import com.zalsaza.toolbox.gles.utils.GLDataUtils;

/**
 * Render that draw the GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES Texture
 */
public class GLClipRenderer extends GLBaseMvpRenderer {

	/**
	 * TAG for logging
	 */
	private static final String TAG = "GLTextureRenderer";
	
	/**
	 * Passed unchanged to the uClipBottom, uClipTop, uClipLeft and uClipRight uniforms; their
	 * meaning is set by the shader. All start at 0.
	 */
	public float mClipInputBottom;
	public float mClipInputTop;
	public float mClipInputLeft;
	public float mClipInputRight;
	
	/**
	 * No manager given, so refreshProgram creates one on first render and deInit releases it.
	 */
	public GLClipRenderer() {
		mClipInputBottom = 0f;
		mClipInputTop = 0f;
		mClipInputLeft = 0f;
		mClipInputRight = 0f;
		init();
	}

	/**
	 * Shared manager; deInit leaves it for the caller to release.
	 */
	public GLClipRenderer(GLProgramManager programManager) {
		mClipInputBottom = 0f;
		mClipInputTop = 0f;
		mClipInputLeft = 0f;
		mClipInputRight = 0f;
		mProgramManager = programManager;
		init();
	}	
	
	/**
	 * Init or refresh program
	 */
	private void refreshProgram() {
		if (mProgramManager == null) {
			mProgramManager = new GLProgramManager();
			// Marks the manager as owned, so deInit frees only one created here.
			mShouldRelease = true;
		}

		// A target other than 2D or external OES leaves mProgram as it was, null on first use so
		// render draws nothing, yet the refresh flag is still cleared.
		if (mProgram == null || mRefreshProgram) {
			if (mTextureTarget == GLES20.GL_TEXTURE_2D) {
				mProgram = mProgramManager.getProgram(GLProgramManager.ProgramType.CLIP_TEXTURE_FRAGMENT_PROGRAM);
			} else if (mTextureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
				mProgram = mProgramManager.getProgram(GLProgramManager.ProgramType.CLIP_TEXTURE_FRAGMENT_EXT_PROGRAM);
			}
			mRefreshProgram = false;
		}
	}
	
	/**
	 * Argument order is bottom, top, left, right. Only stored; used by the next render.
	 */
	public void updateClipRect(float clipInputBottom, float clipInputTop, float clipInputLeft, float clipInputRight) {
		mClipInputBottom = clipInputBottom;
		mClipInputLeft = clipInputLeft;
		mClipInputTop = clipInputTop;
		mClipInputRight = clipInputRight;
	}

	
	/**
	 * Draw texture:
	 * <br/>
	 * (1) set program (2) set atrributes (3) set uniforms (4) active texture unit and bind texture (5) draw arrays
	 * 
	 * @param textureId 			: Texture id prepare to draw
	 * @param transforme 			: Transform Matrix
	 * @param inputWidth 			: Input width of Texture
	 * @param inputHeight 			: Input height of Texture
	 * @param outputWidth 			: Output width of SurfaceTexture
	 * @param outputHeight 			: Output height of SurfaceTexture
	 */
	public void render(int textureId, float[] transforme, int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
		render(textureId, transforme, inputWidth, inputHeight, outputWidth, outputHeight, true);
	}

	/**
	 * Draw texture:
	 * <br/>
	 * (1) set program (2) set atrributes (3) set uniforms (4) active texture unit and bind texture (5) draw arrays
	 * 
	 * @param textureId 			: Texture id prepare to draw
	 * @param transforme 			: Transform Matrix
	 * @param inputWidth 			: Input width of Texture
	 * @param inputHeight 			: Input height of Texture
	 * @param outputWidth 			: Output width of SurfaceTexture
	 * @param outputHeight 			: Output height of SurfaceTexture
	 * @param needClearScreen 		: clear screen with color before render texture.
	 */
	public void render(int textureId, float[] transforme, int inputWidth, int inputHeight, int outputWidth, int outputHeight, boolean needClearScreen) {
		// Without a program the method returns before touching size or dirty state.
		refreshProgram();
		if (mProgram == null) {
			return;
		}

		// Must run before buildMatrix so this frame's sizes decide the viewport and matrices.
		checkRenderDirty(inputWidth, inputHeight, outputWidth, outputHeight);
		buildMatrix();
		
		// glClear ignores the viewport, so the clear below covers the whole framebuffer, including
		// bars outside the viewport.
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
		GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue(), 2, GLES20.GL_FLOAT, false, 0, GLDataUtils.TEXTURECOORD_BUFFER);
		GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());

		// clip
		mProgram.setUniform1f("uClipBottom", mClipInputBottom);
		mProgram.setUniform1f("uClipLeft", mClipInputLeft);
		mProgram.setUniform1f("uClipRight", mClipInputRight);
		mProgram.setUniform1f("uClipTop", mClipInputTop);

		// set texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		// Unit 0 matches the sampler value set on the next line.
		GLES20.glBindTexture(mTextureTarget, textureId);
		mProgram.setUniform1i("uInputImageTexture", 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// Disabling the attributes and unbinding the texture keeps later draws from inheriting
		// this state.
		GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
		GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());
		GLES20.glBindTexture(mTextureTarget, 0);
		mProgram.unUse();
	}

	@Override
	public void deInit() {
		super.deInit();
	}
}
