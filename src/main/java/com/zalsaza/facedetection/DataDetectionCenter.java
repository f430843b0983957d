/*
 * Buffers camera preview frames or RGBA video frames and runs CPU face, segmentation and gesture
 * detection on them through a VenusDetectionManager, then repackages that manager's latest results
 * as a DataDetectionPointInfo. Two lazily created instances exist, one for streaming and one for
 * still pictures, and each starts its own detect HandlerThread in init. Camera frames arrive
 * through cachePreviewFrame and are detected on the caller's thread by processCameraDataSync.
 * Video frames arrive through onVideoFrame, which posts a message that the detect thread handles
 * in processImageData, optionally blocking the caller until then. The shared frame buffers
 * mImageData and mTmpBuffer are guarded by mNv21Lock and sized by setupInputSize from the frame
 * size and data format.
 */
package com.zalsaza.facedetection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.orangefilter.OrangeFilter;
import com.xy.venus.VNN;
import com.zalsaza.api.videorecord.CameraDataUtils;
import com.zalsaza.api.videorecord.ICameraPreviewCallbackListener;
import com.zalsaza.common.GlobalConfig;
import com.zalsaza.facedetection.model.DataDetectionPointInfo;
import com.zalsaza.toolbox.camera.core.CameraInfoX;
import com.zalsaza.toolbox.gles.render.GLNV12ToRgbRenderer;
import com.zalsaza.toolbox.log.YYLog;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataDetectionCenter {
    private static final String TAG = "DataDetectionCenter";
    /**
     * Message codes sent to mProcessHandler and dispatched on msg.what inside handleMessage.
     */
    private static final int MESSAGE_STMOBILE_INIT = 99;
    private static final int MESSAGE_DETECTION_IMAGE_DATA = 100;
    private static final int MESSAGE_SET_PREVIEW_CALLBACK = 101;
    private static final int MESSAGE_DETECTION_CAMERA_DATA = 102;
    private static final int MESSAGE_DETECTION_INIT_FACEDATA = 103;
    private static final int MESSAGE_DETECTION_SET_FACE_LIMIT = 104;
    private static final int MESSAGE_DETECTION_RESET_FACE_LIMIT = 105;
    private static final int MESSAGE_DETECTION_RESET_POINT_INFO = 106;
    /**
     * Size that setCameraInfo hands to setupInputSize; being non-zero, it is used as is rather
     * than replaced by the camera's preview size.
     */
    private static final int DEFAULT_WIDTH = 720;
    private static final int DEFAULT_HEIGHT = 1280;

    /**
     * Class name probed by checkSTMobile through Class.forName; whether it loads is the only input
     * to mValidSTMobile.
     */
    private static final String STMOBILE_CLASS_PATH = "com.sensetime.stmobile.STMobileHumanActionNative";

    /**
     * Runs every CPU detection and keeps the latest results that getCurrentFacePointInfo and
     * getSegmentImageData read back.
     */
    private VenusDetectionManager mVenusDetectionManager = null;

    /**
     * Created in init and null before it, which is why the public methods that post messages check
     * it first.
     */
    private Handler mProcessHandler;
    private HandlerThread mHandlerThread;

    /**
     * True only for the instance from getPictureInstance; it is passed on as the still-image flag,
     * and processImageData drops its buffers after each frame when it is set.
     */
    private boolean mPictureMode = false;
    private boolean mValidSTMobile;

    /**
     * mCameraInfoLock guards mCameraInfoX; mNv21Lock guards the frame buffers and their size;
     * mSTMobileLock is held for each handled message and by deInit; mDetectOutputLock pairs the
     * wait in onVideoFrame with the notify in processImageData.
     */
    private final Object mCameraInfoLock = new Object();
    private final Object mNv21Lock = new Object();
    private final Object mSTMobileLock = new Object();
    private final Object mDetectOutputLock = new Object();

    /**
     * Volatile so the double-checked creation in getInstance and getPictureInstance never
     * publishes a half-built instance.
     */
    private volatile static DataDetectionCenter mInstance;
    private volatile static DataDetectionCenter mPictureInstance;
    /**
     * Static, so both instances share it; it decides whether setCameraInfo sizes buffers for the
     * camera format or for four-byte RGBA.
     */
    private static AtomicBoolean mCameraModel = new AtomicBoolean(true);

    /**
     * Set at the end of init; onVideoFrame and processImageData refuse frames until then.
     */
    private AtomicBoolean mInited = new AtomicBoolean(false);

    private boolean mNeedCheckFace = false;
    private boolean mUseSTCheckFace = false;

    private boolean mNeedSegmentCpu = false;
    private boolean mNeedHairSegmentCpu = false;
    private boolean mNeedGestureDetectCpu = false;

    private CameraInfoX mCameraInfoX = null;
    private Context mContext = null;
    private int mImageHeight = 0;
    private int mImageWidth = 0;
    private byte[] mImageData;
    private byte[] mTmpBuffer;
    /**
     * Format of the last cached preview frame; it picks the buffer sizes and the image type passed
     * to detection, and while it is unknown setupInputSize allocates nothing in camera mode.
     */
    private CameraDataUtils.CameraDataFormat mCameraDataFormat = CameraDataUtils.CameraDataFormat.CameraDataUnknown;
    /**
     * True while onVideoFrame waits for the detect thread; processImageData notifies only when it
     * is set and clears it.
     */
    private AtomicBoolean mIsFirstFrame = new AtomicBoolean(false);
    private AtomicBoolean mCameraDetectOn = new AtomicBoolean(false);

    private ICameraPreviewCallbackListener mPreviewCallbackExternal = null;

    /**
     * On the first call the context must be non-null, since the constructor calls
     * getApplicationContext on it.
     */
    public static DataDetectionCenter getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DataDetectionCenter.class) {
                if (mInstance == null) {
                    mInstance = new DataDetectionCenter(context, false);
                    // init runs inside the lock, so the detect thread is started once per
                    // instance.
                    mInstance.init();
                }
            }
        }
        return mInstance;
    }

    public static DataDetectionCenter getPictureInstance(Context context) {
        if (mPictureInstance == null) {
            synchronized (DataDetectionCenter.class) {
                // A null context leaves the picture instance uncreated, so the caller gets null
                // back.
                if (mPictureInstance == null && context != null) {
                    mPictureInstance = new DataDetectionCenter(context, true);
                    mPictureInstance.init();
                }
            }
        }
        return mPictureInstance;
    }

    /**
     * Affects both instances, and takes effect at the next setCameraInfo call.
     */
    public static void enableSTMobileCameraMode() {
        mCameraModel.set(true);
        YYLog.info(TAG, "enableSTMobileCameraMode true.");
    }

    public static void enableSTMobilePlayerMode() {
        mCameraModel.set(false);
        YYLog.info(TAG, "enableSTMobilePlayerMode false.");
    }

    /**
     * Keeps the application context for itself but hands the context as given to the detection
     * manager.
     */
    private DataDetectionCenter(Context context, boolean pictureMode) {
        this.mContext = context.getApplicationContext();
        mPictureMode = pictureMode;
        mVenusDetectionManager = new VenusDetectionManager(context);

        checkSTMobile();
    }

    private void checkSTMobile() {
        try
        {
            Class.forName(STMOBILE_CLASS_PATH);
            mValidSTMobile = true;
        } catch (ClassNotFoundException e) {
            YYLog.warn(TAG, "STMobile is invalid. " + e.toString());
            mValidSTMobile = false;
        }
    }

    private STMobileDetectionWrapper getSTMobileDetectionWrapper() {
        return null;
    }

    /**
     * The handler runs each message on the detect thread while holding mSTMobileLock, so messages
     * never overlap with each other or with the queue clearing in deInit.
     */
    private void init() {
        mUseSTCheckFace = GlobalConfig.getInstance().isPreferUseSTDetectFace();

        mHandlerThread = new HandlerThread("DetectThread");
        mHandlerThread.start();
        mProcessHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                synchronized (mSTMobileLock) {
                    switch (msg.what) {
                        case MESSAGE_DETECTION_IMAGE_DATA:
                            handleDetectionImageData(msg);
                            break;

                        case MESSAGE_STMOBILE_INIT:
                            break;

                        case MESSAGE_DETECTION_INIT_FACEDATA:
                            break;
                        case MESSAGE_DETECTION_SET_FACE_LIMIT: {
                            // setFaceLimit boxes the int into msg.obj through obtainMessage(what,
                            // obj), so this unboxing cast matches.
                            int count = (Integer) msg.obj;
                        }
                        break;
                        case MESSAGE_DETECTION_RESET_FACE_LIMIT:
                            break;
                        case MESSAGE_DETECTION_RESET_POINT_INFO:
                            break;
                    }
                }
            }
        };

        // Posted at the front of the queue so it runs before any frame message that is already
        // waiting.
        if (mUseSTCheckFace && mValidSTMobile) {
            Message message = mProcessHandler.obtainMessage(MESSAGE_STMOBILE_INIT);
            mProcessHandler.sendMessageAtFrontOfQueue(message);
        }

        // Set only after the handler exists, so a true value here means frames can be queued.
        mInited.set(true);
    }

    /**
     * Reads the extras that onVideoFrame put in the bundle; a missing key reads back as false or
     * zero.
     */
    private void handleDetectionImageData(Message msg) {
        boolean useDirection = msg.getData().getBoolean("useDirection");
        long pts = msg.getData().getLong("pts");
        float rotateAngle = msg.getData().getFloat("rotateAngle");
        processImageData(pts, useDirection, rotateAngle);
    }

    /**
     * Runs on the caller's thread, and only when at least one CPU feature is switched on. The
     * frame is copied under mNv21Lock and detection runs after the lock is released, so
     * cachePreviewFrame is never blocked while detection runs.
     */
    public void processCameraDataSync() {
        // 用于cpu人脸识别/抠图
        if (mNeedSegmentCpu || mNeedHairSegmentCpu ||
                (mNeedCheckFace && !mUseSTCheckFace) || mNeedGestureDetectCpu) {
            int imageType = 0;
            byte[] tmpBuffer;
            int width;
            int height;
            synchronized (mNv21Lock) {
                // Pixel count; at 720x1280 it is 921600, so an NV21 frame needs 1382400 bytes.
                int len = mImageHeight * mImageWidth;
                if (mCameraDataFormat == CameraDataUtils.CameraDataFormat.CameraDataNV21) {
                    if (mTmpBuffer == null || mTmpBuffer.length != (len * 3 / 2))
                        mTmpBuffer = new byte[len * 3 / 2];
                    // Returns when no frame is cached yet, for example after resetFacePointInfo,
                    // or when the cached frame has a different size.
                    if (mImageData == null || mTmpBuffer.length != mImageData.length)
                        return;

                    System.arraycopy(mImageData, 0, mTmpBuffer, 0, mImageData.length);
                    imageType = 9;  //VNN_IMG_FMT_NV21
                } else if (mCameraDataFormat == CameraDataUtils.CameraDataFormat.CameraDataGray8) {
                    // A gray frame is one byte per pixel, but the copy needs three planes of len
                    // bytes each; at 720x1280 that is 921600 in and 2764800 out.
                    if (mTmpBuffer == null || mTmpBuffer.length != (len * 3))
                        mTmpBuffer = new byte[len * 3];

                    if (mImageData == null || mTmpBuffer.length != (mImageData.length * 3))
                        return;

                    //黑白图片，填充一份到mTempBuffer，因为后续的人脸识别没有处理单字节的单通道图像
                    System.arraycopy(mImageData, 0, mTmpBuffer, 0, mImageData.length);
                    // The second and third copies land at offsets len and 2*len (len << 1),
                    // filling the remaining planes with the same gray values.
                    System.arraycopy(mImageData, 0, mTmpBuffer, len, mImageData.length);
                    System.arraycopy(mImageData, 0, mTmpBuffer, len << 1, mImageData.length);
                    imageType = 10; //VHL_VN_IMG_FMT_BGR
                } else if (mCameraDataFormat == CameraDataUtils.CameraDataFormat.CameraDataYUV_888_Skip1) {
                    // This format takes two bytes per pixel, so both buffers are len * 2 bytes.
                    if (mTmpBuffer == null || mTmpBuffer.length != (len * 2))
                        mTmpBuffer = new byte[len * 2];

                    if (mImageData == null || mTmpBuffer.length != mImageData.length)
                        return;

                    System.arraycopy(mImageData, 0, mTmpBuffer, 0, mImageData.length);
                    imageType = 9;  //VNN_IMG_FMT_NV21
                } else {
                    imageType = 9;  //VNN_IMG_FMT_NV21
                }
                // Detection below uses this copy's array and size, so a reset or resize that
                // replaces mTmpBuffer meanwhile does not reach it.
                tmpBuffer = mTmpBuffer;
                width = mImageWidth;
                height = mImageHeight;
            }

            // Face results land in the manager, which getCurrentFacePointInfo reads later; the
            // final argument asks for no rotation.
            if (mNeedCheckFace) {
                int bIsStillImage = (mPictureMode ? 1 : 0);
                mVenusDetectionManager.processFaceDetectCpu(tmpBuffer, width, height,
                        mCameraInfoX, bIsStillImage, imageType, 0);
            }
            if (mNeedSegmentCpu) {
                mVenusDetectionManager.processSegmentCpu(tmpBuffer,
                        width, height, imageType, mCameraInfoX);
            }
            if (mNeedGestureDetectCpu) {
                mVenusDetectionManager.processGestureDetectCpu(tmpBuffer, width, height,
                        imageType, mCameraInfoX);
            }
        }
    }

    /**
     * Runs on the detect thread for one RGBA frame, four bytes per pixel, so at 720x1280 both
     * buffers must be 3686400 bytes. mTmpBuffer is reallocated when the camera path left it at
     * another size.
     */
    private void processImageData(long pts, boolean useDirection, float rotateAngle) {
        if (!mInited.get())
            return;

        synchronized (mNv21Lock) {
            if (mTmpBuffer == null || mTmpBuffer.length != mImageHeight * mImageWidth * 4)
                mTmpBuffer = new byte[mImageWidth * mImageHeight * 4];

            // Returns when there is no frame or its size differs from the current dimensions.
            if (mImageData == null || mTmpBuffer.length != mImageData.length)
                return;
            System.arraycopy(mImageData, 0, mTmpBuffer, 0, mImageData.length);
        }

        int rotateType = 0;
        int rotateQuarter = 0;
        // rotateQuarter counts quarter turns. Device direction 0 gives 3 and directions 1, 2 and 3
        // give 0, 1 and 2; any other value gives 0.
        if (useDirection) {
            rotateType = Accelerometer.getDirection();
            if (rotateType == 0) {
                rotateQuarter = 3;
            } else if (rotateType == 1) {
                rotateQuarter = 0;
            } else if (rotateType == 2) {
                rotateQuarter = 1;
            } else if (rotateType == 3) {
                rotateQuarter = 2;
            } else {
                rotateQuarter = 0;
            }
        } else {

            // Only an exact 0, 90, 180 or 270 matches, so 90.5 falls through to zero turns.
            if (Float.compare(rotateAngle, 0.0f) == 0) {
                rotateQuarter = 0;
            } else if (Float.compare(rotateAngle, 90.0f) == 0) {
                rotateQuarter = 1;
            } else if (Float.compare(rotateAngle, 180.0f) == 0) {
                rotateQuarter = 2;
            } else if (Float.compare(rotateAngle, 270.0f) == 0) {
                rotateQuarter = 3;
            } else {
                rotateQuarter = 0;
            }
        }

        // 用于cpu人脸识别
        if (mNeedCheckFace) {
            int bIsStillImage = (mPictureMode ? 1 : 0);

            // Quarter turns 0, 1, 2 and 3 become the orientation codes 0, 1, 4 and 2 that
            // processFaceDetectCpu takes.
            int orientation = 0;
            switch (rotateQuarter) {
                case 0:
                    orientation = 0;
                    break;
                case 1:
                    orientation = 1;
                    break;
                case 2:
                    orientation = 4;
                    break;
                case 3:
                    orientation = 2;
                    break;
                default:
                    break;
            }
            mVenusDetectionManager.processFaceDetectCpu(mTmpBuffer, mImageWidth, mImageHeight,
                    mCameraInfoX, bIsStillImage, 6, orientation);
        }

        // A still picture is handled once, so its buffers are dropped; onVideoFrame allocates
        // mImageData again when it finds it null.
        if (mPictureMode) {
            synchronized (mNv21Lock) {
                mImageData = null;
                mTmpBuffer = null;
            }
        }

        // Wakes an onVideoFrame caller that is waiting; clearing the flag keeps a later frame from
        // notifying when nobody is waiting.
        synchronized (mDetectOutputLock) {
            if (mIsFirstFrame.get()) {
                YYLog.info(TAG, "onVideoFrame notify");
                mIsFirstFrame.set(false);
                mDetectOutputLock.notify();
            }
        }
    }

    /**
     * Keeps a copy of the camera info. The nested lock taken in setupInputSize is the same
     * monitor, and Java monitors are reentrant.
     */
    public void setCameraInfo(CameraInfoX cameraInfo) {
        synchronized (mCameraInfoLock) {
            this.mCameraInfoX = new CameraInfoX(cameraInfo);
            setupInputSize(mCameraModel.get(), DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }
    }

    /**
     * In camera mode a zero width or height means using the preview size from mCameraInfoX. When
     * the size has not changed it returns early, so a change of format alone at the same size
     * reallocates nothing here; the frame paths resize their own buffers.
     */
    private void setupInputSize(boolean bCameraModel, int w, int h) {
        if (bCameraModel && (0 == w || 0 == h)) {
            // 参数为空时，说明是相机
            synchronized (mCameraInfoLock) {
                if (null != mCameraInfoX) {
                    w = mCameraInfoX.mPreviewWidth;
                    h = mCameraInfoX.mPreviewHeight;
                }
            }
        }

        if (mImageWidth == w && mImageHeight == h)
            return;

        synchronized (mNv21Lock) {
            mImageWidth = w;
            mImageHeight = h;
            YYLog.info(this, "bCameraModel "+ bCameraModel + " [face] mImageWidth: "+mImageWidth+" ,mImageHeight: "+mImageHeight);
            // Camera buffers follow the format: NV21 w*h*3/2 for both; Gray8 w*h in and three
            // times that out; YUV_888_Skip1 w*h*2 for both. An unknown format keeps the old
            // buffers.
            if (bCameraModel) {
                if (mCameraDataFormat == CameraDataUtils.CameraDataFormat.CameraDataNV21) {
                    mImageData = new byte[mImageWidth * mImageHeight * 3 / 2];
                    mTmpBuffer = new byte[mImageWidth * mImageHeight * 3 / 2];
                } else if (mCameraDataFormat == CameraDataUtils.CameraDataFormat.CameraDataGray8) {
                    mImageData = new byte[mImageWidth * mImageHeight];
                    mTmpBuffer = new byte[mImageWidth * mImageHeight * 3];
                } else if (mCameraDataFormat == CameraDataUtils.CameraDataFormat.CameraDataYUV_888_Skip1) {
                    mImageData = new byte[mImageWidth * mImageHeight * 2];
                    mTmpBuffer = new byte[mImageWidth * mImageHeight * 2];
                }
            } else {
                // Video frames are RGBA, four bytes per pixel, for both buffers.
                mImageData = new byte[mImageWidth * mImageHeight * 4];
                mTmpBuffer = new byte[mImageWidth * mImageHeight * 4];
            }
        }
    }

    /**
     * Drops frame messages still waiting, so none runs after the face-data message, and clears the
     * manager's face results.
     */
    public void initFaceDate() {
        if (mProcessHandler == null) {
            return;
        }

        mProcessHandler.removeMessages(MESSAGE_DETECTION_IMAGE_DATA);
        mProcessHandler.sendMessage(mProcessHandler.obtainMessage(MESSAGE_DETECTION_INIT_FACEDATA));

        mVenusDetectionManager.clearFaceFrameData();
    }

    /**
     * The format is recorded before setupInputSize so the buffers are sized for it. The frame is
     * cached only when its length matches that format, for example 1382400 bytes for an NV21 frame
     * at 720x1280; an unknown format is dropped without a log.
     */
    public void cachePreviewFrame(byte[] bytes, CameraDataUtils.CameraDataFormat dataFormat, int imageWidth, int imageHeight) {
        if (bytes == null) {
            YYLog.error(TAG, "[face] onPreviewFrame data=null || camera= null");
        } else {
            mCameraDataFormat = dataFormat;
            setupInputSize(true, imageWidth, imageHeight);

            int len = 0;
            if (mCameraDataFormat == CameraDataUtils.CameraDataFormat.CameraDataNV21) {
                len = mImageWidth * mImageHeight * 3 / 2;
                if (bytes.length != len) {
                    YYLog.error(TAG, "[face] onPreviewFrame data.length error! length: " + bytes.length);
                    return;
                }
            } else if (mCameraDataFormat == CameraDataUtils.CameraDataFormat.CameraDataGray8) {
                len = mImageWidth * mImageHeight;
                if (bytes.length != len) {
                    YYLog.error(TAG, "[face] onPreviewFrame data.length error! length: " + bytes.length);
                    return;
                }
            } else if (mCameraDataFormat == CameraDataUtils.CameraDataFormat.CameraDataYUV_888_Skip1) {
                len = mImageWidth * mImageHeight * 2;
                if (bytes.length != len) {
                    YYLog.error(TAG, "[face] onPreviewFrame data.length error! length: " + bytes.length);
                    return;
                }
            } else {
                return;
            }

            // Copies under mNv21Lock so processCameraDataSync and drawPreviewFrame never see a
            // half-written frame.
            synchronized (mNv21Lock) {
                if (mImageData == null || mImageData.length != len)
                    mImageData = new byte[len];
                if (mImageData != null)
                    System.arraycopy(bytes, 0, mImageData, 0, bytes.length);
            }
        }
    }

    /**
     * Width and height are swapped, so a 1080x1920 surface renders the cached frame as 1920x1080.
     * The lock keeps cachePreviewFrame from overwriting the frame during the render.
     */
    public void drawPreviewFrame(int surfaceWidth, int surfaceHeight,
                                 GLNV12ToRgbRenderer renderer) {
        int inputWidth = surfaceHeight;
        int inputHeight = surfaceWidth;

        synchronized (mNv21Lock) {
            if (mImageData != null) {
                renderer.render(inputWidth, inputHeight, inputWidth, inputHeight, ByteBuffer.wrap(mImageData));
            }
        }
    }

    /**
     * Clears the manager's face results only when ST detection is not preferred.
     */
    public void releaseFacePointInfo(DataDetectionPointInfo dataDetectionPointInfo) {
        if (!mUseSTCheckFace) {
            mVenusDetectionManager.clearFaceFrameData();
        }
    }

    /**
     * Posts the limit only when ST detection is preferred; the int is boxed into msg.obj.
     */
    public void setFaceLimit(int limit) {
        if (mProcessHandler != null && mUseSTCheckFace) {
            mProcessHandler.sendMessage(
                    mProcessHandler.obtainMessage(MESSAGE_DETECTION_SET_FACE_LIMIT, limit));
        }
    }

    public void resetFaceLimit() {
        if (mProcessHandler != null && mUseSTCheckFace) {
            mProcessHandler.sendMessage(mProcessHandler.obtainMessage(MESSAGE_DETECTION_RESET_FACE_LIMIT));
        }
    }

    /**
     * Builds a new object on each call and returns null when neither face nor gesture detection is
     * on. Face points and rectangles come from the manager's current face data, and gesture boxes
     * come from its gesture data.
     */
    public DataDetectionPointInfo getCurrentFacePointInfo() {
        DataDetectionPointInfo ret = null;
        if (mNeedCheckFace) {
            // 创建DataDetectionPointInfo
            ret = new DataDetectionPointInfo();
            if (ret.mFrameData == null)
                ret.mFrameData = new OrangeFilter.OF_FrameData();
            VNN.VNN_FaceFrameDataArr vnnFaceDetectData = mVenusDetectionManager.getFaceFrameData();
            if (vnnFaceDetectData != null && vnnFaceDetectData.facesNum > 0) {
                int facesNum = vnnFaceDetectData.facesNum;
                // Every face row gets the first face's landmark count times two, for an x and a y
                // each; for example two faces with 106 landmarks give a 2x212 array. Each face's
                // landmark array must fit in that row for the copy below.
                int pointCount = vnnFaceDetectData.facesArr[0].faceLandmarksNum * 2;
                if (facesNum != ret.mFaceCount || ret.mFacePoints == null)
                    ret.mFacePoints = new float[facesNum][pointCount];
                if (facesNum != ret.mFaceCount || ret.mFaceRects == null)
                    ret.mFaceRects = new float[facesNum][4];

                if (facesNum != ret.mFaceCount || ret.mFrameData.faceFrameDataArr == null) {
                    ret.mFrameData.faceFrameDataArr = new OrangeFilter.OF_FaceFrameData[vnnFaceDetectData.facesNum];
                    for (int faceIndex = 0; faceIndex < vnnFaceDetectData.facesNum; faceIndex++) {
                        ret.mFrameData.faceFrameDataArr[faceIndex] = new OrangeFilter.OF_FaceFrameData();
                    }
                }

                ret.mFaceCount = vnnFaceDetectData.facesNum;
                for (int i = 0; i < vnnFaceDetectData.facesNum; i++) {
                    System.arraycopy(vnnFaceDetectData.facesArr[i].faceLandmarks, 0,
                            ret.mFacePoints[i], 0, vnnFaceDetectData.facesArr[i].faceLandmarks.length);
                    // Copies four values per face, the width of each mFaceRects row.
                    System.arraycopy(vnnFaceDetectData.facesArr[i].faceRect, 0,
                            ret.mFaceRects[i], 0, ret.mFaceRects[i].length);

                }
                for (int i = 0; i < vnnFaceDetectData.facesNum; i++) {
                    // Cloned so the result does not share the manager's landmark arrays.
                    ret.mFrameData.faceFrameDataArr[i].facePoints =
                            vnnFaceDetectData.facesArr[i].faceLandmarks.clone();
                    ret.mFrameData.faceFrameDataArr[i].score =
                            vnnFaceDetectData.facesArr[i].faceScore;
                }
            } else {
                // No face found: the count is zero and the frame data carries no face array.
                ret.mFaceCount = 0;
                if (ret.mFrameData != null) {
                    ret.mFrameData.faceFrameDataArr = null;
                }
            }
        }

        //手势检测
        if (mNeedGestureDetectCpu) {
            if (ret == null)
                ret = new DataDetectionPointInfo();
            if (ret.mFrameData == null)
                ret.mFrameData = new OrangeFilter.OF_FrameData();

            VNN.VNN_GestureFrameDataArr vnnGestureFrameDataArr = mVenusDetectionManager.getVenusGestureFrameDataArr();
            // With no gestures, the gesture array and mHandCount keep the new object's defaults.
            if (vnnGestureFrameDataArr != null && vnnGestureFrameDataArr.count > 0) {
                if (vnnGestureFrameDataArr.count != ret.mHandCount
                        || ret.mFrameData.gestureFrameDataArr == null) {
                    ret.mFrameData.gestureFrameDataArr = new OrangeFilter.OF_GestureFrameData[vnnGestureFrameDataArr.count];
                }
                for (int i = 0; i < vnnGestureFrameDataArr.count; i++) {
                    if (ret.mFrameData.gestureFrameDataArr[i] == null) {
                        ret.mFrameData.gestureFrameDataArr[i] = new OrangeFilter.OF_GestureFrameData();
                    }
                    ret.mFrameData.gestureFrameDataArr[i].type = vnGestureType2ofGestureType(vnnGestureFrameDataArr.arr[i].type);
                    // rect holds two corners; the box is stored as a center plus a size. For rect
                    // (100, 200, 300, 500): width 200, height 300, x 200, y 350.
                    ret.mFrameData.gestureFrameDataArr[i].width = (vnnGestureFrameDataArr.arr[i].rect[2] - vnnGestureFrameDataArr.arr[i].rect[0]);
                    ret.mFrameData.gestureFrameDataArr[i].height = (vnnGestureFrameDataArr.arr[i].rect[3] - vnnGestureFrameDataArr.arr[i].rect[1]);
                    ret.mFrameData.gestureFrameDataArr[i].x = vnnGestureFrameDataArr.arr[i].rect[0] + ((float) ret.mFrameData.gestureFrameDataArr[i].width / 2.0f);
                    ret.mFrameData.gestureFrameDataArr[i].y = vnnGestureFrameDataArr.arr[i].rect[1] + ((float) ret.mFrameData.gestureFrameDataArr[i].height / 2.0f);
                    YYLog.info(TAG, "Gesture Rect: (" + ret.mFrameData.gestureFrameDataArr[i].x + ", " +
                            ret.mFrameData.gestureFrameDataArr[i].y + ", " + ret.mFrameData.gestureFrameDataArr[i].width
                            + ", " + ret.mFrameData.gestureFrameDataArr[i].height + ")");
                }
                ret.mHandCount = vnnGestureFrameDataArr.count;
            }
        }
        return ret;
    }

    public VNN.VNN_ImageArr getSegmentImageData() {
        return mVenusDetectionManager.getSegmentImageData();
    }

    public boolean isStMobileInitiated() {
        return false;
    }

    /**
     * Nulls both buffers so the next frame allocates fresh ones, drops frame messages still
     * waiting, then clears the manager's face results.
     */
    public void resetFacePointInfo() {
        synchronized (mNv21Lock) {
            mImageData = null;
            mTmpBuffer = null;
            if (null != mProcessHandler) {
                mProcessHandler.removeMessages(MESSAGE_DETECTION_IMAGE_DATA);
                mProcessHandler.sendMessage(
                        mProcessHandler.obtainMessage(MESSAGE_DETECTION_RESET_POINT_INFO));
            }
        }
        mVenusDetectionManager.clearFaceFrameData();
    }

    public void setExternalPreviewCallback(ICameraPreviewCallbackListener listener) {
        YYLog.info(TAG, "setExternalPreviewCallbackListener " + listener);
        mPreviewCallbackExternal = listener;
    }

    public boolean getCameraDetectOn() {
        return mCameraDetectOn.get();
    }

    public void setCameraDetectOn(boolean cameraDetectOn) {
        mCameraDetectOn.set(cameraDetectOn);
    }

    public boolean getNeedCheckFace() {
        return mNeedCheckFace;
    }

    public void setNeedCheckFace(boolean needCheckFace) {
        mNeedCheckFace = needCheckFace;
    }

    public boolean getNeedSegmentCpu() {
        return mNeedSegmentCpu;
    }

    /**
     * The manager's segmentation is released only on a true-to-false change, so setting false
     * twice releases it once.
     */
    public void setNeedSegmentCpu(boolean needSegmentCpu) {
        if (mNeedSegmentCpu && !needSegmentCpu) {
            mVenusDetectionManager.deInitSegment();
        }
        this.mNeedSegmentCpu = needSegmentCpu;
    }

    public void setNeedHairSegmentCpu(boolean needHairSegmentCpu) {
    }

    public boolean getNeedHairSegmentCpu() {
        return mNeedHairSegmentCpu;
    }

    public boolean getNeedGestureDetectCpu() {
        return mNeedGestureDetectCpu;
    }

    /**
     * As with segmentation, gesture detection is released only when it goes from on to off.
     */
    public void setNeedGestureDetectCpu(boolean needGestureDetectCpu) {
        if (mNeedGestureDetectCpu && !needGestureDetectCpu) {
            mVenusDetectionManager.deInitGestureDetection();
        }
        this.mNeedGestureDetectCpu = needGestureDetectCpu;
    }

    /**
     * A zero angle means zero quarter turns unless useDirection asks the accelerometer instead.
     */
    public boolean onVideoFrame(byte[] imageData, int imageWidth, int imageHeight, boolean asyncMode,
                                long pts, boolean useDirection) {
        return onVideoFrame(imageData, imageWidth, imageHeight, asyncMode, pts, useDirection, 0.0f);
    }

    /**
     * Takes an RGBA frame of exactly width*height*4 bytes, for example 3686400 at 720x1280, and
     * returns false on anything else or before init. True means the frame was queued, even when
     * the wait below times out.
     */
    public boolean onVideoFrame(byte[] imageData, int imageWidth, int imageHeight, boolean asyncMode,
                                long pts, boolean useDirection, float rotateAngle) {
        if (!mInited.get()) {
            YYLog.error(TAG, "onVideoFrame before STMobile init, just return");
            return false;
        }

        if (imageData == null) {
            YYLog.error(TAG, "[face] onVideoFrame data=null");
            return false;
        }

        int len = imageWidth * imageHeight * 4;
        if (imageData.length != len) {
            YYLog.error(TAG, "[face] onVideoFrame data.length error! length: " + imageData.length);
            return false;
        }

        // Non-camera sizing, so both buffers are RGBA-sized.
        setupInputSize(false, imageWidth, imageHeight);

        synchronized (mNv21Lock) {
            if (mImageData == null || mImageData.length != len)
                mImageData = new byte[len];

            System.arraycopy(imageData, 0, mImageData, 0, imageData.length);
        }

        if (mProcessHandler != null) {
            // Replaces any frame message still waiting, so the detect thread handles only the
            // newest frame.
            mProcessHandler.removeMessages(MESSAGE_DETECTION_IMAGE_DATA);
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            message.what = MESSAGE_DETECTION_IMAGE_DATA;
            bundle.putBoolean("bYUVData", false);
            bundle.putLong("pts", pts);
            bundle.putBoolean("useDirection", useDirection);
            bundle.putFloat("rotateAngle", rotateAngle);
            message.setData(bundle);
            mProcessHandler.sendMessage(message);
        }
        if (asyncMode) {
            // Wait until the detect thread has processed this frame, at most 2 seconds
            synchronized (mDetectOutputLock) {
                try {
                    YYLog.info(TAG, "onVideoFrame wait begin");
                    mIsFirstFrame.set(true);
                    mDetectOutputLock.wait(2000);
                    YYLog.info(TAG, "onVideoFrame wait end");
                } catch (InterruptedException e) {
                    YYLog.error(TAG, "onVideoFrame:" + e.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * Clearing the queue under mSTMobileLock first waits for a message being handled to finish.
     * The handler must exist, so init must have run.
     */
    public void deInit() {
        synchronized (mSTMobileLock) {
            mProcessHandler.removeCallbacksAndMessages(null);
        }
        mVenusDetectionManager.deInit();
    }

    public void drawHumanActionResults(int width, int height, Canvas canvas, Paint paint) {
    }

    /**
     * Gesture type 7 becomes 5 and 8 becomes 9; any other value passes through unchanged.
     */
    private int vnGestureType2ofGestureType(int vnGestureType) {
        int res = vnGestureType;
        switch (vnGestureType) {
            case 7:
                res = 5;
                break;
            case 8:
                res = 9;
                break;
        }
        return res;
    }
}
