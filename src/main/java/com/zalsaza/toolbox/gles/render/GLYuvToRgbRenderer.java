/*
 * Draws a planar YUV frame (a full-size Y plane followed by two quarter-size U and V planes in one
 * ByteBuffer) as RGB by uploading each plane to its own one-byte luminance texture and drawing a
 * quad with the YUV program. render first runs doInit, which gets the program and creates three
 * textures and one vertex buffer object. A change in frame or plane size rebuilds the position/UV
 * data and makes the next upload allocate texture storage instead of updating it.
 * setColorConversion supplies the range flag and the 3x3 matrix sent as uniforms each frame, and
 * deInit frees the GL objects so a later render creates them again.
 */
package com.zalsaza.toolbox.gles.render;

import android.opengl.GLES20;

import com.zalsaza.toolbox.gles.shaders.GLProgramManager;
import com.zalsaza.toolbox.gles.shaders.GLShaders;
import com.zalsaza.toolbox.gles.utils.GLDataUtils;
import com.zalsaza.toolbox.gles.utils.GLErrorUtils;
import com.zalsaza.toolbox.gles.utils.GLTexture;
import com.zalsaza.toolbox.log.YYLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GLYuvToRgbRenderer extends GLBaseMvpRenderer {

    private static final String TAG = "GLYuvToRgbRenderer";
    /**
     * One texture per plane: index 0 is Y, 1 is U, 2 is V, used on texture units 0, 1 and 2 to
     * match the sampler uniforms.
     */
    private GLTexture[] mTextures = new GLTexture[3];
    /**
     * -1 marks that no buffer object exists, which destroyBufferIds checks before deleting.
     */
    private int mVertextBufferId = -1;
    /**
     * 64 bytes hold 16 floats: four vertices of interleaved (x, y, u, v), read with a 16-byte
     * stride.
     */
    private FloatBuffer mVertexUvBuffers = null; //顶点坐标和纹理坐标
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Plane sizes can be larger than the visible frame (padded rows); textures take the plane size
     * and the UVs crop back to the frame.
     */
    private int mPlanWidth = 0;
    private int mPlanHeight = 0;
    private int mIsFullRange = 0;
    private float[] mColorConversionMatrix = new float[9];
    /**
     * Direct staging copies of the three planes, kept between frames and reallocated only when the
     * Y copy is too small.
     */
    private ByteBuffer mFrameData[] = null;
    private boolean mIsInited = false;
    /**
     * Chooses glTexImage2D over glTexSubImage2D in procesYuvData; set on a size change and cleared
     * after all three planes upload.
     */
    private boolean mIsSizeChanged = false;

    public GLYuvToRgbRenderer() {
        // GLES20 reads this buffer through glBufferData, so it is a direct, native-order buffer.
        mVertexUvBuffers = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexUvBuffers.put(GLDataUtils.MATRIX_4X4).rewind();
        init(); //必须
    }

    /**
     * doInit creates its own manager, and sets mShouldRelease, only when none is passed in here.
     */
    public GLYuvToRgbRenderer(GLProgramManager programManager) {
        this.mProgramManager = programManager;
        mVertexUvBuffers = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexUvBuffers.put(GLDataUtils.MATRIX_4X4).rewind();
        init(); //必须
    }

    /**
     * Runs on every render but does its work once; if the program is missing it returns with
     * mIsInited false, so the next frame retries.
     */
    private void doInit() {
        if (mIsInited) {
            return;
        }

        if (mProgramManager == null) {
            mProgramManager = new GLProgramManager();
            mShouldRelease = true;
        }

        if (mProgram == null) {
            mProgram = mProgramManager.getProgram(GLProgramManager.ProgramType.YUV_PROGRAM);
            if (mProgram == null) {
                YYLog.error(TAG, "I420 program init failed");
                return;
            }
        }
        // Textures and the vertex buffer are created only after a program was obtained.
        createTextures();
        createBufferIds();
        mIsInited = true;
    }

    /**
     * The array is kept by reference, so later changes by the caller reach the next frame; it is
     * sent as one 3x3 matrix, so it needs at least 9 floats.
     */
    public void setColorConversion(int isFullRange, float[] colorConversionMatrix) {
        mIsFullRange = isFullRange;
        mColorConversionMatrix = colorConversionMatrix;
    }

    /**
     * Each frame: init, detect size changes, set uniforms and attributes, upload the planes, draw
     * the quad, then unbind everything.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public void render(int width, int height, int planWidth, int planHeight, ByteBuffer buffer) {
        doInit();
        // Without a program nothing is drawn; the next frame tries the init again.
        if (!mIsInited) {
            return;
        }

        // A plane size of 0 means the plane is tightly packed at the frame size.
        if (planWidth == 0) {
            planWidth = width;
        }
        if (planHeight == 0) {
            planHeight = height;
        }

        // The first frame always enters here, because every stored size starts at 0 and is then
        // set to a non-zero value.
        if (width != mWidth || height != mHeight || planWidth != this.mPlanWidth || planHeight != this.mPlanHeight) {
            mWidth = width;
            mHeight = height;
            mPlanWidth = planWidth;
            mPlanHeight = planHeight;

            YYLog.info(this, " GLYuvToRgbRenderer mWidth:" + mWidth
                    + ", mHeight:" + mHeight
                    + ", mPlanWidth:" + mPlanWidth
                    + ", mPlanHeight:" + mPlanHeight);
            updateVertexBuffer();
            mIsSizeChanged = true;
        }

        checkRenderDirty(this.mPlanWidth, this.mPlanHeight, this.mWidth, this.mHeight);

        buildMatrix();
        GLES20.glClearColor(mClearColorR, mClearColorG, mClearColorB, mClearColorA);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        mProgram.use();
        mProgram.setUniformMatrix4fv("uModelViewProjMatrix", 1, false, mMVPMatrix);
        mProgram.setUniform1i("uIsFullRange", mIsFullRange);
        mProgram.setUniformMatrix3fv("uColorConversionMatrix", 1, false, mColorConversionMatrix);
        GLErrorUtils.checkGlError("setUniformMatrix3fv()");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertextBufferId);
        // Each vertex is 4 floats (16 bytes): position at byte offset 0 and UV at byte offset 8.
        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue(), 2, GLES20.GL_FLOAT, false, 2 * 2 * 4, 0);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        GLErrorUtils.checkGlError("glEnableVertexAttribArray()");
        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue(), 2, GLES20.GL_FLOAT,
                false, 2 * 2 * 4, 2 * 4);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());
        GLErrorUtils.checkGlError("glEnableVertexAttribArray()");
        // Runs while the program is in use, because procesYuvData sets the sampler uniforms on it.
        setupTextureData(mPlanWidth, mPlanHeight, buffer);
        GLErrorUtils.checkGlError("setupTextureData()");
        // The strip order bottom-left, bottom-right, top-left, top-right makes two triangles
        // covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLErrorUtils.checkGlError("glDrawArrays()");
        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        mProgram.unUse();

        //解除纹理单元上的纹理绑定
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Unit 0 is handled last, so texture unit 0 is left active.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void deInit() {
        super.deInit();
        destroyBufferIds();
        destroyTextures();
        mIsInited = false;
    }

    /**
     * Logs the 16 floats as four rows, each row one vertex as x, y, u, v.
     */
    private void printVertex(float[] vertices) {
        String str = String.format("[GLYuvToRgbRenderer] frameSize:%dx%d, planeSize:%dx%d,\n"
                        + "Vertex =\n" + "%.6f, %.6f, %.6f, %.6f\n" + "%.6f, %.6f, %.6f, %.6f\n"
                        + "%.6f, %.6f, %.6f, %.6f\n" + "%.6f, %.6f, %.6f, %.6f\n",
                mWidth, mHeight, mPlanWidth, mPlanHeight,
                vertices[0], vertices[1], vertices[2], vertices[3],
                vertices[4], vertices[5], vertices[6], vertices[7],
                vertices[8], vertices[9], vertices[10], vertices[11],
                vertices[12], vertices[13], vertices[14], vertices[15]);
        YYLog.info(TAG, str);
    }

    private void updateVertexBuffer() {

        // calculateVertexUV writes up to index 15, so this array must hold at least 16 floats.
        float[] vertices = new float[GLDataUtils.MATRIX_4X4_HALF.length];
        mVertexUvBuffers.put(GLDataUtils.MATRIX_4X4_HALF).rewind();

        calculateVertexUV(vertices);
        calculateVertexXY(vertices);

        mVertexUvBuffers.put(vertices).rewind();

        // Uploads the 64 bytes to the existing buffer object, which doInit created before render
        // got here.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertextBufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 64, mVertexUvBuffers, GLES20.GL_STATIC_DRAW);
        GLErrorUtils.checkGlError("glBufferData()");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        printVertex(vertices);
    }


    /**
     * UV ranges are scaled to frame/plane so padding columns and rows are not sampled. Example:
     * frame 636, plane 640 gives 0.99375, truncated to 0.99; equal sizes give 1.0. Truncation
     * never rounds up, so padding stays out of the quad.
     */
    public void calculateVertexUV(float[] vertices) {

        float xRatio = (float) mWidth / (float) mPlanWidth;
        float yRatio = (float) mHeight / (float) mPlanHeight;

        xRatio = (float) Math.floor(xRatio * 100.0) / 100.0f;
        yRatio = (float) Math.floor(yRatio * 100.0) / 100.0f;

        vertices[2] = 0.0f;
        vertices[3] = 0.0f;
        vertices[6] = xRatio;
        vertices[7] = 0.0f;
        vertices[10] = 0.0f;
        vertices[11] = yRatio;
        vertices[14] = xRatio;
        vertices[15] = yRatio;
    }

    /**
     * The quad is fixed at -0.5..0.5 whatever the frame size; any scaling on screen comes from the
     * matrix sent as uModelViewProjMatrix.
     */
    public void calculateVertexXY(float[] vertices) {

        float leftX = -0.5f;
        float rightX = 0.5f;
        float topY = 0.5f;
        float bottomY = -0.5f;

        vertices[0] = leftX;
        vertices[1] = bottomY;
        vertices[4] = rightX;
        vertices[5] = bottomY;
        vertices[8] = leftX;
        vertices[9] = topY;
        vertices[12] = rightX;
        vertices[13] = topY;
    }

    /**
     * Example 640x480: frameSize 307200, qFrameSize 76800, so the buffer limit must be at least
     * 460800. After this runs, the caller's buffer position sits past the V plane and its limit
     * has been moved.
     */
    private void setupTextureData(int width, int height, ByteBuffer buffer) {
        int frameSize = width * height;
        int qFrameSize = frameSize >> 2;
        try {
            // A smaller frame is skipped without an upload, and mIsSizeChanged stays set.
            if (buffer.limit() >= frameSize * 3 / 2) {
                // Moving the limit lets put copy exactly one plane and advance the position to the
                // next plane.
                buffer.limit(buffer.position() + frameSize);
                if (mFrameData == null || mFrameData[0].capacity() < frameSize) {
                    mFrameData = new ByteBuffer[3];
                    mFrameData[0] = ByteBuffer.allocateDirect(frameSize).order(ByteOrder.nativeOrder());
                    mFrameData[1] = ByteBuffer.allocateDirect(qFrameSize).order(ByteOrder.nativeOrder());
                    mFrameData[2] = ByteBuffer.allocateDirect(qFrameSize).order(ByteOrder.nativeOrder());
                }
                mFrameData[0].clear();
                mFrameData[0].put(buffer).rewind();


                buffer.limit(buffer.position() + qFrameSize);
                mFrameData[1].clear();
                mFrameData[1].put(buffer).rewind();


                buffer.limit(buffer.position() + qFrameSize);
                mFrameData[2].clear();
                mFrameData[2].put(buffer).rewind();

                procesYuvData(width, height, mFrameData[0], GLES20.GL_TEXTURE0, "uInputTextureY", 0, mTextures[0].getTextureId());
                // Chroma size halves by shifting, so an odd width of 641 gives 320.
                procesYuvData(width >> 1, height >> 1, mFrameData[1], GLES20.GL_TEXTURE1, "uInputTextureU", 1, mTextures[1].getTextureId());
                procesYuvData(width >> 1, height >> 1, mFrameData[2], GLES20.GL_TEXTURE2, "uInputTextureV", 2, mTextures[2].getTextureId());
                // Cleared only after all three uploads, so an exception thrown earlier keeps the
                // full reallocation for the next frame.
                mIsSizeChanged = false;
            }
        } catch (Exception ex) {
            // Exceptions are only logged; the draw still goes ahead with whatever the textures
            // hold.
            YYLog.info(TAG, "setupTextureData error:" + ex.getMessage());
        }
    }

    /**
     * Binds the plane's texture on its unit, uploads the bytes, and points the sampler uniform at
     * that unit.
     */
    private void procesYuvData(int width, int height, ByteBuffer buffer, int activeTextureId, String textureName, int textureIndex, int textureId) {
        GLES20.glActiveTexture(activeTextureId);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        if (mIsSizeChanged) {
            // Luminance rows are one byte per pixel, so a width that is not a multiple of 4 (for
            // example chroma width 318) needs alignment 1 for tight packing.
            if ((width & 0x3) != 0) {
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            } else {
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
            }
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, buffer);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, buffer);
        }
        mProgram.setUniform1i(textureName, textureIndex);
    }

    /**
     * Each unit is made active before its GLTexture is constructed.
     */
    private void createTextures() {
        int[] textureLocation = new int[]{GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2};
        for (int i = 0; i < mTextures.length; i++) { //创建yuv的纹理id
            GLES20.glActiveTexture(textureLocation[i]);
            mTextures[i] = new GLTexture();
        }
    }

    /**
     * Skips null entries, so it also works when creation never happened.
     */
    private void destroyTextures() {
        for (int i = 0; i < mTextures.length; i++) {
            if (mTextures[i] != null) {
                mTextures[i].deInit();
            }
            mTextures[i] = null;
        }
    }

    private void createBufferIds() {
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        mVertextBufferId = buffers[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertextBufferId);
        // Starts the buffer from the constructor's floats; updateVertexBuffer replaces them on the
        // first size change.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 64, mVertexUvBuffers, GLES20.GL_STATIC_DRAW);
        GLErrorUtils.checkGlError("glBufferData()");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private void destroyBufferIds() {
        // The -1 check and reset prevent deleting the same buffer twice.
        if (mVertextBufferId != -1) {
            int deleteBufferId[] = new int[1];
            deleteBufferId[0] = mVertextBufferId;
            GLES20.glDeleteBuffers(1, deleteBufferId, 0);
            mVertextBufferId = -1;
        }
    }
}
