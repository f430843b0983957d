/*
 * Resizes each video frame on the GPU to an output size taken from filter parameters, or from a
 * preset aspect ratio applied to the frame height, and can also zoom into the frame centre.
 * updateParams copies the parameters into fields and sets mDirty. The next processMediaSample then
 * recomputes the output size and reallocates the framebuffer before drawing. Frames that need
 * neither zoom nor resizing are passed on unchanged, and the framebuffer is released until a frame
 * needs drawing again.
 */
package com.zalsaza.mediafilters;

import android.content.Context;

import com.zalsaza.api.config.AspectRatioType;
import com.zalsaza.gpuimagefilter.filter.BaseFilter;
import com.zalsaza.gpuimagefilter.param.BaseFilterParameter;
import com.zalsaza.gpuimagefilter.param.VideoResizeFilterParameter;
import com.zalsaza.toolbox.gles.render.GLMvpTextureRenderer;
import com.zalsaza.toolbox.gles.utils.GLDataUtils;
import com.zalsaza.toolbox.gles.utils.GLFrameBuffer;
import com.zalsaza.toolbox.log.YYLog;
import com.zalsaza.toolbox.video.VideoModeUtils;
import com.zalsaza.ymrmodel.YYMediaSample;

import java.util.Map;

/**
 * 修改视频的尺寸滤镜
 */
public class VideoResizeFilter extends BaseFilter {
    private static final String TAG = "VideoResizeFilter";

    /**
     * Draws the input texture into mFrameBuffer with a centre crop; it is created in init, so init
     * must run before processMediaSample.
     */
    protected GLMvpTextureRenderer mMvpTextureRenderer = null;

    /**
     * Offscreen target sized to the output; it is null while frames pass through unchanged.
     */
    protected GLFrameBuffer mFrameBuffer;

    /**
     * Zoom factor where 0 and 1 both mean no zoom; a value of 2 shows the central half of each
     * side.
     */
    private float mZoomRatio = 1.0f;

    //参数指定了输出尺寸时，忽略预置长宽比
    private boolean mIgnoreAspectRatio = false;

    //参数变化，需要重新计算输出尺寸
    private boolean mDirty = true;

    //预置长宽比
    private AspectRatioType mAspectRatio = AspectRatioType.ASPECT_RATIO_OTHER;

    @Override
    public void init(Context context, int videoWidth, int videoHeight, boolean isHardware, int type) {
        super.init(context, videoWidth, videoHeight, isHardware, type);
        mMvpTextureRenderer = new GLMvpTextureRenderer();
    }

    @Override
    protected void updateParams() {
        // Every configured parameter is applied in turn, so with several entries the last one's
        // zoom and aspect ratio win.
        Map<Integer, BaseFilterParameter> config = mFilterInfo.mFilterConfigs;
        for (Map.Entry<Integer, BaseFilterParameter> entry : config.entrySet()) {
            VideoResizeFilterParameter param = (VideoResizeFilterParameter) entry.getValue();
            // Only a positive width and height that differ from the current output replace it;
            // once set, mIgnoreAspectRatio stays true, so later frames keep this explicit size.
            if (param.width > 0 && param.height > 0 &&
                    (param.width != mOutputWidth || param.height != mOutputHeight)) {
                mOutputWidth = param.width;
                mOutputHeight = param.height;
                mIgnoreAspectRatio = true;
                YYLog.info(TAG, "ignoreAspectRatio:" + param.aspectRatioType);
            }
            mZoomRatio = param.zoomRatio;

            // The parameter carries the enum's ordinal; an index outside AspectRatioType's range
            // makes the values() lookup throw.
            if (mAspectRatio.ordinal() != param.aspectRatioType) {
                mAspectRatio = AspectRatioType.values()[param.aspectRatioType];
            }

            // Dirty is set even when nothing changed, so every parameter update reallocates the
            // framebuffer on the next frame.
            mDirty = true;
            YYLog.info(TAG, "update resize param:" + param.aspectRatioType);
        }
    }

    /**
     * Zoom内部设置
     *
     * @param zoomParam 缩放比例
     */
    public void setZoomRatio(float zoomParam) {
        // Zoom only changes the crop, not the output size, so mDirty is left alone and no buffer
        // is reallocated.
        if (mZoomRatio != zoomParam) {
            mZoomRatio = zoomParam;
        }
    }


