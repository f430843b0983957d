/*
 * Builds the viewport and the Model-View-Projection matrix that subclasses use to draw the input
 * quad into the output with fit mode, rotation and mirroring. Setters and checkRenderDirty raise
 * the shared mDirty flag only when a value really changes. buildMatrix then recomputes everything
 * once and clears the flag. Subclasses call init from their constructors. For each frame they call
 * checkRenderDirty before buildMatrix, so the viewport reflects the current sizes, and then read
 * mViewPortX/Y/W/H and mMVPMatrix.
 */
package com.zalsaza.toolbox.gles.render;

import android.opengl.Matrix;

import com.zalsaza.toolbox.video.VideoModeUtils;
import com.zalsaza.toolbox.video.VideoModeUtils.RenderRect;
import com.zalsaza.toolbox.video.VideoModeUtils.VideoMode;

/***********************************************************************
 * GLBaseMvpRenderer使用Model-View-Projection Matrix的方法，来处理镜像、缩放、旋转、平移等操作。
 ***********************************************************************/

public abstract class GLBaseMvpRenderer extends GLBaseRenderer {
    /**
     * TAG for logging
     */
    private static final String TAG = "GLBaseMvpRenderer";

    /**
     * Column-major 4x4 matrices in the layout android.opengl.Matrix uses; buildMatrix rebuilds all
     * of them while mDirty is set.
     */
    protected float[] mModelMatrix = new float[16];

    protected float[] mProjectionMatrix = new float[16];

    protected float[] mViewMatrix = new float[16];

    /**
     * Result of projection times model times view, which subclasses upload as the position
     * transform.
     */
    protected float[] mMVPMatrix = new float[16];

    /**
     * Last sizes passed to checkRenderDirty; the input size also sets the orthographic range and
     * the model scale.
     */
    protected int mInputWidth = 0;
    protected int mInputHeight = 0;
    protected int mOutputWidth = 0;
    protected int mOutputHeight = 0;
    /**
     * Viewport rectangle in output pixels, taken from VideoModeUtils.calcVideoSize and valid after
     * buildMatrix.
     */
    protected int mViewPortX = 0;
    protected int mViewPortY = 0;
    protected int mViewPortW = 0;
    protected int mViewPortH = 0;
    protected boolean mFlipY = false;
    protected boolean mFlipX = false;
    protected float mRotateAngle = 0;
    protected VideoMode mVideoMode = VideoMode.AspectFit;
    private boolean mNeedSwitchInputBeforeCalcVideoSize = false;

    protected GLBaseMvpRenderer() {
    }
    /**
     * Starts every matrix at identity so each is defined before the first buildMatrix.
     */
    protected void init() {
        Matrix.setIdentityM(mViewMatrix, 0);
        Matrix.setIdentityM(mProjectionMatrix, 0);
        Matrix.setIdentityM(mModelMatrix, 0);
    }

    /**
     * Each setter marks dirty only on an actual change, so setting the same value again costs no
     * rebuild.
     */
    public void setFlipY(boolean flipY) {
        if (mFlipY != flipY) {
            mFlipY = flipY;
            mDirty = true;
        }
    }

    public void setFlipX(boolean flipX) {
        if (mFlipX != flipX) {
            mFlipX = flipX;
            mDirty = true;
        }
    }

    public void setRotateAngle(float rotateAngle) {
        if (mRotateAngle != rotateAngle) {
            mRotateAngle = rotateAngle;
            mDirty = true;
        }
    }

    public void setVideoMode(VideoMode videoMode) {
        if (mVideoMode != videoMode) {
            mVideoMode = videoMode;
            mDirty = true;
        }
    }

    /**
     * Forces the next buildMatrix to recompute even when no tracked value changed.
     */
    public void makeDirty() {
        mDirty = true;
    }

    protected void checkRenderDirty(int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        if (mInputWidth != inputWidth || mInputHeight != inputHeight || mOutputWidth != outputWidth || mOutputHeight != outputHeight) {
            mInputWidth = inputWidth;
            mInputHeight = inputHeight;
            mOutputWidth = outputWidth;
            mOutputHeight = outputHeight;
            mDirty = true;
        }
    }

