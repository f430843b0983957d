/*
 * Draws an effect loaded from a file over each video frame and passes the frame on. A config entry
 * with bit 0x1 set supplies a file path. That path creates the effect on first use or updates it
 * afterwards, sets its mirror mode by effect version and registers the message callback; bit 0x20
 * supplies a stop listener. While an effect is on, each frame has its face data (real or, if
 * configured, default points) and its segmentation data prepared, is seeked to the sample's
 * timestamp, and is drawn into the filter's texture, which then reaches the sample through a
 * texture swap or a copy into a frame buffer. init must run before frames arrive, since it sets
 * the context and the frame data holder.
 */
package com.zalsaza.gpuimagefilter.filter;

import android.content.Context;

import com.orangefilter.OrangeFilter;
import com.zalsaza.common.GlobalConfig;
import com.zalsaza.gpuimagefilter.param.ARGiftFilterParameter;
import com.zalsaza.gpuimagefilter.param.BaseFilterParameter;
import com.zalsaza.gpuimagefilter.utils.CommonUtil;
import com.zalsaza.toolbox.gles.utils.GLErrorUtils;
import com.zalsaza.toolbox.log.YYLog;
import com.zalsaza.ymrmodel.YYMediaSample;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ARGiftFilter extends BaseFilter {

    private static final String TAG = "ARGiftFilter";
    /**
     * 是否使用了特效，如果为true,则使用Effect，否则直接渲染输入图层
     */
    private boolean mIsUseEffect = false;
    /**
     * Reused for every frame; it is created in init, so processMediaSample must not run before
     * init.
     */
    private OrangeFilter.OF_FrameData mFrameData = null;
    private OnOFEffectAnimationStopListener mOnOFEffectAnimationStopListener = null;
    /**
     * Last path that produced a valid effect; it is passed to the stop listener.
     */
    private String mEffectPath = null;

    @Override
    public void init(Context context, int outputWidth, int outputHeight, boolean isExternalTexture, int ofContext) {
        GLErrorUtils.checkGlError("init start");
        super.init(context, outputWidth, outputHeight, isExternalTexture, ofContext);
        GLErrorUtils.checkGlError("init end");
        YYLog.info(TAG, "init outputWidth=" + outputWidth + " outputHeight=" + outputHeight);

        mFrameData = new OrangeFilter.OF_FrameData();
    }

    @Override
    public void destroy() {
        GLErrorUtils.checkGlError("destroy start");
        super.destroy();
        // The effect belongs to this filter, so it is destroyed here and the id set back to -1, so
        // that a later path creates a fresh one.
        if (mFilterId != -1) {
            OrangeFilter.destroyEffect(mOFContext, mFilterId);
            mFilterId = -1;
        }
        GLErrorUtils.checkGlError("destroy end");
        YYLog.info(TAG, "destroy");
    }

    @Override
    protected void updateParams() {
        // Every entry is cast to ARGiftFilterParameter, and each one overwrites mOPType, so after
        // the loop mOPType holds the last entry's bits.
        Set<Map.Entry<Integer, BaseFilterParameter>> set = mFilterInfo.mFilterConfigs.entrySet();
        Iterator<Map.Entry<Integer, BaseFilterParameter>> it = set.iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, BaseFilterParameter> entry = it.next();
            ARGiftFilterParameter param = (ARGiftFilterParameter) entry.getValue();
            mOPType = param.mOPType;

            if ((mOPType & 0x1) != 0) {
                updateParams(param.mEffectPath);
            }
            if ((mOPType & 0x20) != 0) {
                mOnOFEffectAnimationStopListener = param.mOnOFEffectAnimationStopListener;
            }
        }
    }

    private void updateParams(String effectPath) {
        if (effectPath != null) {
            // The directory part is passed as the effect's resource folder, so for "a/b/c" it is
            // "a/b"; a path with no slash returns at once and leaves the current effect and its
            // state untouched.
            int index = effectPath.lastIndexOf("/");
            if (index < 0) {
                return;
            }
            String dir = effectPath.substring(0, index);
            if (-1 == mFilterId) {
                mFilterId = OrangeFilter.createEffectFromFile(mOFContext, effectPath, dir);
            } else {
                OrangeFilter.updateEffectFromFile(mOFContext, mFilterId, effectPath, dir);
            }
            // A non-positive id turns the effect off, and every frame then passes straight
            // through; the id goes back to -1, so the next path creates the effect anew.
            if (mFilterId <= 0) {
                mFilterId = -1;
                mIsUseEffect = false;
                return;
            } else {
                mEffectPath = effectPath;
                OrangeFilter.OF_EffectInfo info = new OrangeFilter.OF_EffectInfo();
                // Effects reporting version 4 or higher get mirror mode 2, and older ones get mode
                // 1.
                OrangeFilter.getEffectInfo(mOFContext, mFilterId, info);
                //设置镜像
                if (info.version >= 4) {
                    OrangeFilter.setEffectMirrorMode(mOFContext, mFilterId, 2);
                } else {
                    OrangeFilter.setEffectMirrorMode(mOFContext, mFilterId, 1);
                }

                registerOFCallbackMsg();//注册of_filter消息回调
            }
            mIsUseEffect = true;
        } else {
            // A null path switches the effect off but keeps mFilterId, so the effect is not
            // destroyed and a later path updates it in place.
            mIsUseEffect = false;
        }
    }

    @Override
    public boolean processMediaSample(YYMediaSample sample, Object impl) {
        GLErrorUtils.checkGlError("ARGiftFilter process() begin");
        // With no effect the sample is delivered without being drawn on.
        if (mIsUseEffect) {
            if (sample.mFaceFrameDataArr.length > 0) {
                mFrameData.faceFrameDataArr = sample.mFaceFrameDataArr;
            } else if (GlobalConfig.getInstance().isNeedDefaultFaceData()) {
                // 需要默认人脸
                mFrameData.faceFrameDataArr = new OrangeFilter.OF_FaceFrameData[1];
                mFrameData.faceFrameDataArr[0] = new OrangeFilter.OF_FaceFrameData();

                // Frames that are portrait or square (width <= height, e.g. 720x1280) take the
                // upright default points; wider frames such as 1280x720 take the horizontal set.
                if ((sample.mWidth <= sample.mHeight)) {
                    mFrameData.faceFrameDataArr[0].facePoints =
                            GlobalConfig.getInstance().getDefaultFacePoints();
                } else {
                    mFrameData.faceFrameDataArr[0].facePoints =
                            GlobalConfig.getInstance().getDefaultFacePointsHorizontal();
                }
            } else {
                // No faces in this frame: an earlier frame's faces are not reused.
                mFrameData.faceFrameDataArr = sample.mFaceFrameDataArr;
            }

            mFrameData.segmentFrameData = sample.mSegmentFrameData;
            OrangeFilter.prepareFrameData(mOFContext, mOutputWidth, mOutputHeight, mFrameData);


            //跳转到指定时间点
            if (sample.mTimestampMs > 0) {
                // A timestamp of 0 or less skips the seek.
                OrangeFilter.seekEffectAnimation(mOFContext, mFilterId, (int) (sample.mTimestampMs));
            }

            // The effect reads the sample's texture and writes into mTexture at the output size.
            int ret = OrangeFilter.applyFrame(mOFContext, mFilterId, CommonUtil.toInputArray(sample),
                    CommonUtil.toOutputArray(mOutputWidth, mOutputHeight, mTexture.getTextureId()));
            // A return value of 7 calls the stop listener with the current effect path; other
            // values are ignored.
            if (7 == ret && mOnOFEffectAnimationStopListener != null) {
                mOnOFEffectAnimationStopListener.onOFEffectAnimationStop(mEffectPath);
            }

            // With frame buffer reuse the sample simply takes mTexture's id and mTexture takes the
            // input id; otherwise mTexture is rendered into the filter's first frame buffer.
            if (mFBOReuse) {
                super.swapTexture(sample);
            } else {
                super.drawToFrameBuffer(sample);
            }
        }

        GLErrorUtils.checkGlError("EffectFilter process() end");
        // The output size is written back to the sample whether or not the effect ran.
        sample.mWidth = mOutputWidth;
        sample.mHeight = mOutputHeight;
        deliverToDownStream(sample);

        return true;
    }
}