    @Override
    public boolean processMediaSample(YYMediaSample sample, Object extra) {
        if (mDirty) {
            // Preset ratios keep the input height and derive the width from it: a 1280-high frame
            // gives a width of 960 for 4:3, 720 for 16:9 and 1280 for 1:1.
            if (!mIgnoreAspectRatio) {
                switch (mAspectRatio) {
                    case ASPECT_RATIO_4_3:
                        mOutputWidth = sample.mHeight * 3 / 4;
                        mOutputHeight = sample.mHeight;
                        break;
                    case ASPECT_RATIO_16_9:
                        mOutputWidth = sample.mHeight * 9 / 16;
                        mOutputHeight = sample.mHeight;
                        break;
                    case ASPECT_RATIO_1_1:
                        mOutputWidth = mOutputHeight = sample.mHeight;
                        break;
                    case ASPECT_RATIO_OTHER:
                    default:
                        mOutputWidth = sample.mWidth;
                        mOutputHeight = sample.mHeight;
                        break;
                }
            }

            // A zero size keeps the previous buffer instead of allocating an empty one; a buffer
            // that is replaced is released first.
            if (mOutputWidth > 0 && mOutputHeight > 0) {
                if (mFrameBuffer != null) {
                    mFrameBuffer.deInit();
                }
                mFrameBuffer = new GLFrameBuffer(mOutputWidth, mOutputHeight);
            }


            mDirty = false;
        }

        // 不缩放且尺寸不变时，直接透传
        if ((mZoomRatio == 0.0f || mZoomRatio == 1.0f) && sample.mWidth == mOutputWidth && sample.mHeight == mOutputHeight) {
            if (mFrameBuffer != null) {
                mFrameBuffer.deInit();
            }
            mFrameBuffer = null;
            super.deliverToDownStream(sample);
            return true;
        }

        // 透传时释放了帧缓冲，之后缩放比例变化需重新创建
        if (mFrameBuffer == null) {
            mFrameBuffer = new GLFrameBuffer(mOutputWidth, mOutputHeight);
        }

        mFrameBuffer.bind();

        // 0 表示未设置缩放
        float zoom = mZoomRatio == 0.0f ? 1.0f : mZoomRatio;
        // The crop is the input size divided by the zoom and centred: zoom 2 on 1280x720 crops
        // 640x360 at (320, 180), and AspectFill then spreads that crop over the whole output.
        int renderWidth = (int) (sample.mWidth / zoom);
        int renderHeight = (int) (sample.mHeight / zoom);
        int x = (sample.mWidth - renderWidth) / 2;
        int y = (sample.mHeight - renderHeight) / 2;

        mMvpTextureRenderer.setCropField(renderWidth, renderHeight, x, y, sample.mWidth, sample.mHeight);
        float[] mvpMatrix = GLDataUtils.MATRIX_4X4_IDENTITY;
        mMvpTextureRenderer.setVideoMode(VideoModeUtils.VideoMode.AspectFill);
        mMvpTextureRenderer.render(sample.mTextureId, mvpMatrix, sample.mWidth, sample.mHeight, mOutputWidth, mOutputHeight);

        // The sample is rewritten to point at the framebuffer's texture and the new size,
        // including the encode size, so downstream stages see the resized frame.
        sample.mWidth = mOutputWidth;
        sample.mHeight = mOutputHeight;
        sample.mEncodeWidth = mOutputWidth;
        sample.mEncodeHeight = mOutputHeight;
        sample.mTextureId = mFrameBuffer.getTextureId();
        sample.mFrameBufferId = mFrameBuffer.getFrameBufferId();
        mFrameBuffer.unbind();

        super.deliverToDownStream(sample);

        return true;
    }

    private VideoModeUtils.RenderRect calcTextureRenderRect(int screenWidth,
                                                            int screenHeight,
                                                            int textureWidth,
                                                            int textureHeight) {

        VideoModeUtils.RenderRect renderRect = new VideoModeUtils.RenderRect(screenWidth, screenHeight);

        int x = 0;
        int y;
        if ((float) screenHeight / screenWidth < (float) textureHeight / textureWidth) {
            int fitWidth = textureWidth * screenHeight / textureHeight;
            x = (screenWidth - fitWidth) / 2;
            screenWidth = fitWidth;
            y = 0;
        } else {
            int fitHeight = textureHeight * screenWidth / textureWidth;
            y = (screenHeight - fitHeight) / 2;
            screenHeight = fitHeight;
        }

        renderRect.x = x;
        renderRect.y = y;
        renderRect.width = screenWidth;
        renderRect.height = screenHeight;
        return renderRect;
    }

    /**
     * Output size comes only from parameters or the preset ratio, so outside calls to set it have
     * no effect.
     */
    @Override
    public void setOutputSize(int width, int height) {}
}
