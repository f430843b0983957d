/*
 * Opens an Android Camera2 device for one facing, streams its preview to a caller's SurfaceTexture
 * and to a YUV ImageReader, and adjusts flash, focus, metering, zoom and white balance on the
 * running preview. open() picks a camera, chooses preview and picture sizes, creates the
 * ImageReader, picks a frame-rate range and requests the device asynchronously. The capture
 * session is created by startCaptureSession, which runs from both onOpened and startPreview and
 * only succeeds once the device, the preview surface and the reader all exist, so whichever call
 * arrives last starts the preview. Every control edits the shared mPreviewRequestBuilder and then
 * re-issues the repeating request. Most of the shared state is guarded by mCameraLock.
 */
package com.zalsaza.toolbox.camera.core;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.zalsaza.api.config.TakePictureConfig;
import com.zalsaza.api.config.TakePictureParam;
import com.zalsaza.api.videorecord.CameraDataUtils;
import com.zalsaza.facedetection.DataDetectionCenter;
import com.zalsaza.toolbox.camera.utils.Camera2Utils;
import com.zalsaza.toolbox.log.YYLog;
import com.zalsaza.toolbox.statistics.CameraStats;
import com.zalsaza.toolbox.statistics.TimeCost;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class Camera2ObjectImpl extends BaseCameraObject
{
    private static final String TAG = "Camera2ObjectImpl";

    /**
     * Maps the library facing enum to Camera2 LENS_FACING constants; chooseCameraByFacing reads it
     * forward to find a matching camera and backward to label a fallback camera with the facing it
     * actually has.
     */
    private static final HashMap<CameraDataUtils.CameraFacing, Integer> sFacingMap;
    static {
        sFacingMap = new HashMap<>();
        sFacingMap.put(CameraDataUtils.CameraFacing.FacingBack, CameraCharacteristics.LENS_FACING_BACK);
        sFacingMap.put(CameraDataUtils.CameraFacing.FacingFront, CameraCharacteristics.LENS_FACING_FRONT);
    }

    private CameraManager mCameraManager = null;

    /** ID of the current {@link CameraDevice}. */
    private String mCameraId;

    /**  A {@link CameraCaptureSession } for camera preview. */
    private CameraCaptureSession mCaptureSession = null;

    private CameraDevice mCamera = null;

    /** A {@link CaptureRequest.Builder} for camera preview. */
    private CaptureRequest.Builder mPreviewRequestBuilder = null;

    /** A {@link CameraCharacteristics} for the camera preview. */
    private CameraCharacteristics mCameraCharacteristics = null;

    private Surface mPreviewSurface = null;
    /**
     * Starts as a reference to null, so get() returns null before the first startPreview;
     * startCaptureSession then bails out and the identity check in startPreview never dereferences
     * a null reference object.
     */
    private WeakReference<SurfaceTexture> mPreviewSurfaceTextureRef = new WeakReference<>(null);

    /** An {@link ImageReader} that receives the preview frames. */
    private ImageReader mImageReader = null;

    /**
     * Reused conversion buffer: each frame passes the current array into imageToByteData and
     * stores the array it returns, so the next frame's conversion receives it again.
     */
    private byte[] mCameraImageData = null;
    /**
     * Passed to Camera2Utils.isHardwareLevelSupported, so every camera that fails this level is
     * skipped during selection, including the fallback camera.
     */
    private int mRequiredLevel; // hardware level required.

    /**
     * This a callback object for the {@link ImageReader}. "onImageAvailable" will be called when a
     * preview frame is ready; its data is passed to the camera data callback.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader)
        {
            // acquireNextImage returns null when no new image is queued, so the early return skips
            // the frame.
            Image image = reader.acquireNextImage();

            if (image == null)
            {
                return;
            }

            // YUV_420_888 data
            // 3(planes) 8bits per subpixel 1 pixel for 1 subpixel and 2*2 subpixels for U and V
            CameraDataUtils.CameraDataFormat yuvType = CameraDataUtils.CameraDataFormat.CameraDataYUV_888_Skip1;
            // The format is chosen per frame, so toggling CPU gesture detection switches between
            // NV21 and the default layout without reopening; the same value goes to both the
            // conversion and the callback so they agree on the byte layout.
            if (DataDetectionCenter.getInstance(mContext).getNeedGestureDetectCpu()) {
                yuvType = CameraDataUtils.CameraDataFormat.CameraDataNV21;
            }
            mCameraImageData = Camera2Utils.imageToByteData(image, mCameraImageData, yuvType);

            ICameraDataCallback dataCallback = mCameraDataCallbackRef.get();
            if (dataCallback != null)
            {
                dataCallback.onCameraData(mCameraImageData, yuvType, image.getWidth(), image.getHeight());
            }

            // Closing returns the buffer to the reader; the reader was created with at most 3
            // images, and acquiring beyond that limit without closing fails, which would stall the
            // frame flow.
            image.close();
        }
    };

    private ArrayList<CameraDataUtils.PreviewSize> mPreviewSizes = new ArrayList<>();
    private ArrayList<CameraDataUtils.PreviewSize> mPictureSizes = new ArrayList<>();
    private CameraDataUtils.PreviewSize mSpecialSize = null;
    private CameraDataUtils.PreviewSize mPictureSize = null;

    /**
     * Stays null when the device reports no frame-rate ranges; onConfigured sets an AE target
     * range only when one was chosen.
     */
    private Range<Integer> mFrameRate = null;
    private final CameraCaptureSession.StateCallback mSessionCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigured(CameraCaptureSession session)
        {
            // The session can finish configuring after close() has cleared mCamera; in that case
            // the session is not stored and no request is issued.
            synchronized (mCameraLock)
            {
                if (null == mCamera)
                {
                    YYLog.info(TAG, "Camera2 configured, but camera is closed");
                    return;
                }

                YYLog.info(TAG, "Camera2.CameraCaptureSession configured");
                // When the session is ready, we start displaying the preview.
                mCaptureSession = session;
                if (mFrameRate != null)
                {
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mFrameRate);
                }

                // Auto focus should be continuous for camera preview.
                autoFocusInner();

                // setFlashMode only edits the builder, so it must run before the
                // setRepeatingRequest below for the flash setting to be part of the first full
                // preview request; synchronized is reentrant, so the nested locking on mCameraLock
                // is allowed.
                setFlashMode(mFlashMode);

                try
                {
                    // Finally, we start displaying the camera preview.
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
                }
                catch (CameraAccessException e)
                {
                    YYLog.error(TAG, "Failed to start camera preview because it couldn't access camera", e);
                }
                catch (IllegalStateException e)
                {
                    YYLog.error(TAG, "Failed to start camera preview.", e);
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session)
        {
            YYLog.error(TAG, "Failed to configure capture session.");
        }

        @Override
        public void onClosed(CameraCaptureSession session)
        {
            YYLog.info(TAG, "Camera2.CameraCaptureSession closed");
            synchronized (mCameraLock)
            {
                // Creating a new session closes the previous one, so an older session's onClosed
                // can arrive after a newer session has been stored; the equality check keeps that
                // late callback from clearing the newer session.
                if (null != mCaptureSession && mCaptureSession.equals(session))
                {
                    mCaptureSession = null;
                }
            }
        }
    };

    private final CameraDevice.StateCallback mCameraDeviceCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera)
        {
            // Called on both the success and error paths, so each open attempt records exactly one
            // finish with code 0.
            CameraStats.getInstance().onActionFinish(0, System.currentTimeMillis());

            YYLog.info(TAG, "Camera2 open:" + camera.getId());
            synchronized (mCameraLock)
            {
                // mCamera must be set before startCaptureSession, because that method checks
                // isCameraOpened; if startPreview has not supplied a surface yet, the session is
                // created later from startPreview instead.
                mCamera = camera;
                mCameraInfo.mState = CameraDataUtils.CameraState.CameraStateOpen;
                startCaptureSession();
            }

            // The listener is notified outside the lock, so it can call back into this object
            // without holding mCameraLock.
            ICameraEventCallback callback = mCameraEventCallbackRef.get();
            if (callback != null)
            {
                callback.onCameraOpenSuccess(mCameraInfo.getCameraFacing());
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera)
        {
            YYLog.info(TAG, "Camera2 disconnect");
            synchronized (mCameraLock)
            {
                // Clearing the reference makes isCameraOpened false, so later startCaptureSession
                // calls return early until the camera is opened again.
                mCamera = null;
            }
        }

        @Override
        public void onError(CameraDevice camera, int error)
        {
            CameraStats.getInstance().onActionFinish(0, System.currentTimeMillis());

            YYLog.error(TAG, "Camera2 error:" + (camera != null ? camera.getId() : 0) + ", errorCode:" + error);

            synchronized (mCameraLock)
            {
                mCamera = null;
            }

            ICameraEventCallback callback = mCameraEventCallbackRef.get();
            if (callback != null)
            {
                callback.onCameraOpenFail(mCameraInfo.getCameraFacing(), "errorCode:" + error);
            }
        }

        @Override
        public void onClosed(CameraDevice camera)
        {
            // This runs after mCamera.close() in close(), which also reports release itself, so
            // the event listener can receive onCameraRelease more than once for one close.
            YYLog.info(TAG, "Camera2 close:" + (camera != null ? camera.getId() : 0));
            ICameraEventCallback callback = mCameraEventCallbackRef.get();
            if (callback != null)
            {
                callback.onCameraRelease(mCameraInfo.getCameraFacing());
            }
        }
    };

    /**
     * Only the camera service handle and the required hardware level are captured here; no device
     * is touched until open().
     */
    public Camera2ObjectImpl(Context ctx, CameraDataUtils.CameraFacing facing, ICameraEventCallback callback, int requiredLevel) {
        super(ctx, facing, callback);
        mCameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        mRequiredLevel = requiredLevel;
    }

    @Override
    public long open(CameraDataUtils.CameraConfig config)
    {
        TimeCost tc = new TimeCost();
        YYLog.info(TAG, "[Camera] open camera, expectWidth=" + config.mExpectWidth + " expectHeight=" + config.mExpectHeight
                + ", displayRotation=" + config.mDisplayRotation + ", resolutionMode=" + config.mResolutionMode);
        synchronized (mCameraLock)
        {
            // Any leftover session, device or reader triggers close() first. Because close()
            // swallows throwables, a failure partway through can leave fields set, and the second
            // check then refuses to open over them and returns -1.
            if ((mCaptureSession != null) || (mCamera != null) || (mImageReader != null))
            {
                close();
                if ((mCaptureSession != null) || (mCamera != null) || (mImageReader != null))
                {
                    YYLog.error(TAG, "camera already initialized, should release first!");
                    return -1;
                }
            }

            // Zoom and the focusing flag describe the previous device, so they are reset for each
            // open.
            mCurrentZoom = 0;
            mFocusing.set(false);
            try
            {
                // choose camera facing
                if (!chooseCameraByFacing())
                {
                    YYLog.error(TAG, "can not choose camera by facing!");
                    return -1;
                }

                // These fields must be set before configPreviewSize and storeCameraInfo, which
                // read them rather than the config.
                mExpectWidth = config.mExpectWidth;
                mExpectHeight = config.mExpectHeight;
                mDisplayRotation = config.mDisplayRotation;
                mResolutionMode = config.mResolutionMode;

                StreamConfigurationMap map =
                        mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null)
                {
                    YYLog.error(TAG, "Failed to get configuration map: " + mCameraId);
                    return -1;
                }

                // configPreviewSize always returns true, so a missing preview size shows up only
                // as a zero width or height in mSpecialSize, which is checked next.
                configPreviewSize(map);
                if (mSpecialSize.mWidth == 0 || mSpecialSize.mHeight == 0)
                {
                    YYLog.error(TAG, "No preview size for facing:" + mCameraInfo.getCameraFacing());
                    return -1;
                }

                configTakePicture(map);

                // Must follow configPreviewSize, because the reader is sized from mSpecialSize.
                configImageReader();

                configFramerate();

                // openCamera only submits the request; success here means the system accepted it,
                // and the device itself arrives later in onOpened or onError.
                if (!openCamera())
                {
                    YYLog.error(TAG, "open camera failed for facing:" + mCameraInfo.getCameraFacing());
                    return -1;
                }

                // The link ID and preview dimensions are recorded before the device has actually
                // opened, so the caller receives them immediately.
                storeCameraInfo();

                YYLog.info(TAG, "openCamera success!!!, " + mCameraInfo.toString());
            }
            catch (Throwable e)
            {
                YYLog.error(TAG, "[exception] openCamera error! " + e);
                mCamera = null;
                mCameraInfo.mState = CameraDataUtils.CameraState.CameraStateClosed;
                ICameraEventCallback callback = mCameraEventCallbackRef.get();
                if (callback != null)
                {
                    callback.onCameraOpenFail(mCameraInfo.getCameraFacing(), "Unable to open camera");
                }
                return -1;
            }
        }
        YYLog.info(this, "[camera] open camera2 cost:  " + tc.elapseMs());
        // Preview parameters are reported after the lock is released, with the dimensions already
        // swapped for portrait by storeCameraInfo.
        ICameraEventCallback callback = mCameraEventCallbackRef.get();
        if (callback != null)
        {
            callback.onCameraPreviewParameter(mCameraInfo.getCameraFacing(), mCameraInfo);
        }
        // The return value is a link ID that increases on each successful open, or -1 on any
        // failure above.
        return mCameraInfo.getCameraLinkID();
    }

    private boolean configPreviewSize(StreamConfigurationMap map)
    {
        // The SurfaceTexture sizes are refreshed for the chosen camera before the best match is
        // picked; the choice is copied into a new PreviewSize object.
        collectPreviewSizes(map);
        CameraDataUtils.PreviewSize size =
                Camera2Utils.chooseBestAspectPreviewSize(mDisplayRotation, mExpectWidth,
                        mExpectHeight, 0.05, mPreviewSizes, mResolutionMode);
        mSpecialSize = new CameraDataUtils.PreviewSize(size);
        return true;
    }

    private boolean configTakePicture(StreamConfigurationMap map)
    {
        CameraDataUtils.PreviewSize size = null;
        collectPictureSizes(map);

        // Picture sizes are always collected, but a picture size and executor are only set up in
        // picture record mode with a config present; otherwise mPictureSize keeps whatever an
        // earlier open stored.
        if (mRecordModePicture && mTakePictureConfig != null)
        {
            if (mTakePictureConfig.mResolutionType == TakePictureConfig.ResolutionSetType.SET_RESOLUTION)
            {
                size = Camera2Utils.getBestAspectPictureSize(mDisplayRotation, mTakePictureConfig.mPictureWidth, mTakePictureConfig.mPictureHeight,
                        mPictureSizes, 0.05, false);
            }
            else
            {
                size = Camera2Utils.getUltraHDPictureSize(mPictureSizes, mTakePictureConfig.mAspectRatio, 0.05);
            }

            mPictureSize = new CameraDataUtils.PreviewSize(size);
            YYLog.info(TAG, "setPictureSize " + size.mWidth + "x" + size.mHeight);

            // A new executor is created on each qualifying open; close() shuts it down in picture
            // mode.
            mSingleThreadExecutor = Executors.newSingleThreadExecutor();
        }
        return true;
    }

    private void configFramerate()
    {
        Range<Integer>[] fpsRanges =
                mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        // The last reported range is taken. For example, with ranges [15,15], [7,30] and [30,30],
        // the preview range becomes [30,30]. An empty array leaves mFrameRate unchanged.
        if (fpsRanges.length > 0)
        {
            mCameraInfo.mPreviewFpsRange[0] = fpsRanges[fpsRanges.length - 1].getLower();
            mCameraInfo.mPreviewFpsRange[1] = fpsRanges[fpsRanges.length - 1].getUpper();
            mFrameRate = new Range<>(mCameraInfo.mPreviewFpsRange[0], mCameraInfo.mPreviewFpsRange[1]);
        }
    }

    private void configImageReader()
    {
        // An earlier reader is closed first so that its images and surface are released before a
        // new one is sized for the new preview.
        if (mImageReader != null)
        {
            mImageReader.close();
            mImageReader = null;
        }

        // The reader uses the chosen preview size, matching the SurfaceTexture buffer size set in
        // startCaptureSession. With a null handler, the listener runs on the looper of the thread
        // making this call.
        mImageReader =
                ImageReader.newInstance(mSpecialSize.mWidth, mSpecialSize.mHeight,
                        ImageFormat.YUV_420_888, 3);
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, null);
    }

    private void storeCameraInfo()
    {
        mCameraInfo.mCameraOrientation =
                mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        // A result of -1 means no orientation could be derived, and the previous display
        // orientation is kept.
        int orientation = Camera2Utils.getCameraDisplayOrientation(mDisplayRotation, mCameraInfo);
        if (orientation != -1)
        {
            mCameraInfo.mDisplayOrientation = orientation;
            YYLog.info(TAG, "[Camera] mDisplayOrientation=" + mCameraInfo.mDisplayOrientation);
        }

        mCameraInfo.mPreviewWidth = mSpecialSize.mWidth;
        mCameraInfo.mPreviewHeight = mSpecialSize.mHeight;
        YYLog.info(TAG, "openCamera width:" + mCameraInfo.mPreviewWidth + ", height:"
                + mCameraInfo.mPreviewHeight + ", displayRotation:" + mDisplayRotation);
        // Only the reported dimensions are swapped, not mSpecialSize. For example, a 1280x720
        // preview at display rotation 0 is reported as 720x1280, while the reader and the texture
        // buffer stay 1280x720.
        if ((mDisplayRotation == 0 || mDisplayRotation == 180) && (mCameraInfo.mPreviewWidth > mCameraInfo.mPreviewHeight))
        {
            //parent is vertical , but camera is horizontal
            int tmp = mCameraInfo.mPreviewWidth;
            mCameraInfo.mPreviewWidth = mCameraInfo.mPreviewHeight;
            mCameraInfo.mPreviewHeight = tmp;
            YYLog.info(TAG, "landscape view, so switch width with width:" + mCameraInfo.mPreviewWidth + ", height:"
                    + mCameraInfo.mPreviewHeight + ", displayRotation:" + mDisplayRotation);
        }
        mCameraInfo.mDisplayRotation = mDisplayRotation;
        mCameraInfo.mResolutionMode = mResolutionMode;
        // The static generator is incremented atomically, so each successful open gets a distinct,
        // larger ID.
        mCameraInfo.setCameraLinkID(sCameraLindIDGenerator.addAndGet(1));
    }

    @SuppressWarnings("MissingPermission")
    private boolean openCamera()
    {
        try
        {
            // With a null handler, device callbacks are delivered on the calling thread's looper.
            mCameraManager.openCamera(mCameraId, mCameraDeviceCallback, null);
            return true;
        }
        catch (CameraAccessException e)
        {
            YYLog.error(TAG, "Failed to open camera:" + mCameraId + ", ex:" + e.getMessage());
            return false;
        }
    }


    /**
     * Start the camera preview.
     */
    private void startCaptureSession()
    {
        // Each guard returns silently, because this method is tried from both onOpened and
        // startPreview, and only the later of the two has everything it needs.
        if (!isCameraOpened())
        {
            return;
        }

        if (mPreviewSurface == null)
        {
            return;
        }

        if (mImageReader == null)
        {
            return;
        }

        SurfaceTexture surfaceTexture =  mPreviewSurfaceTextureRef.get();
        if (surfaceTexture == null)
        {
            return;
        }

        // We configure the size of default buffer to be the size of camera preview we want.
        surfaceTexture.setDefaultBufferSize(mSpecialSize.mWidth, mSpecialSize.mHeight);

        try
        {
            // We set up a CaptureRequest.Builder with the output Surface.
            mPreviewRequestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(mPreviewSurface);
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());
            // Here, we create a CameraCaptureSession for camera preview.
            mCamera.createCaptureSession(
                    Arrays.asList(mPreviewSurface, mImageReader.getSurface()),
                    mSessionCallback, null);
        }
        catch (CameraAccessException e)
        {
            YYLog.error(TAG, "Failed to start camera session:" + e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            YYLog.error(TAG, "Failed to start camera session:" + e.getMessage());
        }
        catch (Exception e)
        {
            YYLog.error(TAG, "Failed to start camera session:" + e.getMessage());
        }
    }

    private void stopCaptureSession()
    {
        // Closing here also produces an onClosed callback, but mCaptureSession is nulled
        // immediately so that the controls stop issuing requests at once.
        if (null != mCaptureSession)
        {
            mCaptureSession.close();
            mCaptureSession = null;
        }
    }

    /**
     * try to find camera.
     */
    private boolean chooseCameraByFacing()
    {
        try
        {
            // The map holds both facings shown, so the lookup unboxes to the LENS_FACING constant
            // to look for.
            int internalFacing = sFacingMap.get(mCameraInfo.getCameraFacing());
            String[] ids = mCameraManager.getCameraIdList();
            if (ids.length == 0)
            { // No camera.
                YYLog.error(TAG, "No camera available");
                return false;
            }

            for (String id : ids)
            {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);

                // Cameras below the required hardware level are skipped entirely rather than
                // considered as a facing match.
                if (!Camera2Utils.isHardwareLevelSupported(characteristics, mRequiredLevel))
                {
                    continue;
                }

                // Find a CameraDevice that faces the expected direction.
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that does not report LENS_FACING ends the whole search with failure
                // rather than being skipped.
                if (facing == null)
                {
                    YYLog.error(TAG, "Unexpected state: LENS_FACING null");
                    return false;
                }

                if (facing == internalFacing)
                {
                    mCameraId = id;
                    mCameraCharacteristics = characteristics;
                    return true;
                }
            }

            // found no facing specified, so choose the first one.
            mCameraId = ids[0]; // Select the first one camera but unknown facing.
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            if (!Camera2Utils.isHardwareLevelSupported(mCameraCharacteristics, mRequiredLevel))
            {
                return false;
            }

            Integer facing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing == null)
            {
                YYLog.error(TAG, "Unexpected state: LENS_FACING null");
                return false;
            }

            // The camera info is relabelled with the facing this camera actually has, so callbacks
            // report its real direction.
            for (Map.Entry<CameraDataUtils.CameraFacing, Integer> entry : sFacingMap.entrySet())
            {
                if (entry.getValue() == facing)
                {
                    mCameraInfo.setCameraFacing(entry.getKey());
                    return true;
                }
            }

            // Facings absent from sFacingMap, such as an external lens, are labelled as back.
            mCameraInfo.setCameraFacing(CameraDataUtils.CameraFacing.FacingBack);
            return true;
        }
        catch (CameraAccessException e)
        {
            YYLog.error(TAG, "Failed to get a list of camera devices ex:" + e.getMessage());
            return false;
        }
    }

    protected void collectPreviewSizes(StreamConfigurationMap map)
    {
        // Cleared first, so repeated opens do not accumulate sizes from earlier cameras.
        mPreviewSizes.clear();
        for (Size size : map.getOutputSizes(SurfaceTexture.class))
        {
            mPreviewSizes.add(new CameraDataUtils.PreviewSize(size.getWidth(), size.getHeight()));
        }
    }

    protected void collectPictureSizes(StreamConfigurationMap map)
    {
        mPictureSizes.clear();
        // JPEG output sizes are collected as the candidates for configTakePicture.
        for (Size size : map.getOutputSizes(ImageFormat.JPEG))
        {
            mPictureSizes.add(new CameraDataUtils.PreviewSize(size.getWidth(), size.getHeight()));
        }
    }

    @Override
    public void close()
    {
        YYLog.info(TAG, "CameraObject.release. cameraFacing=" + mCameraInfo.getCameraFacing());
        // Resources are released in order: session, then device, then reader, so no live session
        // outlives its device or its output surface.
        synchronized (mCameraLock)
        {
            try
            {
                stopCaptureSession();

                if (null != mCamera)
                {
                    mCamera.close();
                    mCamera = null;
                }

                if (mImageReader != null)
                {
                    mImageReader.close();
                    mImageReader = null;
                }

                // The camera info is reset under the lock, so isCameraOpened and the stored
                // preview info both reflect the closed state before listeners are notified.
                mCameraInfo.reset();

                if (mRecordModePicture)
                {
                    if (mSingleThreadExecutor != null)
                    {
                        mSingleThreadExecutor.shutdown();
                    }
                }
                YYLog.info(TAG, "releaseCamera -- done");
            }
            catch (Throwable e)
            {
                YYLog.error(TAG, "releaseCamera error! " + e);
            }
        }

        // The release event is sent outside the lock, after the resources are gone.
        ICameraEventCallback callback = mCameraEventCallbackRef.get();
        if (callback != null)
        {
            callback.onCameraRelease(mCameraInfo.getCameraFacing());
        }
    }

    @Override
    public boolean setFlashMode(CameraDataUtils.FlashMode flashMode)
    {
        // This only edits the builder and returns false before a session has created one; the
        // change reaches the camera on the next repeating request, such as in onConfigured or any
        // focus or zoom change.
        return innerSetFlashMode(flashMode, mPreviewRequestBuilder);
    }

    private boolean innerSetFlashMode(CameraDataUtils.FlashMode flashMode, CaptureRequest.Builder previewRequestBuilder)
    {
        synchronized (mCameraLock)
        {
            if (null == previewRequestBuilder)
            {
                return false;
            }

            // Every mode except torch leaves FLASH_MODE off and lets the auto-exposure mode decide
            // when the flash fires; torch uses plain AE_MODE_ON, because the AE flash modes take
            // control of the flash unit and would override a torch setting.
            switch (flashMode)
            {
                case FlashOff:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON);
                    previewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_OFF);
                    break;

                case FlashAuto:
                    previewRequestBuilder
                            .set(CaptureRequest.CONTROL_AE_MODE,
                                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    previewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_OFF);
                    break;

                case FlashOn:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    previewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_OFF);
                    break;

                case FlashRedEye:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                    previewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_OFF);
                    break;

                case FlashTorch:
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                            CaptureRequest.CONTROL_AE_MODE_ON);
                    previewRequestBuilder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_TORCH);
                    break;

                // Unlisted modes leave the builder unchanged but still return true.
                default:
                    break;
            }

            return true;
        }
    }

    @Override
    public void startPreview(SurfaceTexture surfaceTexture)
    {
        synchronized (mCameraLock)
        {
            WeakReference<SurfaceTexture> oldSurfaceTextureRef = mPreviewSurfaceTextureRef;

            // Passing the same texture again is a no-op, so the running session is not torn down
            // and rebuilt.
            if (oldSurfaceTextureRef.get() == surfaceTexture)
            {
                // Old surface texture happens to be the same with new one
                return;
            }

            // release old surface
            if (mPreviewSurface != null)
            {
                // The old Surface wraps the previous texture and is released before being
                // replaced, so it is not leaked.
                mPreviewSurface.release();
                mPreviewSurface = null;
            }

            mPreviewSurfaceTextureRef = new WeakReference<>(surfaceTexture);
            // This is the output Surface we need to start preview.
            mPreviewSurface = new Surface(surfaceTexture);
            // If the device is not open yet this returns without effect, and onOpened creates the
            // session later using this surface.
            startCaptureSession();
        }
    }

    @Override
    public void autoFocus(ICameraAutoFocusCallback callback)
    {
        super.autoFocus(callback);
        // Continuous focus is reapplied and pushed to the session immediately.
        autoFocusInner();
    }

    /**
     * Auto focus on center.
     */
    private void autoFocusInner()
    {
        synchronized (mCameraLock)
        {
            if (null == mPreviewRequestBuilder)
            {
                return;
            }

            int[] availableAFModes =
                    mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // Focus is turned off when the device lists no AF modes, or lists only OFF; otherwise
            // a continuous mode is chosen by record mode.
            if (null == availableAFModes || availableAFModes.length == 0
                    || (availableAFModes.length == 1 && availableAFModes[0] == CaptureRequest.CONTROL_AF_MODE_OFF))
            {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_OFF);
            }
            else
            {
                if (mRecordModePicture)
                {
                    // Continuous focus suited to picture taking.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                }
                else
                {
                    // Continuous focus suited to video preview.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                }

            }

            // The new AF mode only takes effect once the repeating request is reissued here;
            // before a session exists it is applied later by onConfigured.
            innerSessionRequest();
        }
    }

    @Override
    public void cancelAutoFocus()
    {
        if (null == mPreviewRequestBuilder)
        {
            return;
        }

        // Unlike the other controls, this path does not take mCameraLock.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_OFF);
        innerSessionRequest();
    }

    /**
     * Reset to false on each open; not otherwise used by the code here.
     */
    private AtomicBoolean mFocusing = new AtomicBoolean(false);

    @Override
    public void focusAndMetering(float x, float y, int frameW, int frameH, boolean autoFocus)
    {
        synchronized (mCameraLock)
        {
            // Nothing is applied until a session has created the request builder.
            if (null == mPreviewRequestBuilder)
            {
                return;
            }

            Rect activeRegion =
                    mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            final int activeWidth = activeRegion.width();
            final int activeHeight = activeRegion.height();

            // view coordinates are mapped onto the sensor with x and y swapped
            final int sensorX = (int) (x / frameW * activeHeight);
            final int sensorY = (int) (y / frameH * activeWidth);

            int boxWidth = mFocusSize, boxHeight = mFocusSize;

            // The box is centred on (sensorY, sensorX) with half-size mFocusSize, and its left and top
            // are clamped at 0. Continuing the example with a focus size of F, it starts at (2000-F,
            // 1500-F) and is 2F wide and high. Its weight is one below the maximum.
            MeteringRectangle[] meteringRectangleArr = {new MeteringRectangle(Math.max(sensorY - boxWidth, 0),
                    Math.max(sensorX - boxHeight, 0), boxWidth * 2, boxHeight * 2,
                    MeteringRectangle.METERING_WEIGHT_MAX - 1)};

            // Regions are only set when the device accepts at least one AF region; AF is then switched
            // to AUTO and a single focus scan is started.
            if (isAfAreaSupported())
            {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangleArr);// set focus
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            }

            // The same rectangle drives exposure when AE regions are supported, and an AE precapture
            // sequence is triggered.
            if (isAeAreaSupported())
            {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangleArr);// set exposure
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            }

            // The start triggers go out in one capture; the repeating request then carries them
            // idle, so the focus and metering run can settle.
            try
            {
                if (null != mCaptureSession)
                {
                    mCaptureSession.capture(mPreviewRequestBuilder.build(), null, null);
                }
            }
            catch (CameraAccessException e)
            {
                e.printStackTrace();
            }
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            innerSessionRequest();
        }
    }

    private boolean isAfAreaSupported()
    {
        final Integer afResults = mCameraCharacteristics
                .get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return afResults != null && afResults.intValue() >= 1;
    }

    private boolean isAeAreaSupported()
    {
        final Integer aeAreaSize = mCameraCharacteristics
                .get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        return aeAreaSize != null && aeAreaSize.intValue() >= 1;
    }

    @Override
    public void cancelFocusAndMetering()
    {
        // back to the default auto focus mode
        autoFocusInner();
    }

    /** Current zoom value */
    private int mCurrentZoom = 0;

    @Override
    public int getZoom()
    {
        synchronized (mCameraLock)
        {
            return mCurrentZoom;
        }
    }

    @Override
    public void setZoom(int value)
    {
        synchronized (mCameraLock)
        {
            // Nothing is applied until a session has created the request builder.
            if (null != mCameraCharacteristics && null != mPreviewRequestBuilder)
            {
                Rect activeRegion =
                        mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                Float maxDigitalZoom =
                        mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                // The zoom scale is ten steps per whole unit of maximum digital zoom, truncated: a
                // maximum of 4.5 gives 40 here.
                int zoomMax = maxDigitalZoom.intValue() * 10;

                if (value > zoomMax)
                {
                    value = zoomMax;
                }
                else if (value < 0)
                {
                    value = 0;
                }

                // Example: a 4000x3000 array with max zoom 4 gives zoomMax 40, minW 100, minH 75,
                // difW 3900 and difH 2925. For value 20, cropW = 1950*20/50 = 780, and cropH =
                // 1462*20/50 = 584. The crop becomes (780,584)-(3220,2416). Above a zoomMax of 50
                // the step shrinks, so each side's offset stays below half the array.
                int minW = activeRegion.width() / zoomMax;
                int minH = activeRegion.height() / zoomMax;
                int difW = activeRegion.width() - minW;
                int difH = activeRegion.height() - minH;
                int cropW = difW / 2 * value / Math.max(zoomMax, 50);
                int cropH = difH / 2 * value / Math.max(zoomMax, 50);

                Rect zoomRect =
                        new Rect(cropW, cropH, activeRegion.width() - cropW, activeRegion.height()
                                - cropH);

                mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);

                // The stored zoom is the clamped value, so getZoom reports what was actually
                // applied.
                mCurrentZoom = value;
                innerSessionRequest();
            }
        }
    }

    @Override
    public void setZoomRatio(float zoomRatio)
    {
        // Only stored; nothing in this class reads it.
        mZoomRatio = zoomRatio;
    }

    @Override
    public int getMaxZoom()
    {
        synchronized (mCameraLock)
        {
            if (null != mCameraCharacteristics)
            {
                Float maxDigitalZoom =
                        mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                // Scaled by ten and then truncated, e.g. a maximum of 4.5 gives 45.
                return (int) (maxDigitalZoom * 10);
            }
            return 0;
        }
    }

    /**
     * Reissues the repeating preview request with the builder's current settings. It does nothing
     * before onConfigured stores a session, so settings made earlier wait in the builder until
     * onConfigured.
     */
    private void innerSessionRequest()
    {
        try
        {
            if (null == mCaptureSession)
            {
                return;
            }
            // The old repeating request is stopped before the updated one is submitted.
            mCaptureSession.stopRepeating();
            // Finally, we start displaying the camera preview.
            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, null);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getCameraCount()
    {
        synchronized (mCameraLock)
        {
            try
            {
                String[] ids = mCameraManager.getCameraIdList();
                // A null list is treated as zero cameras, and an access failure also yields 0.
                if (null == ids)
                {
                    return 0;
                }
                return ids.length;
            }
            catch (CameraAccessException e)
            {
                YYLog.error(TAG, "getCameraCount error:" + e.getMessage());
                return 0;
            }
        }
    }

    @Override
    public void takePicture(final TakePictureParam param)
    {
    }

    @Override
    public void lockAutoWhiteBalance(boolean lock)
    {
        synchronized (mCameraLock)
        {
            // This does nothing until a session has created the builder; otherwise the
            // white-balance mode is changed and pushed at once.
            if (null == mPreviewRequestBuilder)
            {
                return;
            }

            if (lock)
            {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
            }
            else
            {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
            }

            innerSessionRequest();
        }
    }

    @Override
    public boolean isCameraOpened()
    {
        // This reads mCamera without the lock; it becomes true in onOpened and false after
        // disconnect, error or close.
        return (mCamera != null);
    }

    @Override
    public void lockExpose(boolean lock)
    {
    }

    @Override
    public void setExposureCompensation(final int exposureCompensation)
    {
    }

}
