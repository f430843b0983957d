/*
 * Zooms into the centre of each video frame on the GPU, drawing a crop of the input scaled by
 * zoomRatio into a framebuffer that init allocates once at the output size. processMediaSample
 * either forwards the frame downstream itself or, with passthrough false, only rewrites the sample
 * so a caller can deliver it. destroy releases the framebuffer and the renderer.
 */
package com.zalsaza.mediafilters;

import android.content.Context;

import com.zalsaza.gpuimagefilter.filter.BaseFilter;
import com.zalsaza.toolbox.gles.render.GLMvpTextureRenderer;
import com.zalsaza.toolbox.gles.utils.GLDataUtils;
import com.zalsaza.toolbox.gles.utils.GLFrameBuffer;
import com.zalsaza.toolbox.video.VideoModeUtils;
import com.zalsaza.ymrmodel.YYMediaSample;

public class VideoZoomFilter extends BaseFilter {
  private static final String TAG = "VideoZoomFilter";

  protected GLMvpTextureRenderer mMvpTextureRenderer = null;

  protected GLFrameBuffer mFrameBuffer;

  /**
   * The default of 0 and a value of 1 both leave frames untouched.
   */
  private float zoomRatio = 0f;

  @Override
  public void init(Context  context, int videoWidth, int videoHeight, boolean isHardware, int type) {
    super.init(context, videoWidth, videoHeight, isHardware, type);
    mMvpTextureRenderer = new GLMvpTextureRenderer();
    mFrameBuffer = new GLFrameBuffer(mOutputWidth, mOutputHeight);
  }

  @Override
  public void destroy() {
    super.destroy();
    if (mFrameBuffer != null) {
      mFrameBuffer.deInit();
      mFrameBuffer = null;
    }
    if (mMvpTextureRenderer != null) {
      mMvpTextureRenderer.deInit();
      mMvpTextureRenderer = null;
    }
  }

  /**
   * Zoom内部设置
   * @param zoomParam 缩放比例
   */
  public void setZoomRatio(float zoomParam) {
    if (zoomRatio != zoomParam) {
      zoomRatio = zoomParam;
    }
  }

  @Override
  public boolean processMediaSample(YYMediaSample sample, Object extra) {
    // The single-argument form always delivers the sample downstream.
    return processMediaSample(sample, extra, true);
  }

  /**
   * Returns true only when the frame was drawn into the framebuffer; false means the sample still
   * holds its input texture.
   */
  public boolean processMediaSample(YYMediaSample sample, Object extra, boolean passthrough) {
    // 缩放比例为0或1时不用处理
    if (zoomRatio == 0f || zoomRatio == 1.0f) {
      if (passthrough) {
        deliverToDownStream(sample);
      }
      return false;
    }
    mFrameBuffer.bind();

    // The crop is the input size divided by the zoom and centred: zoom 1.5 on 1920x1080 crops
    // 1280x720 at (320, 180).
    int renderWidth = (int) (sample.mWidth / zoomRatio);
    int renderHeight = (int) (sample.mHeight / zoomRatio);
    int x = (sample.mWidth - renderWidth) / 2;
    int y = (sample.mHeight - renderHeight) / 2;

    mMvpTextureRenderer.setCropField(renderWidth, renderHeight, x, y, sample.mWidth, sample.mHeight);
    float[] mvpMatrix = GLDataUtils.MATRIX_4X4_IDENTITY;
    mMvpTextureRenderer.setVideoMode(VideoModeUtils.VideoMode.AspectFill);
    mMvpTextureRenderer.render(sample.mTextureId, mvpMatrix, sample.mWidth, sample.mHeight, mOutputWidth, mOutputHeight);

    // Only width, height, texture and framebuffer ids are replaced; the encode size keeps its
    // earlier value.
    sample.mWidth = mOutputWidth;
    sample.mHeight = mOutputHeight;
    sample.mTextureId = mFrameBuffer.getTextureId();
    sample.mFrameBufferId = mFrameBuffer.getFrameBufferId();
    mFrameBuffer.unbind();

    if (passthrough) {
      deliverToDownStream(sample);
    }

    return true;
  }
}
