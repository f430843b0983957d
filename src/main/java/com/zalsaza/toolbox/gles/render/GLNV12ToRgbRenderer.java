/*
 * Draws an NV12 frame, a full-size Y plane followed by interleaved UV bytes, as RGB onto a quad
 * using the NV12 shader program. render sets up the program, a vertex buffer and two textures on
 * first use. On each frame it checks for size changes, uploads Y as a one-channel texture on unit
 * 0 and UV as a half-size two-channel texture on unit 1, sets the MVP and color conversion
 * uniforms, and draws four vertices. A size change reallocates the UV staging buffer, reloads the
 * vertex buffer and makes the next uploads reallocate texture storage.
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

/*************************************************************************
 * Y:       Y Y Y Y Y Y Y Y
 *          Y Y Y Y Y Y Y Y
 *
 * UV:       U V U V U V U V
 *           U V U V U V U V
 */

public class GLNV12ToRgbRenderer extends GLBaseMvpRenderer {

    private static final String TAG = "GLYuvToRgbRenderer";

    /**
     * Index 0 holds the Y plane texture and index 1 the UV texture; the array length decides how
     * many are created.
     */
    private GLTexture[] mTextures = new GLTexture[2];

    /**
     * -1 means no GL buffer exists, which destroyBufferIds checks before deleting.
     */
    private int mVertextBufferId = -1;
    /**
     * Sixteen floats (64 bytes) of interleaved vertex data: for each of four vertices an x,y
     * position then a u,v coordinate, matching the 16-byte stride used in render.
     */
    private FloatBuffer mVertexUvBuffers = null;

    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Plane dimensions used for the texture uploads and the UV byte count; render uses the frame
     * size when it is given zero.
     */
    private int mPlanWidth = 0;
    private int mPlanHeight = 0;

    private int mIsFullRange = 0;
    /**
     * setColorConversion keeps the caller's array by reference, so later changes to that array
     * show up in the next frame's uniform.
     */
    private float[] mColorConversionMatrix = new float[9];

    /**
     * Heap copy of one frame's UV bytes, sized planWidth*planHeight/2 and reallocated on each size
     * change so a frame's UV data fills it exactly.
     */
    protected ByteBuffer mUVByteBuffer = null;

    private boolean mIsInited = false;
    // 尺寸变化后需重新分配纹理存储（glTexImage2D），否则只更新数据
    private boolean mIsSizeChanged = false;


    /**
     * Seeds the vertex data with MATRIX_4X4; createBufferIds uploads it to GL during the first
     * render.
     */
    public GLNV12ToRgbRenderer() {
        mVertexUvBuffers = ByteBuffer.allocateDirect(64).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexUvBuffers.put(GLDataUtils.MATRIX_4X4).rewind();

        init();
    }

    /**
     * With a manager supplied here, doInit does not create its own.
     */
    public GLNV12ToRgbRenderer(GLProgramManager programManager) {
        mProgramManager = programManager;

        mVertexUvBuffers = ByteBuffer.allocateDirect(64).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        mVertexUvBuffers.put(GLDataUtils.MATRIX_4X4).rewind();

        init();
    }

    /**
     * Runs on every render but does its work only once until deInit. On the first call mPlanWidth
     * and mPlanHeight are still zero, so the UV buffer starts empty, and render reallocates it
     * when it sees the first frame size.
     */
    private void doInit() {
        if (mIsInited) {
            return;
        }

        mUVByteBuffer = ByteBuffer.allocate((mPlanWidth * mPlanHeight)>>1);

        // A manager created here is flagged through mShouldRelease as created by this renderer.
        if (mProgramManager == null) {
            mProgramManager = new GLProgramManager();
            mShouldRelease = true;
        }

        if (mProgram == null) {
            mProgram = mProgramManager.getProgram(GLProgramManager.ProgramType.NV12_PROGRAM);
            if (mProgram == null) {
                YYLog.error(TAG, "I420 program init failed");
                return;
            }
        }

        // Both textures and the vertex buffer are GL objects, so this needs a current GL context.
        createTextures();
        createBufferIds();
        mIsInited = true;
    }

    public void setColorConversion(int isFullRange, float[] conversionMatrix) {
        mIsFullRange = isFullRange;
        mColorConversionMatrix = conversionMatrix;
    }