    protected void buildMatrix() {
        if (mDirty) {
            RenderRect renderRect;
            // Only exactly 90 or 270 swap the sizes; angles such as -90 or 450 keep the original
            // order.
            if (mNeedSwitchInputBeforeCalcVideoSize) {
                // 旋转90/270度时，按交换后的输入宽高计算视口
                if (mRotateAngle == 90 || mRotateAngle == 270) {
                    // For example, a 1920x1080 input rotated 90 degrees is fitted to the output as
                    // if it were 1080x1920.
                    renderRect = VideoModeUtils.calcVideoSize(mInputHeight, mInputWidth, mOutputWidth, mOutputHeight, mVideoMode);
                } else {
                    renderRect = VideoModeUtils.calcVideoSize(mInputWidth, mInputHeight, mOutputWidth, mOutputHeight, mVideoMode);
                }
            } else {
                renderRect = VideoModeUtils.calcVideoSize(mInputWidth, mInputHeight, mOutputWidth, mOutputHeight, mVideoMode);
            }
            mViewPortX = renderRect.x;
            mViewPortY = renderRect.y;
            mViewPortW = renderRect.width;
            mViewPortH = renderRect.height;

            // Reset first because translateM, scaleM and rotateM post-multiply onto whatever the
            // matrix already holds.
            Matrix.setIdentityM(mViewMatrix, 0);
            Matrix.setIdentityM(mProjectionMatrix, 0);
            Matrix.setIdentityM(mModelMatrix, 0);

            //01.View Matrix的作用是使Eye原点在坐标(0,0,0)，Eye（即拍摄/摄影）方向为-z轴，向上方向为+y轴。
            Matrix.setLookAtM(mViewMatrix, 0, //
                    0, 0, 1,    // eye (position)
                    0, 0, 0,    // center point (orientation)
                    0, 1, 0);   // up vector

            //02.正交投影，x范围为0到输入宽度，y范围为0到输入高度
            Matrix.orthoM(mProjectionMatrix, 0, //
                    0, mInputWidth, //
                    0, mInputHeight, //
                    -2f, 2f //
            );

            //03.把model平移到输入画面的中心
            Matrix.translateM(mModelMatrix, 0, mInputWidth/2, mInputHeight/2, 0);

            //04.向x，y轴方向缩放（按照原图宽高缩放）
            Matrix.scaleM(mModelMatrix, 0, //
                    mInputWidth, mInputHeight, 1f //
            );

            //05.旋转0-360度
            if (mRotateAngle != 0) {
                // Because each call post-multiplies, vertices are flipped first, then rotated,
                // then scaled and translated. With a 1920x1080 input, a vertex at x=0.5 becomes
                // 0.5*1920+960=1920, the right edge of the 0..1920 ortho range.
                Matrix.rotateM(mModelMatrix, 0, mRotateAngle, 0f, 0f, 1f);
            }

            //06.flip y轴
            if (mFlipY) {
                // A 180 degree turn about x negates y and z, mirroring vertically; z stays inside
                // the -2..2 ortho depth range.
                Matrix.rotateM(mModelMatrix, 0, 180, 1f, 0f, 0f);
            }

            //07.flip x轴
            if (mFlipX) {
                Matrix.rotateM(mModelMatrix, 0, 180, 0f, 1f, 0f);
            }

            //08.mvp相乘
            Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mModelMatrix, 0);
            // The view matrix from setLookAtM here is a z translation by -1, and it is applied to
            // vertices before the model transform.
            Matrix.multiplyMM(mMVPMatrix, 0, mMVPMatrix, 0, mViewMatrix, 0);

            // Cleared only after every matrix is rebuilt, so later frames reuse them until a
            // setter or a size change raises the flag again.
            mDirty = false;
        }
    }

    /**
     * Does not mark dirty, so a change takes effect only at the next rebuild triggered by another
     * change or by makeDirty.
     */
    public void setNeedSwitchInputBeforeCalcVideoSize(boolean needSwitchInputBeforeCalcVideoSize) {
        mNeedSwitchInputBeforeCalcVideoSize = needSwitchInputBeforeCalcVideoSize;
    }
}
