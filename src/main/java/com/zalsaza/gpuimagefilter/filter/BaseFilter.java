/*
 * Base for GPU filters in a media filter chain, holding the output size, the effect context
 * handle, a texture renderer, and an output texture with two frame buffers. init creates the
 * texture and frame buffers only when frame buffer reuse is off. With reuse on they come from
 * setOutputTextures and setCacheFBO and are never freed here, so setFrameBufferReuse must be
 * called before init. setFilterInfo stores the config, runs the updateParams hook that subclasses
 * use to create their effect, then sends any message entries to that effect. Messages keyed by
 * timestamp are cached and sent once playback reaches them, and messages coming from the effect
 * reach doOFCallbackMsg and a weakly held callback.
 */
package com.zalsaza.gpuimagefilter.filter;

import android.content.Context;
import android.opengl.GLES11Ext;

import com.orangefilter.OrangeFilter;
import com.zalsaza.api.common.IFilterMessageCallback;
import com.zalsaza.gpuimagefilter.param.BaseFilterParameter;
import com.zalsaza.gpuimagefilter.utils.Dupable;
import com.zalsaza.gpuimagefilter.utils.FilterInfo;
import com.zalsaza.gpuimagefilter.utils.FilterJSonKey;
import com.zalsaza.mediafilters.AbstractYYMediaFilter;
import com.zalsaza.toolbox.gles.render.GLMvpTextureRenderer;
import com.zalsaza.toolbox.gles.utils.GLDataUtils;
import com.zalsaza.toolbox.gles.utils.GLFrameBuffer;
import com.zalsaza.toolbox.gles.utils.GLTexture;
import com.zalsaza.toolbox.log.YYLog;
import com.zalsaza.toolbox.video.VideoModeUtils;
import com.zalsaza.ymrmodel.YYMediaSample;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class BaseFilter  extends AbstractYYMediaFilter implements Dupable<BaseFilter> {



    private static final String TAG = "BaseFilter";

    /**
     * Config set by setFilterInfo; destroy clears its map and drops it.
     */
    protected FilterInfo mFilterInfo;

    /**
     * Texture that subclasses render into; it is owned here unless frame buffers are reused, in
     * which case setOutputTextures supplies it.
     */
    protected GLTexture mTexture = null;

    protected static final int FRAMEBUFFER_NUM = 2;
    /**
     * The draw helpers below render into index 0.
     */
    protected GLFrameBuffer[] mFrameBuffers = new GLFrameBuffer[FRAMEBUFFER_NUM];

    protected GLMvpTextureRenderer mBaseMvpTextureRenderer = null;

    protected boolean mIsInit = false;

    protected Context mContext = null;

    /**
     * Handle passed in by init; it is -1 until then.
     */
    protected int mOFContext = -1;

    /**
     * Effect id, where -1 means none; subclasses set it, and message sending in setFilterInfo
     * requires it to be above 0.
     */
    protected int mFilterId = -1;

    /**
     * Bits copied from the latest parameter by a subclass's updateParams.
     */
    protected int mOPType = 0;

    /**
     * When true, the texture and frame buffers come from outside, and this class never creates,
     * resizes or frees them.
     */
    protected boolean mFBOReuse = false;

    protected boolean mUseForPlayer = false;
    /**
     * Timestamp of the previous processSendMessage call, used to detect a jump backwards.
     */
    private long mLastFilterMessagePts = 0 ;

    /**
     * Starts empty; the callback is held weakly so this filter does not keep it alive, and events
     * are dropped once it has been collected.
     */
    protected WeakReference<IFilterMessageCallback> mFilterMessageCallbackRef = new WeakReference<>(null);

    /**
     * 用于缓存滤镜消息，key为pts
     */
    protected Map<Long,FilterMessageInfo> mCacheFilterMessagesInfo = new HashMap<>();

    /**
     * One cached message, with the timestamp it is due at and whether it has gone out since the
     * last rewind.
     */
    public static class FilterMessageInfo {
        public FilterMessageInfo(long pts, String filterMessage) {
            mPtsMs = pts;
            mFilterMessage = filterMessage;
            mHaveSend = false;
        }

        //标记该条数据是否已经消费
        public boolean mHaveSend;

        //pts
        public long mPtsMs;

        //滤镜信息
        public String mFilterMessage;
    }
    public void init(Context context, int w, int h, boolean isExternal, int ofContext) {
        // Keeps the application context rather than the one passed in, so the context argument
        // must not be null.
        mContext = context.getApplicationContext();

        mOutputWidth = w;
        mOutputHeight = h;
        mOFContext = ofContext;

        mBaseMvpTextureRenderer = new GLMvpTextureRenderer();
        mBaseMvpTextureRenderer.setVideoMode(VideoModeUtils.VideoMode.AspectFill);
        //创建FBO
        if (!mFBOReuse) {
            // The filter's own texture and both frame buffers are created at the output size; with
            // reuse, whatever was supplied stays in place.
            mTexture = new GLTexture(mOutputWidth, mOutputHeight);
            for (int i = 0; i < FRAMEBUFFER_NUM; i++) {
                mFrameBuffers[i] = new GLFrameBuffer(mOutputWidth, mOutputHeight);
            }
        }

        //设置外纹理渲染
        if (isExternal) {
            mBaseMvpTextureRenderer.setTextureTarget(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        }

        mIsInit = true;

        YYLog.info(TAG, "init outputWidth=" + w + " outputHeight=" + h + " isExtTexture" + isExternal);
    }

    protected int getTextureTarget() {
        return mBaseMvpTextureRenderer.getTextureTarget();
    }

    public void changeTextureTarget(int textureTarget) {
        mBaseMvpTextureRenderer.setTextureTarget(textureTarget);
    }

    /**
     * Only takes effect with reuse on; otherwise the texture created in init is kept and the
     * argument is ignored.
     */
    public void setOutputTextures(GLTexture texture) {
        if (mFBOReuse) {
            if (null != texture) {
                YYLog.info(TAG, "sample.mTextureId" + " log : " + "BaseFilter" + " setOutputTextures " + texture.getTextureId());
            }

            mTexture = texture;
        }
    }

    public void setCacheFBO(GLFrameBuffer[] fbo) {
        if (mFBOReuse) {
            // Likewise ignored unless reuse is on; the array reference is stored as given.
            mFrameBuffers = fbo;
        }
    }

    public void destroy() {
        // GL objects are released first; the config map is then emptied and dropped, so
        // setFilterInfo must run again before the filter is configured.
        clear();
        if (mFilterInfo != null) {
            if (null != mFilterInfo.mFilterConfigs) {
                mFilterInfo.mFilterConfigs.clear();
                mFilterInfo.mFilterConfigs = null;
            }
            mFilterInfo = null;
        }

        if (mContext != null) {
            mContext = null;
        }
    }

    public void clear() {
        // Objects borrowed under reuse are left for their owner to free.
        if (!mFBOReuse) {
            if (null != mTexture) {
                mTexture.deInit();
                mTexture = null;
            }


            for (int i = 0; i < FRAMEBUFFER_NUM; i++) {
                if (null != mFrameBuffers[i]) {
                    mFrameBuffers[i].deInit();
                    mFrameBuffers[i] = null;
                }
            }
        }

        // The renderer is always released, so init must run again before any draw call or renderer
        // setter, which would otherwise reach a null renderer.
        if (null != mBaseMvpTextureRenderer) {
            mBaseMvpTextureRenderer.deInit();
            mBaseMvpTextureRenderer = null;
        }

        mIsInit = false;

        YYLog.info(TAG, "destroy");

        // Hook for subclasses, run after the base resources are gone.
        clearAction();
    }

    public void changeSize(int newWidth, int newHeight) {
        // A zero width or height, or an unchanged size, leaves everything as it is.
        if ((newWidth != 0) && (newHeight != 0)) {
            if (mOutputWidth == newWidth && mOutputHeight == newHeight) {
                return;
            }
            YYLog.info(this, "sample.mTextureId" + " log : " + TAG + " change size: newWidth=" + newWidth + " newHeight=" + newHeight + "origWidth=" + mOutputWidth + " origHeight=" + mOutputHeight);
            mOutputWidth = newWidth;
            mOutputHeight = newHeight;

            // For example, going from 720x1280 to 1280x720 rebuilds the texture (if one exists)
            // and both frame buffers at the new size; under reuse only the stored size changes.
            if (!isFBOReuse()) {
                if (null != mTexture) {
                    mTexture.deInit();

                    mTexture = new GLTexture(mOutputWidth, mOutputHeight);
                }

                for (int i = 0; i < FRAMEBUFFER_NUM; i++) {
                    if (null != mFrameBuffers[i]) {
                        mFrameBuffers[i].deInit();
                        mFrameBuffers[i] = null;
                    }

                    mFrameBuffers[i] = new GLFrameBuffer(mOutputWidth, mOutputHeight);
                }
            }
        }
    }

    protected void setFlipY(boolean flip) {
        mBaseMvpTextureRenderer.setFlipY(flip);
    }

    protected void setRotateAngle(float angle) {
        mBaseMvpTextureRenderer.setRotateAngle(angle);
    }

    protected void setClearColor(float r, float g, float b, float a) {
        mBaseMvpTextureRenderer.setClearColor(r, g, b, a);
    }

    protected void drawSquare(int textureId, float[] matrix, int srcW, int srcH, int desW, int desH) {
        mBaseMvpTextureRenderer.render(textureId, matrix, srcW, srcH, desW, desH);
    }

    protected void drawSquare(int textureId, float[] matrix, int srcW, int srcH, int desW, int desH, boolean isFlipY) {
        mBaseMvpTextureRenderer.render(textureId, matrix, srcW, srcH, desW, desH, isFlipY);
    }

    /**
     * The rotation stays set on the shared renderer for later draws too.
     */
    protected void drawSquare(int textureId, float[] matrix, int rotateAngle, int srcW, int srcH, int desW, int desH) {
        mBaseMvpTextureRenderer.setRotateAngle(rotateAngle);
        mBaseMvpTextureRenderer.render(textureId, matrix, srcW, srcH, desW, desH);
    }

    /**
     * 将绘制结果保存到mFrameBuffers[0], 并更新sample.mTextureId
     * @param sample
     */
    protected void drawToFrameBuffer(YYMediaSample sample) {
        // Binding first sends the render into frame buffer 0, where mTexture is drawn with the
        // identity matrix from sample size to output size. Afterwards the sample points at frame
        // buffer 0's texture and framebuffer, which the next filter reads.
        mFrameBuffers[0].bind();
        mBaseMvpTextureRenderer.render(mTexture.getTextureId(), GLDataUtils.MATRIX_4X4_IDENTITY, sample.mWidth, sample.mHeight, mOutputWidth, mOutputHeight);
        sample.mTextureId = mFrameBuffers[0].getTextureId();
        sample.mFrameBufferId = mFrameBuffers[0].getFrameBufferId();

        mFrameBuffers[0].unbind();
    }

    /**
     * 渲染GPUImageFilter处理结果到mFrameBuffers[0] 并更新sample.mTextureId
     * @param sample
     * @param texureId
     */
    protected void drawTextureToFrameBuffer(YYMediaSample sample, int textureId) {
        // Same steps as drawToFrameBuffer, but the source texture is given by the caller.
        mFrameBuffers[0].bind();

        mBaseMvpTextureRenderer.render(textureId, GLDataUtils.MATRIX_4X4_IDENTITY, sample.mWidth, sample.mHeight, mOutputWidth, mOutputHeight);

        sample.mTextureId = mFrameBuffers[0].getTextureId();
        sample.mFrameBufferId = mFrameBuffers[0].getFrameBufferId();

        mFrameBuffers[0].unbind();
    }

    /**
     * 交换 sample.mTextureId 和 mTexture的TextureId
     * @param sample
     */
    protected void swapTexture(YYMediaSample sample) {
        // No pixels are copied: the sample takes mTexture's id and mTexture takes the input id, so
        // on the next frame this filter writes into the texture that was its input.
        int textureId = sample.mTextureId;
        sample.mTextureId = mTexture.getTextureId();
        mTexture.setTextureId(textureId);
    }

    public void setFrameBufferReuse(boolean reuse) {
        mFBOReuse = reuse;
    }

    public boolean isFBOReuse() {
        return mFBOReuse;
    }

    public String getFilterName() {
        return "BaseFilter";
    }

     public FilterInfo getFilterInfo() {
        return mFilterInfo;
    }

    public void setFilterInfo(FilterInfo filterInfo) {
        mFilterInfo = filterInfo;
        // mFilterInfo is already stored before this check, so a null or map-less config replaces
        // any earlier one and nothing else runs.
        if (filterInfo == null || filterInfo.mFilterConfigs == null) {
            YYLog.error(TAG, "setFilterInfo:filterInfo is valid!");
            return;
        }

        //get param from filterInfo
        updateParams();
        if (mFilterInfo.mFilterConfigs.isEmpty()) {
            return;
        }

        // updateParams has already run, so a subclass can create its effect first; messages below
        // are only sent if mFilterId is then above 0.
        Set<Entry<Integer, BaseFilterParameter>> set = mFilterInfo.mFilterConfigs.entrySet();
        Iterator<Entry<Integer, BaseFilterParameter>> it = set.iterator();
        while (it.hasNext()) {
            Entry<Integer, BaseFilterParameter> entry = it.next();
            BaseFilterParameter data = entry.getValue();
            YYLog.info(TAG, "param type: " + data.getClass().getSimpleName());
            // Only entries with bit 0x8 have their private config scanned; each key matching the
            // filter message key, in any letter case, has its value cast to String and sent to the
            // effect.
            if ((data.mOPType & 0x8) > 0) {
                Map<String, Object> conf = data.mPrivateConf;
                Iterator<Entry<String, Object>> its = conf.entrySet().iterator();
                while (its.hasNext()) {
                    Entry<String, Object> e = its.next();
                    if (e.getKey().equalsIgnoreCase(FilterJSonKey.KEY_FILTER_MESSAGE)) {
                        String message = (String) e.getValue();
                        if (mFilterId > 0) {
                            OrangeFilter.sendMessage(mOFContext, mFilterId, message);
                        }
                    }
                }
            }
        }
    }

    protected void updateParams() {}

    public void resume() {

    }

    public void pause() {

    }

    /**
     * Passes the current id even when it is -1.
     */
    public void restart() {
        OrangeFilter.restartEffectAnimation(mOFContext, mFilterId);
    }

    public int getFrameDataRequestMark() {
        return 0;
    }

    protected void restoreAction() {

    }

    protected void clearAction() {

    }

    /**
     * Returns null, matching isDupable returning false.
     */
    @Override
    public BaseFilter duplicate() {
        return null;
    }

    @Override
    public boolean isDupable() {
        return false;
    }

    public void setUseForPlayer(boolean useForPlayer) {
        mUseForPlayer = useForPlayer;
    }

    public void setFilterUIConf(Map<String, Object> filterUIConf) {
        setFilterUIConf(filterUIConf, mFilterId);
    }
    /**
     * Keys take the form "index:name", so for "1:name" the effect's filterList[1] gives the filter
     * id and "name" the parameter. getEffectInfo must succeed or nothing is changed, and a null
     * map is checked only after that call.
     */
    public void setFilterUIConf(Map<String, Object> filterUIConf, int filterConfigId) {
        //获取effect信息
        OrangeFilter.OF_EffectInfo info = new OrangeFilter.OF_EffectInfo();
        int ret = OrangeFilter.getEffectInfo(mOFContext, filterConfigId, info);
        if (ret != 0) {
            YYLog.error(this, "setFilterUIConf.OrangeFilter.getEffectInfo error : " + ret + " filterConfigId = " + filterConfigId);
            return;
        }

        if (null == filterUIConf) {
            return;
        }
        try {
            for (Map.Entry<String, Object> entry : filterUIConf.entrySet()) {
                String[] params = entry.getKey().split(":");
                // A key without a colon, or with a non-numeric or out-of-range index, throws, and
                // the catch below then logs and skips all remaining entries because the loop sits
                // inside the try.
                int filterId = info.filterList[Integer.parseInt(params[0])];
                if (filterId <= 0) {
                    YYLog.error(this, "setFilterUIConf error, filterid must > 0, but filterid=" + filterId);
                    continue;
                }

                OrangeFilter.OF_Param param = OrangeFilter.getFilterParamData(mOFContext, filterId, params[1]);
                if (null == param) {
                    continue;
                }

                // Type 0 takes a float and type 1 an int, so a Double 2.9 becomes 2.9f or 2
                // (truncated); type 7 takes a String. A value of another class, or a parameter of
                // another type, leaves param as it was read, and it is still written back below.
                switch (param.getType()) {
                    case 0:     //OF_Paramf
                        if (entry.getValue() instanceof Double) {
                            ((OrangeFilter.OF_Paramf)param).val = ((Double)entry.getValue()).floatValue();
                        } else if (entry.getValue() instanceof Integer) {
                            ((OrangeFilter.OF_Paramf)param).val = ((Integer)entry.getValue()).intValue();
                        } else if (entry.getValue() instanceof Float) {
                            ((OrangeFilter.OF_Paramf)param).val = ((Float)entry.getValue()).floatValue();
                        }
                        break;
                    case 1:     //OF_Parami
                        if (entry.getValue() instanceof Double) {
                            ((OrangeFilter.OF_Parami)param).val = ((Double)entry.getValue()).intValue();
                        } else if (entry.getValue() instanceof Float) {
                            ((OrangeFilter.OF_Parami)param).val = ((Float)entry.getValue()).intValue();
                        } else if (entry.getValue() instanceof Integer) {
                            ((OrangeFilter.OF_Parami)param).val = ((Integer)entry.getValue()).intValue();
                        }
                        break;
                    case 7: //OF_ParamString
                        if (entry.getValue() instanceof String) {
                            ((OrangeFilter.OF_ParamString)param).val = (String)entry.getValue();
                        }
                        break;
                    default:
                        break;
                }
                OrangeFilter.setFilterParamData(mOFContext, filterId, params[1], param);
            }
        }
        catch (Exception e) {
            YYLog.info(TAG, "setFilterUIConf cast: " + e.getMessage());
        }
    }

    /**
     * With no effect id nothing is registered. Any earlier listener on this effect is freed first;
     * the new one forwards each message to doOFCallbackMsg and, if it is still alive, to the weak
     * callback, and returns the message unchanged.
     */
    protected void registerOFCallbackMsg() {
        if (mFilterId != -1) {
            OrangeFilter.freeMessageCallbackListener(mOFContext, mFilterId);
            OrangeFilter.setMessageCallbackListener(mOFContext,
                    mFilterId,
                    new OrangeFilter.MessageCallbackListener() {
                @Override
                public String onReceiveMessage(int effectId, String message) {
                    doOFCallbackMsg(effectId, message);
                    IFilterMessageCallback messageCallback = mFilterMessageCallbackRef.get();
                    if (messageCallback != null) {
                        messageCallback.onEvent(message);
                    }
                    return message;
                }
            });
        }
    }

    /**
     *  处理注册的of_filter callback 消息，之类通过监听重写
     * @param effectId
     * @param message
     */
    protected void doOFCallbackMsg(int effectId, String message) {

    }

    /**
     * Replaces the whole cache, so every message starts as unsent.
     */
    protected void cacheFilterMessageInfo(Map<Long, String> filterMessages) {
        mCacheFilterMessagesInfo.clear();

        Set<Entry<Long, String>> set = filterMessages.entrySet();
        Iterator<Entry<Long, String>> it = set.iterator();
        while (it.hasNext()) {
            Entry<Long, String> e = it.next();
            long pts = e.getKey();
            String message = e.getValue();
            FilterMessageInfo info = new FilterMessageInfo(pts, message);
            mCacheFilterMessagesInfo.put(e.getKey(), info);
        }
    }

    protected void processSendMessage(long pts) {
        // A timestamp below the previous one, as after a seek back, marks every message unsent so
        // each fires again when reached.
        if (pts < mLastFilterMessagePts) {
            Iterator<Entry<Long, FilterMessageInfo>> itt = mCacheFilterMessagesInfo.entrySet().iterator();
            while (itt.hasNext()) {
                itt.next().getValue().mHaveSend = false;
            }
        }
        Set<Entry<Long, FilterMessageInfo>> set = mCacheFilterMessagesInfo.entrySet();
        Iterator<Entry<Long, FilterMessageInfo>> it = set.iterator();
        // Sends each unsent message whose key is at or before pts. With a cache of {1000, 3000}:
        // pts 1500 sends 1000, pts 3200 sends 3000, pts 500 then resets both and sends nothing,
        // and pts 1200 sends 1000 again. Because the cache is a HashMap, several messages due in
        // one call go out in no fixed order.
        while (it.hasNext()) {
            Entry<Long, FilterMessageInfo> e = it.next();
            long eventKey = e.getKey();
            if (pts >= eventKey && !e.getValue().mHaveSend) {
                YYLog.info(TAG, "processSendMessage:" + e.getValue().mFilterMessage
                    + ", pts:" + eventKey);
                OrangeFilter.sendMessage(mOFContext, mFilterId, e.getValue().mFilterMessage);
                e.getValue().mHaveSend = true;
            }
        }
        // Stored even when nothing was sent, so the next call can compare against it.
        mLastFilterMessagePts = pts;
    }

}
