/*
 * Abstract camera base that holds the state shared by every concrete camera object (context,
 * facing info, lock, callbacks, focus, flash and zoom settings) and declares the operations each
 * one implements. It also post-processes a captured still. processPicture decodes the JPEG at a
 * path, and processExif reads the EXIF orientation and optional thumbnail. rotate and getCropRect
 * then turn, mirror and centre-crop the image to the requested aspect, and zoom optionally
 * centre-crops and upscales it. After optional face detection, the file is re-encoded in place
 * with a JSON rotation note. Results reach mTakePictureListener through notifyResult, with 0 for
 * success and -1 for failure, so mTakePictureParam and the listener must be set before a picture
 * is processed.
 */
package com.zalsaza.toolbox.camera.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.ExifInterface;

import com.zalsaza.api.common.SDKCommonCfg;
import com.zalsaza.api.config.AspectRatioType;
import com.zalsaza.api.config.TakePictureConfig;
import com.zalsaza.api.config.TakePictureParam;
import com.zalsaza.api.videorecord.CameraDataUtils;
import com.zalsaza.api.videorecord.ITakePictureListener;
import com.zalsaza.facedetection.Accelerometer;
import com.zalsaza.facedetection.DataDetectionCenter;
import com.zalsaza.facedetection.model.DataDetectionPointInfo;
import com.zalsaza.toolbox.image.ImageStorageUtils;
import com.zalsaza.toolbox.log.YYLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCameraObject {
    private static final String TAG = "BaseCameraObject";
    protected static final int DEFAULT_FOCUS_SIZE = 150;
    /**
     * Static, so one counter starting at 0 is shared by every camera object in the process.
     */
    protected static AtomicLong sCameraLindIDGenerator = new AtomicLong(0L);

    //上下文
    protected Context mContext = null;

    //记录相关信息
    protected CameraInfoX mCameraInfo = null;

    //相机锁
    protected Object mCameraLock = new Object();

    //裁剪
    protected Rect mClipRect;

    //期望的宽
    protected int mExpectWidth = 0;
    //期望的高
    protected int mExpectHeight = 0;

    //旋转角度
    protected int mDisplayRotation = 0;
    protected String mDefaultMasterFocusMode;//主摄像头默认对焦模式
    protected CameraDataUtils.CameraResolutionMode mResolutionMode = CameraDataUtils.CameraResolutionMode.CAMERA_RESOLUTION_PRECISE_MODE;

    //接口回调
    protected WeakReference<ICameraEventCallback> mCameraEventCallbackRef = new WeakReference<ICameraEventCallback>(null);
    protected WeakReference<ICameraDataCallback> mCameraDataCallbackRef = new WeakReference<ICameraDataCallback>(null);
    protected WeakReference<ICameraAutoFocusCallback> mCameraAutoFocusCallbackRef = new WeakReference<ICameraAutoFocusCallback>(null);

    /**
     * Starts at 150; setFocusSize replaces it with the absolute value given, or 150 for 0.
     */
    protected int mFocusSize = DEFAULT_FOCUS_SIZE;
    //默认闪光级别
    protected CameraDataUtils.FlashMode mFlashMode = CameraDataUtils.FlashMode.FlashOff;

    protected ExecutorService mSingleThreadExecutor = null;

    /**
     * Read by processPicture and processExif for aspect, mirroring, quality, thumbnail path and
     * face-detect flag, so it must be non-null before a picture is processed.
     */
    protected TakePictureParam mTakePictureParam;

    /**
     * Copied from the SDK-wide config once, in the constructor.
     */
    protected boolean mRecordModePicture = false;

    /**
     * processExif treats a ratio of 0 or 1 as no zoom.
     */
    protected float mZoomRatio = 0.0f;

    /**
     * Set only through updateCameraDataSize in this class.
     */
    protected int mOutputRawDataWidth = 0;
    protected int mOutputRawDataHeight = 0;


    //拍照参数配置
    protected TakePictureConfig mTakePictureConfig;

    /**
     * The event callback is stored weakly, and the record-mode flag is read here once, so later
     * changes to the SDK setting do not reach an existing object.
     */
    public BaseCameraObject(Context context, CameraDataUtils.CameraFacing cameraFacing, ICameraEventCallback cb) {
        mContext = context;
        mCameraInfo = new CameraInfoX(cameraFacing);
        mCameraEventCallbackRef = new WeakReference<ICameraEventCallback>(cb);
        mRecordModePicture = SDKCommonCfg.getRecordModePicture();
    }

    abstract public long open(CameraDataUtils.CameraConfig config);

    abstract public boolean isCameraOpened();

    abstract public void lockExpose(boolean bLocked);

    abstract public void lockAutoWhiteBalance(boolean bLocked);

    abstract public void focusAndMetering(float x, float y, int width, int height, boolean hasAutoFocusCb);

    abstract public void cancelFocusAndMetering();

    abstract public void cancelAutoFocus();

    abstract public void close();

    abstract public int getCameraCount();

    abstract public void startPreview(SurfaceTexture surface);

    abstract public boolean setFlashMode(CameraDataUtils.FlashMode mode);

    abstract public int getMaxZoom();

    abstract public int getZoom();

    abstract public void setZoom(int zoom);

    abstract public void setZoomRatio(float zoomRatio);

    abstract public void takePicture(TakePictureParam takePictureParam);

    public CameraInfoX getCameraInfo() {
        return mCameraInfo;
    }

    public void setCameraDataCallback(ICameraDataCallback cb) {
        mCameraDataCallbackRef = new WeakReference<ICameraDataCallback>(cb);
    }

    public void setFocusSize(int focusSize) {
        // For example, 0 gives 150 and -200 gives 200.
        mFocusSize = (focusSize == 0 ? DEFAULT_FOCUS_SIZE : Math.abs(focusSize));
    }

    /**
     * In this class this only records the callback (weakly), and no focus is started.
     */
    public void autoFocus(ICameraAutoFocusCallback cb) {
        mCameraAutoFocusCallbackRef = new WeakReference<ICameraAutoFocusCallback>(cb);
    }

    abstract public void setExposureCompensation(int compensationIndex);

    public String getDefaultFocusMode() {
        return mDefaultMasterFocusMode;
    }

    public void setTakePictureConfig(TakePictureConfig takePictureConfig){
        synchronized (mCameraLock){
            mTakePictureConfig = takePictureConfig;
        }
    }

    /**
     * Runs the capture pipeline in a fixed order: decode, sample device orientation, fix
     * orientation/crop/zoom (also producing the thumbnail), optionally detect faces, overwrite the
     * file with the new JPEG, append the rotation note, then report. An IOException anywhere
     * reports -1 for the picture.
     */
    protected void processPicture(String path, float zoomRatio) {
        long takePicStart = System.currentTimeMillis();
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            // The file is missing or not decodable, so the picture fails before any thumbnail
            // work.
            if (bitmap == null) {
                notifyResult(-1, path, false);
                return;
            }

            // Sampled before processing and saved under the "rotation" key in the JSON note.
            int rotateEx = Accelerometer.getOrientation();

            bitmap = processExif(path, bitmap, mTakePictureParam.mAspect, mTakePictureParam.mFlipX, zoomRatio);
            // Detection runs on the rotated and cropped bitmap, so face points match the saved
            // image.
            if (mTakePictureParam.mDoFaceDetect) {
                processHumanActionInfo(bitmap);
            }
            boolean ret;
            // Opening the stream truncates the original capture, so the processed image replaces
            // it at the same path.
            try (FileOutputStream out = new FileOutputStream(path)) {
                ret = bitmap.compress(Bitmap.CompressFormat.JPEG, mTakePictureParam.mQuality, out);
                out.flush();
            }

            // The note is written after the JPEG because re-encoding rewrites the whole file, and
            // a note written earlier would be lost; a JSON error only skips the note.
            try {
                JSONObject json = new JSONObject();
                json.put("rotation", rotateEx);
                ImageStorageUtils.writeDescToJpgFile(json.toString(), path);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A false return from compress is reported as -1.
            notifyResult(ret ? 0 : -1, path, false);
            // Recycled after the listener is told, since the listener only receives the path.
            bitmap.recycle();
            YYLog.info(TAG, "onPictureTaken cost : " + (System.currentTimeMillis() - takePicStart));
        } catch (IOException e) {
            YYLog.error(TAG, "Exception:" + e.getMessage());
            notifyResult(-1, path, false);
        }
    }

    /**
     * isThumb picks the thumbnail callback over the picture callback; with no listener set, the
     * result is dropped.
     */
    protected void notifyResult(int ret, String path, boolean isThumb) {
        if (!isThumb) {
            if (mTakePictureListener != null)
                mTakePictureListener.onTakenPicture(ret, path);
        } else {
            if (mTakePictureListener != null)
                mTakePictureListener.onTakenThumbnailPicture(ret, path);
        }
    }

    public void setNotifyResultListener(ITakePictureListener listener) {
        mTakePictureListener = listener;
    }

    /**
     * Returns a centred crop inside width×height whose ratio matches aspectType, using 4:3 and
     * 16:9 for landscape and 3:4 and 9:16 otherwise. For 1920×1080 with 4:3, 1.78 > 1.33, so
     * rectWidth = 1440 and 240 is cut from each side, giving left 240 and right 1680. A matching
     * ratio, or an aspect type not listed, returns the full rect.
     */
    private Rect getCropRect(int width, int height, AspectRatioType aspectType) {
        Rect cropRect = new Rect(0, 0, width, height);
        float cameraRatio = (float) width / (float) height;

        // A square input takes the portrait branch, where every listed ratio still leaves a 1:1
        // image uncropped or cropped only as the 1:1 case dictates.
        if (width > height) {
            switch (aspectType) {
                case ASPECT_RATIO_4_3:
                    if (Float.compare(cameraRatio, 4.f / 3.f) < 0)  //camera'ratio is smaller than 4:3 ,need clip top and bottom
                    {
                        int rectHeight = (int) ((float) width / (4.f / 3.f));
                        // Half the excess is cut from each edge with integer division, so an odd
                        // excess leaves the crop one pixel larger than the exact ratio.
                        cropRect.top += (height - rectHeight) / 2;
                        cropRect.bottom -= (height - rectHeight) / 2;
                    } else if (Float.compare(cameraRatio, 4.f / 3.f) > 0) //camera'ratio is bigger than 4:3 ,need clip left and right
                    {
                        int rectWidth = (int) ((float) height * (4.f / 3.f));
                        cropRect.left += (width - rectWidth) / 2;
                        cropRect.right -= (width - rectWidth) / 2;
                    }
                    break;
                case ASPECT_RATIO_16_9:
                    if (Float.compare(cameraRatio, 16.f / 9.f) < 0)  //camera'ratio is smaller than 16:9 ,need clip top and bottom
                    {
                        int rectHeight = (int) ((float) width / (16.f / 9.f));
                        cropRect.top += (height - rectHeight) / 2;
                        cropRect.bottom -= (height - rectHeight) / 2;
                    } else if (Float.compare(cameraRatio, 16.f / 9.f) > 0) //camera'ratio is bigger than 16:9 ,need clip left and right
                    {
                        int rectWidth = (int) ((float) height * (16.f / 9.f));
                        cropRect.left += (width - rectWidth) / 2;
                        cropRect.right -= (width - rectWidth) / 2;
                    }
                    break;
                case ASPECT_RATIO_1_1:
                    if (Float.compare(cameraRatio, 1.f) != 0)  //camera'ratio is not equal to 1:1,need clip left and right
                    {
                        cropRect.left += (width - height) / 2;
                        cropRect.right -= (width - height) / 2;
                    }
                    break;
            }
        } else {
            switch (aspectType) {
                case ASPECT_RATIO_4_3:
                    if (Float.compare(cameraRatio, 3.f / 4.f) < 0)  //camera'ratio is smaller than 3:4 ,need clip top and bottom
                    {
                        int rectHeight = (int) ((float) width / (3.f / 4.f));
                        cropRect.top += (height - rectHeight) / 2;
                        cropRect.bottom -= (height - rectHeight) / 2;
                    } else if (Float.compare(cameraRatio, 3.f / 4.f) > 0) //camera'ratio is bigger than 3:4 ,need clip left and right
                    {
                        int rectWidth = (int) ((float) height * (3.f / 4.f));
                        cropRect.left += (width - rectWidth) / 2;
                        cropRect.right -= (width - rectWidth) / 2;
                    }
                    break;
                case ASPECT_RATIO_16_9:
                    if (Float.compare(cameraRatio, 9.f / 16.f) < 0)  //camera'ratio is smaller than 9:16 ,need clip top and bottom
                    {
                        int rectHeight = (int) ((float) width / (9.f / 16.f));
                        cropRect.top += (height - rectHeight) / 2;
                        cropRect.bottom -= (height - rectHeight) / 2;
                    } else if (Float.compare(cameraRatio, 9.f / 16.f) > 0) //camera'ratio is bigger than 9:16 ,need clip left and right
                    {
                        int rectWidth = (int) ((float) height * (9.f / 16.f));
                        cropRect.left += (width - rectWidth) / 2;
                        cropRect.right -= (width - rectWidth) / 2;
                    }
                    break;
                case ASPECT_RATIO_1_1:
                    if (Float.compare(cameraRatio, 1.f) != 0)  //camera'ratio is not equal to 1:1,need clip top and bottom
                    {
                        // For 1080×1920, 420 rows are cut from top and bottom, leaving 1080×1080.
                        cropRect.top += (height - width) / 2;
                        cropRect.bottom -= (height - width) / 2;
                    }
                    break;
            }
        }
        return cropRect;
    }

    /**
     * Builds a matrix of rotation plus mirroring, crops the source with getCropRect, and applies
     * the matrix with filtering in one createBitmap call. processExif passes shouldAuto as true in
     * every call, so the final angle comes from the accelerometer.
     */
    private Bitmap rotate(Bitmap bitmap, int rotation, boolean bFlipHorizontal, boolean bFlipVertical, AspectRatioType aspectType, boolean shouldAuto) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Other angles leave the identity matrix.
        if (rotation == 90 || rotation == 180 || rotation == 270) {
            matrix.setRotate(rotation);
        }

        boolean bFlipNeeded = (bFlipHorizontal || bFlipVertical);

        if (shouldAuto) {
            // 按设备当前方向重新计算旋转角度
            int orientation = Accelerometer.getOrientation();
            // Maps device orientation to a new angle, using a different angle when mirroring is
            // applied. For example, device 180 gives 270, or 90 when flipped. An orientation not
            // listed keeps the angle from the EXIF value.
            switch (orientation) {
                case 90:
                    matrix.setRotate(180);
                    if (bFlipNeeded) {
                        matrix.setRotate(0);
                    }
                    break;
                case 180:
                    matrix.setRotate(270);
                    if (bFlipNeeded) {
                        matrix.setRotate(90);
                    }
                    break;
                case 270:
                    matrix.setRotate(0);
                    if (bFlipNeeded) {
                        matrix.setRotate(180);
                    }
                    break;
            }
            // For an unrotated EXIF image, the device orientation itself becomes the angle,
            // overriding the switch above.
            if (rotation == 0) {
                matrix.setRotate(orientation);
            }
        }

        // preScale puts the flips before the rotation, so they act on the source pixels in sensor
        // orientation.
        if (bFlipVertical) {
            matrix.preScale(1, -1);
        }

        if (bFlipHorizontal) {
            matrix.preScale(-1, 1);
        }

        // The crop is measured on the unrotated source dimensions, and createBitmap crops first
        // and then rotates.
        Rect cropRect = getCropRect(width, height, aspectType);
        return Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, (cropRect.right - cropRect.left), (cropRect.bottom - cropRect.top), matrix, true);
    }

    //实现缩放
    private Bitmap zoom(Bitmap src, float zoomValue) {
        // Draws the central 1/zoomValue part of src stretched over a bitmap of the same size. For
        // 4000×3000 at zoom 2, the source rect is 2000×1500 starting at (1000,750). Values below 1
        // make the source rect extend past the bitmap edges.
        Bitmap zoomBmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(zoomBmp);

        int sw = (int) (src.getWidth() / zoomValue);
        int sh = (int) (src.getHeight() / zoomValue);

        Rect rectSrc = new Rect();
        rectSrc.left = (src.getWidth() - sw) / 2;
        rectSrc.top = (src.getHeight() - sh) / 2;
        rectSrc.right = rectSrc.left + sw;
        rectSrc.bottom = rectSrc.top + sh;

        Rect rectDst = new Rect(0, 0, zoomBmp.getWidth(), zoomBmp.getHeight());
        canvas.drawBitmap(src, rectSrc, rectDst, null);
        return zoomBmp;
    }

    /**
     * Mirrors front-camera captures unless mFlipX is set, then rotates and crops the picture and
     * its EXIF thumbnail the same way. For 0° and 180° the mirror is horizontal; for 90° and 270°
     * a vertical flip before the quarter turn gives the same horizontal mirror in the output. EXIF
     * orientation codes not listed (the flip/transpose ones) leave the image unrotated and
     * uncropped.
     */
    private Bitmap processExif(String path, Bitmap bitmap, AspectRatioType aspectType, boolean bFlipHorizontal, float zoomRatio) {
        try {
            boolean bFlip = false;
            int rotation = 0;
            Bitmap thumbnail = null;

            if (mCameraInfo.getIsFacingFront() && !bFlipHorizontal) {
                bFlip = true;
            }

            ExifInterface exif = new ExifInterface(path);
            String strOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

            // The thumbnail is only handled when a thumbnail path is set. A missing EXIF thumbnail
            // reports -1 for the thumbnail, but the main picture still continues.
            if (mTakePictureParam.mThumbnailPath != null) {
                if (exif.hasThumbnail()) {
                    byte[] thumbnailData = exif.getThumbnail();
                    thumbnail = BitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);
                } else {
                    //没有EXIF缩略图
                    notifyResult(-1, mTakePictureParam.mThumbnailPath, true);
                }
            }
            YYLog.info(TAG, " EXIF value TAG_ORIENTATION : " + strOrientation + " bFlipX " + bFlipHorizontal);
            // A JPEG without the orientation tag counts as undefined.
            int nOrientation = strOrientation == null ? ExifInterface.ORIENTATION_UNDEFINED : Integer.parseInt(strOrientation);
            switch (nOrientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                    rotation = 0;
                    bitmap = rotate(bitmap, rotation, bFlip, false, aspectType, true);

                    if (thumbnail != null)
                        thumbnail = rotate(thumbnail, rotation, bFlip, false, aspectType, true);

                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    bitmap = rotate(bitmap, rotation, false, bFlip, aspectType, true);

                    if (thumbnail != null)
                        thumbnail = rotate(thumbnail, rotation, false, bFlip, aspectType, true);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    bitmap = rotate(bitmap, rotation, bFlip, false, aspectType, true);

                    if (thumbnail != null)
                        thumbnail = rotate(thumbnail, rotation, bFlip, false, aspectType, true);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    bitmap = rotate(bitmap, rotation, false, bFlip, aspectType, true);

                    if (thumbnail != null)
                        thumbnail = rotate(thumbnail, rotation, false, bFlip, aspectType, true);
                    break;
            }

            //设置了缩放比例
            if ((0.0f != zoomRatio) && (1.0f != zoomRatio)) {
                bitmap = zoom(bitmap, zoomRatio);

                if (thumbnail != null)
                    thumbnail = zoom(thumbnail, zoomRatio);
            }

            // If the EXIF thumbnail bytes don't decode, thumbnail stays null and no thumbnail
            // result is sent. The encoding is PNG only when asked for, and JPEG otherwise.
            if (exif.hasThumbnail() && thumbnail != null) {
                try (FileOutputStream out = new FileOutputStream(mTakePictureParam.mThumbnailPath)) {
                    if (TakePictureParam.PictureCodingType.PICTURE_CODING_TYPE_PNG == mTakePictureParam.mThumbnailCodeType) {
                        thumbnail.compress(Bitmap.CompressFormat.PNG, mTakePictureParam.mThumbnailQuality, out);
                    } else {
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, mTakePictureParam.mThumbnailQuality, out);
                    }
                    out.flush();
                }
                notifyResult(0, mTakePictureParam.mThumbnailPath, true);
            }
            return bitmap;
        } catch (IOException e) {
            // On an I/O failure, the bitmap is returned as far as it was processed, and the caller
            // still encodes it.
            YYLog.error(TAG, "Exception: " + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Copies the pixels into a buffer sized at 4 bytes per pixel and runs picture-mode detection
     * up to 3 times, stopping at the first result with faces. The last result is passed to the
     * listener, even if it is null or has a face count of 0.
     */
    private void processHumanActionInfo(Bitmap bitmap) {
        if (mContext == null || bitmap == null) {
            //do nothing
            return;
        }

        int nBitmapWidth = bitmap.getWidth();
        int nBitmapHeight = bitmap.getHeight();

        int retry = 3;
        DataDetectionPointInfo faceInfo = null;
        ByteBuffer buffer = ByteBuffer.allocate(nBitmapWidth * nBitmapHeight * 4); // RGBA
        buffer.clear();
        bitmap.copyPixelsToBuffer(buffer);

        while (retry > 0) {
            // The frame is fed through mContext, while the result is read through the application
            // context.
            DataDetectionCenter.getPictureInstance(mContext).onVideoFrame(buffer.array(), nBitmapWidth, nBitmapHeight, true, 0, false);
            faceInfo = DataDetectionCenter.getPictureInstance(mContext.getApplicationContext()).getCurrentFacePointInfo();
            retry--;
            if ((faceInfo != null) && (faceInfo.mFaceCount != 0)) {
                break;
            }
        }

        if (mTakePictureListener != null) {
            mTakePictureListener.onTakenFacePoint(faceInfo);
        }
    }

    /**
     * Package-private; set by setNotifyResultListener, and null means results are dropped.
     */
    ITakePictureListener mTakePictureListener = null;

    public void updateCameraDataSize(int w, int h) {
        mOutputRawDataWidth = w;
        mOutputRawDataHeight = h;
    }
}
