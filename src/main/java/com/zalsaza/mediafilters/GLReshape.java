/*
 * Draws a sample's texture into an offscreen framebuffer sized to the encoder, applying the
 * renderer's video mode plus optional vertical and horizontal flips, and returns the texture id to
 * use downstream. reshape skips drawing when the size already matches and no flip is wanted.
 * render rebuilds the framebuffer and renderer whenever the target size changes, so callers need
 * not call init themselves.
 */
package com.zalsaza.mediafilters;

import com.zalsaza.toolbox.gles.render.GLMvpTextureRenderer;
import com.zalsaza.toolbox.gles.utils.GLDataUtils;
import com.zalsaza.toolbox.gles.utils.GLFrameBuffer;
import com.zalsaza.toolbox.log.YYLog;
import com.zalsaza.toolbox.video.VideoModeUtils;
import com.zalsaza.ymrmodel.YYMediaSample;

public class GLReshape {
    private GLMvpTextureRenderer mTextureRenderer = null;
    private GLFrameBuffer mFrameBuffer = null;
    protected int mOutputWidth = 0;
    protected int mOutputHeight = 0;
    private boolean mInited = true;
    private VideoModeUtils.VideoMode mVideoMode = VideoModeUtils.VideoMode.ScacleToFill;


    public GLReshape(VideoModeUtils.VideoMode videoMode) {
        mVideoMode = videoMode;
    }

    public GLReshape() {
        this(VideoModeUtils.VideoMode.ScacleToFill);
    }

    public void init() {
        YYLog.info(this, "[Preprocess]ClipFilter init");
        mTextureRenderer = new GLMvpTextureRenderer();
        mTextureRenderer.setVideoMode(mVideoMode);
        mFrameBuffer = new GLFrameBuffer(mOutputWidth, mOutputHeight);
        mInited = true;
    }

    public void deInit() {
        YYLog.info(this, "[Preprocess]ClipFilter deInit");
        if (mFrameBuffer != null) {
            mFrameBuffer.deInit();
            mFrameBuffer = null;
        }
        if (mTextureRenderer != null) {
            mTextureRenderer.deInit();
            mTextureRenderer = null;
        }
        mInited = false;
    }

    /**
     * Rebuilds both GL objects on any size change. The first call after construction, with the
     * output at 0x0 and a target of 720x1280, creates them.
     */
    private boolean checkOutputChanged(int width, int height) {
        if (height != mOutputHeight || width != mOutputWidth) {
            YYLog.info("TAG", " sample.mTextureId log : mGLReshape checkOutputChanged mOutputWidth = " + mOutputWidth + " mOutputHeight = " + mOutputHeight + " dstWidth = " + width + " dstHeight = " + height);
            deInit();
            mOutputWidth = width;
            mOutputHeight = height;
            init();
            return true;
        }
        return false;
    }


    public int reshape(YYMediaSample sample, int encodeWidth, int encodeHeight, boolean consumeFlip, boolean consumeMirror) {
        // Pass-through: no GL work, and the sample's own texture and transform are left untouched.
        if (sample.mWidth == encodeWidth && sample.mHeight == encodeHeight && !consumeFlip && !consumeMirror) {
            return sample.mTextureId;
        } else {
            return render(sample, encodeWidth,
                    encodeHeight, consumeFlip, consumeMirror);
        }
    }


    public int render(YYMediaSample sample, int encodeWidth, int encodeHeight, boolean consumeFlip, boolean consumeMirror) {
        // Only a target where both sides are zero is rejected; a single zero side still reaches
        // checkOutputChanged.
        if (encodeWidth == 0 && encodeHeight == 0) {
            YYLog.error(this, "[Preprocess]invalid encoder width or height");
            return sample.mTextureId;
        }
        checkOutputChanged(encodeWidth, encodeHeight);
        if (!mInited) {
            return sample.mTextureId;
        }
        mFrameBuffer.bind();
        mTextureRenderer.setFlipY(consumeFlip);
        mTextureRenderer.setFlipX(consumeMirror);
        mTextureRenderer.render(sample.mTextureId, sample.mTransform, sample.mWidth, sample.mHeight, mOutputWidth, mOutputHeight);
        // The output texture already has the sample's transform baked in, so this keeps consumers
        // from applying it a second time.
        System.arraycopy(GLDataUtils.MATRIX_4X4_IDENTITY, 0, sample.mTransform, 0, sample.mTransform.length); //纹理坐标改变了，所以设置矩阵为单位矩阵
        mFrameBuffer.unbind();
        // The sample's own texture id is not changed; callers must use this returned id.
        return mFrameBuffer.getTextureId();
    }

}