    /**
     * yuvData must be array-backed, holding planWidth*planHeight Y bytes from its position with
     * the UV plane straight after. On return its position has moved forward by the Y plane size.
     */
    public void render(int frameWidth, int frameHeight, int planWidth, int planHeight, ByteBuffer yuvData) {
        doInit();
        // Without a program nothing is drawn; the next frame tries the init again.
        if (!mIsInited) {
            return;
        }

        GLErrorUtils.checkGlError("nv12 render()");

        if (planWidth == 0) {
            planWidth = frameWidth;
        }

        if (planHeight == 0) {
            planHeight = frameHeight;
        }

        // Any change in frame or plane size, including the first nonzero frame since all four
        // fields start at zero, rebuilds the size-dependent state.
        if (frameWidth != mWidth || frameHeight != mHeight ||
                planWidth != mPlanWidth || planHeight != mPlanHeight) {
            mWidth = frameWidth;
            mHeight = frameHeight;
            mPlanWidth = planWidth;
            mPlanHeight = planHeight;

            // Example: a 1280x720 plane has 921600 Y bytes, so this buffer gets 460800 bytes for
            // UV.
            mUVByteBuffer = ByteBuffer.allocate((mPlanWidth * mPlanHeight)>>1);

            updateVertexBuffer();

            mIsSizeChanged = true;
        }

        // buildMatrix runs before mMVPMatrix is sent as a uniform below.
        checkRenderDirty(mPlanWidth, mPlanHeight, mWidth, mHeight);
        buildMatrix();

        GLES20.glClearColor(mClearColorR, mClearColorG, mClearColorB, mClearColorA);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        mProgram.use();
        mProgram.setUniformMatrix4fv("uModelViewProjMatrix", 1, false, mMVPMatrix);
        mProgram.setUniform1i("uIsFullRange", mIsFullRange);
        mProgram.setUniformMatrix3fv("uColorConversionMatrix", 1, false, mColorConversionMatrix);

        GLErrorUtils.checkGlError("setUniformMatrix3fv()");

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertextBufferId);
        // The vertex buffer interleaves data with a 16-byte stride: two position floats at offset
        // 0, then two texture coordinate floats at offset 8.
        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue(), 2, GLES20.GL_FLOAT, false, 2 * 2 * 4, 0);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        GLErrorUtils.checkGlError("glEnableVertexAttribArray()");

        GLES20.glVertexAttribPointer(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue(), 2, GLES20.GL_FLOAT, false, 2 * 2 * 4, 2 * 4);
        GLES20.glEnableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());
        GLErrorUtils.checkGlError("glEnableVertexAttribArray()");

        // Runs while the program is in use, because procesNV12Data sets the sampler uniforms.
        setupTextureData(mPlanWidth, mPlanHeight, yuvData);
        GLErrorUtils.checkGlError("setupTextureData()");

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLErrorUtils.checkGlError("glDrawArrays()");

        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_POSITION.getValue());
        GLES20.glDisableVertexAttribArray(GLShaders.AttributeType.ATTRIBUTE_TEXTURECOORDINATE.getValue());

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        mProgram.unUse();

        // Unbinds the UV texture on unit 1 and the Y texture on unit 0, and leaves unit 0 active.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void deInit() {
        // Releases base-class state first, then this renderer's vertex buffer and both textures,
        // which needs the GL context that created them.
        super.deInit();

        destroyBufferIds();
        destroyTextures();
        // The next render creates them again.
        mIsInited = false;
    }

    /**
     * Logs the frame and plane sizes with the given values as a 4x4 grid; the array must hold at
     * least 16 floats.
     */
    private void printVertex(float[] vertex) {
        String msg = String.format(
                "[GLYuvToRgbRenderer] frameSize:%dx%d, planeSize:%dx%d,\n" +
                        "Vertex =\n" +
                        "%.6f, %.6f, %.6f, %.6f\n" +
                        "%.6f, %.6f, %.6f, %.6f\n" +
                        "%.6f, %.6f, %.6f, %.6f\n" +
                        "%.6f, %.6f, %.6f, %.6f\n",
                mWidth, mHeight, mPlanWidth, mPlanHeight,
                vertex[0], vertex[1], vertex[2], vertex[3],
                vertex[4], vertex[5], vertex[6], vertex[7],
                vertex[8], vertex[9], vertex[10], vertex[11],
                vertex[12], vertex[13], vertex[14], vertex[15]
        );
        YYLog.info(TAG, msg);
    }

    /**
     * Replaces the vertex data with MATRIX_4X4_HALF and re-uploads it into the existing GL buffer;
     * render calls it only after doInit has created mVertextBufferId.
     */
    private void updateVertexBuffer() {
        float[] vertex = new float[GLDataUtils.MATRIX_4X4_HALF.length];

        mVertexUvBuffers.put(GLDataUtils.MATRIX_4X4_HALF).rewind();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertextBufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mVertexUvBuffers.capacity() * 4, mVertexUvBuffers, GLES20.GL_STATIC_DRAW);
        GLErrorUtils.checkGlError("glBufferData()");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        printVertex(vertex);
    }

    /**
     * Uploads Y straight from yuvData. The UV bytes start width*height bytes later and are copied
     * into mUVByteBuffer so the second upload reads from offset zero. The UV texture is width/2 by
     * height/2 two-channel texels, which is width*height/2 bytes; for 1280x720 that is 640x360
     * texels from 460800 bytes.
     */
    private void setupTextureData(int width, int height, ByteBuffer yuvData) {
        procesNV12Data(
                width, height, yuvData,
                GLES20.GL_TEXTURE0, "uInputTextureY", 0, mTextures[0].getTextureId(), GLES20.GL_LUMINANCE);

        int bufferPos = yuvData.position();
        int uvPos = width * height;

        // Leaves yuvData positioned past the Y plane, which is the advance the caller sees.
        yuvData.position(bufferPos + uvPos);
        // Indexes the backing array directly, so yuvData must be array-backed. Exactly
        // width*height/2 bytes fill mUVByteBuffer, because it was sized for this plane size.
        mUVByteBuffer.put(yuvData.array(), yuvData.position(), uvPos/2);
        // put left the position at the end; resetting it lets GL read from the first UV byte.
        mUVByteBuffer.position(0);
        procesNV12Data(
                width>>1, height>>1, mUVByteBuffer,
                GLES20.GL_TEXTURE1, "uInputTextureUV", 1, mTextures[1].getTextureId(), GLES20.GL_LUMINANCE_ALPHA);

        // Cleared only after both planes are uploaded, so the Y and UV textures both get new
        // storage on a frame where the size changed.
        mIsSizeChanged = false;
    }

    /**
     * Binds textureId on the given unit, uploads the plane as texels of the given format, then
     * points the sampler uniform name at unit index.
     */
    private void procesNV12Data(
            int width, int height, ByteBuffer data,
            int textureType, String name, int index, int textureId, int type) {
        GLES20.glActiveTexture(textureType);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        if (mIsSizeChanged) {
            // Rows whose width is a multiple of 4 texels are 4-byte aligned in both formats;
            // otherwise alignment 1 stops GL from expecting row padding. The value stays in GL
            // state for the later glTexSubImage2D calls.
            if ((width & 3) != 0) {
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            } else {
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
            }
            // Reallocates storage at the new size, which later sub-image updates of the same width
            // and height rely on.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, type, width, height, 0, type, GLES20.GL_UNSIGNED_BYTE, data);
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, type, GLES20.GL_UNSIGNED_BYTE, data);
        }

        mProgram.setUniform1i(name, index);
    }

    private void createTextures() {
        int[] textureTypes = new int[] {
                GLES20.GL_TEXTURE0,
                GLES20.GL_TEXTURE1,
                GLES20.GL_TEXTURE2};

        // Only the first mTextures.length units, here two, are used; each GLTexture is created
        // with its unit active.
        for (int i=0; i<mTextures.length; i++) {
            GLES20.glActiveTexture(textureTypes[i]);
            mTextures[i] = new GLTexture();
        }
    }

    private void destroyTextures() {
        for (int i=0; i<mTextures.length; i++) {
            if (mTextures[i] != null) {
                mTextures[i].deInit();
            }
            mTextures[i] = null;
        }
    }

    /**
     * Creates the vertex buffer and uploads the current 64 bytes of vertex data;
     * updateVertexBuffer replaces them when the size changes.
     */
    private void createBufferIds() {
        int[] bufferIds = new int[1];

        GLES20.glGenBuffers(1, bufferIds, 0);
        mVertextBufferId = bufferIds[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVertextBufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mVertexUvBuffers.capacity() * 4, mVertexUvBuffers, GLES20.GL_STATIC_DRAW);
        GLErrorUtils.checkGlError("glBufferData()");
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private void destroyBufferIds() {
        if (mVertextBufferId != -1) {
            GLES20.glDeleteBuffers(1, new int[]{mVertextBufferId}, 0);
            mVertextBufferId = -1;
        }
    }
}
