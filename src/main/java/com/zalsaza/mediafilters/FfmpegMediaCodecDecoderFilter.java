/*
 * Decodes compressed video samples taken from an input MediaBufferQueue through an FFmpeg-backed
 * codec wrapper that uses the MediaCodec-style index API, and hands the decoded raw frames to an
 * output filter. All codec work runs on a dedicated YMRThread. initDecoder starts the thread and
 * posts an init message, while decodeFrame, the two queue callbacks and getMediaSample post decode
 * messages that handleMessage dispatches. Each decode pass first retries a held-back frame, then
 * feeds input buffers until the queue or codec runs dry, then drains output buffers. Frame
 * dimensions come from the media format at init and are updated by the native format-change
 * callback.
 */
package com.zalsaza.mediafilters;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Message;
import android.util.Log;

import com.zalsaza.api.common.SampleType;
import com.zalsaza.mediacodec.VideoDecodeType;
import com.zalsaza.svplayer.CodecBufferCompatWrapper;
import com.zalsaza.svplayer.FfmpegCodecWrapper;
import com.zalsaza.svplayer.ICodec;
import com.zalsaza.svplayer.MediaInfo;
import com.zalsaza.svplayer.NativeFfmpeg;
import com.zalsaza.toolbox.log.YYLog;
import com.zalsaza.toolbox.thread.YMRThread;
import com.zalsaza.toolbox.video.MediaFormatHelper;
import com.zalsaza.ymrmodel.YYMediaSample;
import com.zalsaza.ymrmodel.YYMediaSampleAlloc;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FfmpegMediaCodecDecoderFilter extends AbstractMediaDecoderFilter implements
        YMRThread.Callback, MediaBufferQueue.InputCallback, MediaBufferQueue.OutputCallback<YYMediaSample>, NativeFfmpeg.Callback {
    private static String TAG = "FfmpegMediaCodecDecoderFilter";
    /**
     * Decoded sample the output filter refused. While it is non-null, doDecodeFrame keeps retrying
     * it before touching the codec, so frames leave in order.
     */
    protected YYMediaSample mLastDecodeSample = null;
    protected int mWidth = 0;
    protected int mHeight = 0;
    protected int mPlanWidth = 0;
    protected int mPlanHeight = 0;
    protected MediaBufferQueue<YYMediaSample> mInputBufferQueue = null;
    protected MediaBufferQueue<YYMediaSample> mOutputBufferQueue = null;
    protected AbstractYYMediaFilter mOutputFilter = null;
    /**
     * Millisecond timestamps of queued input samples, kept sorted ascending. Each decoded frame
     * takes and removes the smallest entry, so inputs queued as 40, 0, 80 yield outputs tagged 0,
     * 40, 80 whatever order the codec emits them in.
     */
    protected TreeMap<Long, Long> mDts2PtsMap = new TreeMap<>();
    protected AtomicInteger mSampleCounter = new AtomicInteger(0);
    private YMRThread mDecoderThread = null;
    private boolean mOutputTextureMode = false;
    private MediaFilterContext mFilterContext = null;
    private boolean mError = false;
    private ICodec mDecoder = null;
    private boolean mInputEos = false;
    private boolean mOutputEos = false;
    private MediaCodec.BufferInfo mBufferInfo = null;
    private int mFrameNo = 1;
    /**
     * A zero timeout makes every dequeue call non-blocking, so the decoder thread never waits
     * inside the codec; delayed decode messages do the waiting instead.
     */
    private static final long TIMEOUT_US = 0L;
    /**
     * Volatile because releaseDecoder writes it on the caller's thread while doDecodeFrame reads
     * it on the decoder thread.
     */
    private volatile boolean mIsStopped = false;
    /**
     * Taken from the first input sample so output samples come from the same pool; the global
     * allocator is used until then.
     */
    private YYMediaSampleAlloc mAllocator = null;

    private CodecBufferCompatWrapper mCodecBufferCompatWrapper;

    private VideoDecoderGroupFilter mDecoderGroup = null;

    public void setVideoDecoderGroup(VideoDecoderGroupFilter decoderGroup) {
        this.mDecoderGroup = decoderGroup;
    }

    public FfmpegMediaCodecDecoderFilter(MediaFilterContext filterContext) {
        mFilterContext = filterContext;
    }

    public void setmOutputTextureMode(boolean outputTextureMode) {
        mOutputTextureMode = outputTextureMode;
    }

    /**
     * Registering as the queue's output callback makes each outputMediaSample notification
     * schedule a decode pass.
     */
    public void setInputBufferQueue(
            MediaBufferQueue<YYMediaSample> inputBufferQueue) {
        mInputBufferQueue = inputBufferQueue;
        mInputBufferQueue.setOutputCallback(this);
    }

    /**
     * Registering as the queue's input callback lets getMediaSample requests for video schedule a
     * decode pass.
     */
    public void setOutputBufferQueue(
            MediaBufferQueue<YYMediaSample> outputBufferQueue) {
        mOutputBufferQueue = outputBufferQueue;
        mOutputBufferQueue.setInputCallback(this);
    }

    public void setOutputFilter(AbstractYYMediaFilter filter) {
        mOutputFilter = filter;
    }

    private void onDecoderError(int errorType, String errorMsg) {
        if (mDecoderGroup != null) {
            mDecoderGroup.onDecodeError(VideoDecodeType.FFMPEG_DECODE, errorType, errorMsg);
        }
    }

    @Override
    public void initDecoder(MediaFormat mediaFormat) {
        super.initDecoder(mediaFormat);
        mDecoderThread = new YMRThread("ffmpegDecoder");
        mDecoderThread.setCallback(this);
        mDecoderThread.start();
        mDecoderThread.sendEmptyMessage(MSG_INIT_DECODER);
    }

    /**
     * Width and height are read from the format only for the two frame-format values tested;
     * otherwise they stay zero until onFormatChanged supplies them. Plane size starts equal to
     * frame size.
     */
    private void doInitDecoder() {
        int videoFormat = MediaFormatHelper.getFrameFormat(mMediaFormat);
        if (videoFormat == 6 || videoFormat == 7) {
            int width = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            mWidth = width;
            mPlanWidth = mWidth;
            mHeight = height;
            mPlanHeight = mHeight;
            Log.e(TAG, "formatWidth: " + width);
            Log.e(TAG, "formatHeight: " + height);
        }
        mBufferInfo = new MediaCodec.BufferInfo();
        // Passing this registers onFormatChanged with the native side, while the separate error
        // callback forwards failures to the decoder group.
        mDecoder = new FfmpegCodecWrapper(null, true, this);
        ((FfmpegCodecWrapper) mDecoder).setCallback(new FfmpegCodecWrapper.Callback() {
            @Override
            public void onError(int errorType, String msg) {
                onDecoderError(errorType, msg);
            }
        });
        Log.e(TAG, "format: " + mMediaFormat.toString());
        mDecoder.configure(mMediaFormat, null, null, 0);
        mDecoder.start();
        // Created after start; doDecodeFrame uses it to map buffer indices to ByteBuffers.
        mCodecBufferCompatWrapper = new CodecBufferCompatWrapper(mDecoder);
        Log.e(TAG, "[FfmpegMediaCodecDecoderFilter] create FfmpegCodecWrapper successed");
    }

    @Override
    public void releaseDecoder() {
        Log.e(TAG, "releaseDecoder ffmpeg");
        super.releaseDecoder();

        // Set before stopping the thread so any decode message still being handled returns early.
        mIsStopped = true;

        if (mDecoderThread != null) {
            mDecoderThread.stop();
            mDecoderThread = null;
        }
        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }
        mInputBufferQueue = null;
        mAllocator = null;
    }

    @Override
    public void decodeFrame() {
        if (mDecoderThread != null) {
            mDecoderThread.sendEmptyMessage(MSG_DECODER);
        }
    }

    private void decodeFrameDelay(long timeDelay) {
        if (mDecoderThread != null) {
            mDecoderThread.sendEmptyMessageDelayed(MSG_DECODER, timeDelay);
        }
    }

    /**
     * Returns without feeding the codec while the held sample is still refused;
     * tryToDeliverToOutputFilter has already scheduled the retry.
     */
    public void doDecodeFrame() {
        if (mIsStopped) {
            return;
        }

        if (mDecoder == null) {
            return;
        }

        if (mInputBufferQueue == null) {
            return;
        }

        if (mLastDecodeSample != null) {
            if (!tryToDeliverToOutputFilter(mLastDecodeSample)) {
                return;
            }
            // Delivery succeeded, so this filter drops its reference.
            mLastDecodeSample.decRef();
            mLastDecodeSample = null;
        }

        if (!mInputEos) {
            addSampleToCodec();
        }

        if (!mOutputEos) {
            decodeSampleFromCodec();
        }
    }

    /**
     * The sample is removed from the queue only after it is queued to the codec, so a sample
     * peeked when no input buffer is free stays for the next pass. End of stream is sent as an
     * empty flagged buffer and sets mInputEos, which stops all further input.
     */
    private void addSampleToCodec() {
        do {
            YYMediaSample sample = mInputBufferQueue.peek();
            if (sample == null) {
                break;
            }
            if (mAllocator == null) {
                mAllocator = sample.mAllocator;
            }
            final int inputIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex < 0) {
                break;
            }
            if (sample.mEndOfStream) {
                mDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                mInputBufferQueue.remove();
                mInputEos = true;
                break;
            }

            // Recorded before queueing so the output side can pair a decoded frame with a
            // timestamp.
            mDts2PtsMap.put(sample.mYYPtsMillions, sample.mYYPtsMillions);
            int bufferSize = sample.mBufferSize;
            // Converts nanoseconds to the microseconds the codec expects, e.g. 40,000,000 ns
            // becomes 40,000 µs.
            final long ptsUs = sample.mAndoridPtsNanos / 1000L;
            ByteBuffer inputData = mCodecBufferCompatWrapper.getInputBuffer(inputIndex);
            // Copies the sample's remaining bytes, while the size given to the codec is taken from
            // mBufferSize.
            inputData.put(sample.mDataByteBuffer);
            mDecoder.queueInputBuffer(inputIndex, 0, bufferSize, ptsUs, 0);
            Log.e(TAG, "queue inputindex: " + inputIndex);
            mInputBufferQueue.remove();
        } while (true);
    }

    /**
     * Drains output until the codec has nothing ready, reports a format or buffer change, or a
     * frame is refused. On try-again, another pass is scheduled 10 ms later until output end of
     * stream, which polls the codec.
     */
    private void decodeSampleFromCodec() {
        do {
            int outIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            switch (outIndex) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    if(!mOutputEos){
                        decodeFrameDelay(10);
                    }
                    return;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Log.e(TAG, "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED");
                    return;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.e(TAG, "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
                    return;
                default:
                    break;
            }
            if (outIndex < 0) {
                continue;
            }

            Log.e(TAG, "got frame");
            YYMediaSampleAlloc alloc = mAllocator != null ? mAllocator : YYMediaSampleAlloc.globalAllocator();
            YYMediaSample sample = alloc.alloc();
            // If no timestamp is pending, the sample keeps whatever timestamp the allocator gave
            // it.
            Iterator<Map.Entry<Long, Long>> itr = mDts2PtsMap.entrySet().iterator();
            if (itr.hasNext()) {
                Map.Entry<Long, Long> entry = itr.next();
                sample.mYYPtsMillions = entry.getValue();
                itr.remove();
            }
            // End of stream
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // Once set, later passes skip output draining entirely.
                mOutputEos = true;
                mFilterContext.mStateMonitor.notifyDecoderEnd(0);
                sample.mEndOfStream = true;
                sample.mDeliverToEncoder = true;
                sample.mSampleType = SampleType.VIDEO;
                if (!tryToDeliverToOutputFilter(sample)) {
                    // The end-of-stream sample is held in mLastDecodeSample for retry, so the
                    // codec buffer can be released now.
                    mDecoder.releaseOutputBuffer(outIndex, false);
                    return;
                }
                sample.decRef();
            } else {
                ByteBuffer data = mCodecBufferCompatWrapper.getOutputBuffer(outIndex);
                ++mFrameNo;
                Log.e(TAG, "buffeinfo size:" + mBufferInfo.size + "data.remaing: " + data.remaining());
                // Copies into a heap buffer so the codec buffer can be released independently of
                // downstream use; flip then sets position 0 and limit to the copied size.
                sample.mDataByteBuffer = ByteBuffer.allocate(data.remaining());
                if (sample.mDataByteBuffer == null) {
                    YYLog.error(TAG, "no memory to allocate for decode");
                    mError = true;
                    return;
                }
                sample.mDataByteBuffer.put(data);
                ((Buffer) sample.mDataByteBuffer).flip();
                sample.mBufferOffset = 0;
                sample.mDeliverToEncoder = true;
                sample.mWidth = mWidth;
                sample.mHeight = mHeight;

                sample.mPlanWidth = mPlanWidth;
                sample.mPlanHeight = mPlanHeight;
                sample.mSampleType = SampleType.VIDEO;
                sample.mEncodeWidth = mFilterContext.getVideoEncoderConfig().getEncodeWidth();
                sample.mEncodeHeight = mFilterContext.getVideoEncoderConfig().getEncodeHeight();
                // Milliseconds back to nanoseconds, e.g. 40 ms becomes 40,000,000 ns.
                sample.mAndoridPtsNanos = sample.mYYPtsMillions * 1000 * 1000;
                mFilterContext.mStateMonitor.notifyDecoder(0, sample.mYYPtsMillions);
                if (!tryToDeliverToOutputFilter(sample)) {
                    // The frame data was already copied, so releasing the codec buffer is fine;
                    // the held sample is redelivered on a later pass.
                    mDecoder.releaseOutputBuffer(outIndex, false);
                    return;
                }
                sample.decRef();
            }

            mDecoder.releaseOutputBuffer(outIndex, false);

        } while (true);

    }

    /**
     * A missing output filter counts as a refusal. On refusal the sample is stored for retry and a
     * pass is scheduled 100 ms later, and false tells callers not to decRef it.
     */
    private boolean tryToDeliverToOutputFilter(YYMediaSample sample) {
        if (mOutputFilter == null || !mOutputFilter.processMediaSample(sample, this)) {
            // output filter cannot process the sample, and then try it again
            mLastDecodeSample = sample;

            // use a delay to loop
            decodeFrameDelay(100);
            return false;
        }
        return true;
    }

    private static final int MSG_DECODER = 20000;
    private static final int MSG_END_STREAM = 20001;
    private static final int MSG_INIT_DECODER = 20010;
    private static final int MSG_DEINIT_DECODER = 20011;

    @Override
    public void onStart() {
        Log.e(TAG, "[FfmpegMediaCodecDecoderFilter] onStart");
    }

    @Override
    public void onStop() {
        Log.e(TAG, "[FfmpegMediaCodecDecoderFilter] onStop");
    }

    @Override
    public void onPause() {
        Log.e(TAG, "[FfmpegMediaCodecDecoderFilter] onPause");
    }

    @Override
    public void onResume() {
        Log.e(TAG, "[FfmpegMediaCodecDecoderFilter] onResume");
    }

    @Override
    public void handleMessage(Message msg) {
        // Only decode and init messages are handled; other codes are ignored.
        switch (msg.what) {
            case MSG_DECODER:
                doDecodeFrame();
                break;
            case MSG_INIT_DECODER:
                doInitDecoder();
                break;
        }

    }

    @Override
    public void getMediaSample(SampleType sampleType) {
        // Only video requests trigger a decode pass.
        if (sampleType != SampleType.VIDEO) {
            return;
        }
        decodeFrame();
    }

    @Override
    public void outputMediaSample(YYMediaSample sample) {
        Log.e(TAG, "[FfmpegMediaCodecDecoderFilter] outputMediaSample sample.buffersize: " + sample.mBufferSize);
        decodeFrame();
    }

    @Override
    public void onFormatChanged(final MediaInfo info) {
        mWidth = info.width;
        mHeight = info.height;
        mPlanWidth = info.planeWidth;
        mPlanHeight = info.planeHeight;
        Log.e(TAG, "onFormatChanged:width=" + mWidth + ",height=" + mHeight + ",planeWidth=" + mPlanWidth + ",planeHeight=" + mPlanHeight);
    }
}
