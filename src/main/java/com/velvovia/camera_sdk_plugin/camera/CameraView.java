/*
 * Hosts a camera preview inside a Flutter platform view and carries out the plugin's camera calls
 * on it: preview, photos and preview snapshots, video recording, effects, zoom, flash, facing and
 * aspect ratio. A NewVideoRecord drives the camera and renders into a VideoSurfaceView, which sits
 * in the RelativeLayout that Flutter shows. Results arrive asynchronously through SDK listeners
 * set up in createVideoView, which hand each result to the pending callback stored for that kind
 * of request and then clear it. The aspect mode and the wrap view's measured size are kept in
 * fields, so the surface's height and top margin can be recomputed whenever either of them
 * changes.
 */
package com.velvovia.camera_sdk_plugin.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.velvovia.camera_sdk_plugin.CameraSdkPlugin;
import com.velvovia.camera_sdk_plugin.camera.calback.RecordCallback;
import com.velvovia.camera_sdk_plugin.camera.calback.SnapShotCallback;
import com.velvovia.camera_sdk_plugin.camera.calback.TakePhotoCallback;
import com.velvovia.camera_sdk_plugin.camera.models.RecordInfo;
import com.velvovia.camera_sdk_plugin.camera.utils.ImageUtil;
import com.dalvenix.core.log.L;
import com.zalsaza.api.config.ResolutionType;
import com.zalsaza.api.config.TakePictureConfig;
import com.zalsaza.api.videorecord.CameraDataUtils;
import com.zalsaza.api.videorecord.IPreviewSnapshotListener;
import com.zalsaza.api.videorecord.ITakePictureListener;
import com.zalsaza.api.videorecord.IVideoRecordListener;
import com.zalsaza.api.videorecord.NewVideoRecord;
import com.zalsaza.api.videorecord.VideoSurfaceView;
import com.zalsaza.facedetection.model.DataDetectionPointInfo;
import com.zalsaza.gpuimagefilter.filter.RecordFilterSessionWrapper;
import com.zalsaza.gpuimagefilter.utils.FilterIDManager;
import com.zalsaza.toolbox.camera.core.CameraInfoX;
import com.zalsaza.toolbox.camera.core.ICameraEventCallback;
import com.zalsaza.toolbox.log.YYLog;
import com.zalsaza.toolbox.video.VideoModeUtils;

import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class CameraView implements PlatformView, CameraHandler {

    static final String TAG = "CameraView";

    private static final int PERMISSION_REQUEST_CAMERA = 0;
    private static final int PERMISSION_REQUEST_STORAGE = 1;
    private static final int PERMISSION_REQUEST_AUDIO_RECORD = 2;

    private Context mContext;
    /**
     * Creation arguments from Flutter; only topMarginRatio is read from them.
     */
    private Map mArguments;

    private int mViewId;
    /**
     * Set true by the SDK's onStart callback and cleared by stopRecord; decides whether stopRecord
     * reports failure at once.
     */
    private boolean mIsRecording = false;

    /**
     * Each of these holds at most one pending request: a new call replaces an unanswered one, and
     * each is cleared once it has been answered.
     */
    private RecordCallback mRecordCallback;
    private TakePhotoCallback mTakePhotoCallback;
    private SnapShotCallback mSnapShotCallback;
    /**
     * Describes the recording between startRecord and its report; saveCoverImage writes into it
     * and setRecordSuccess sends it and then drops it.
     */
    private RecordInfo mCurrentRecordInfo;
    private ViewTreeObserver.OnGlobalLayoutListener mWrapViewListener;

    RelativeLayout mCameraWrapView;
    VideoSurfaceView mVideoSurfaceView;
    private NewVideoRecord mVideoRecord;
    private MRLogCallback callback = new MRLogCallback();

    /**
     * 0 selects 3:4 output with a fitted surface and 1 selects 9:16 output that fills the view;
     * kept so that size changes and startPreview can reapply it.
     */
    private int mCameraAspectMode = 0;
    /**
     * Last measured size of the wrap view; starting at 0 makes the first real layout differ and so
     * apply the aspect mode.
     */
    private int mCameraWrapViewWidth = 0;
    private int mCameraWrapViewHeight = 0;
    private int mItemIndex;

    /**
     * Fraction of the wrap view's height used as the surface's top margin in mode 0, e.g. 0.1 of
     * 2000 px gives 200 px.
     */
    private double topMarginRatio = 0.0;

    public CameraView(Context context, Object creationParams, int viewId){
        mContext = context;
        // creationParams must be a non-null Map, or the next lines throw.
        mArguments = (Map)creationParams;
        mViewId = viewId;
        if(mArguments.get("topMarginRatio") != null) {
            // The value must arrive as a Double; one sent as an integer fails this cast with
            // ClassCastException.
            topMarginRatio = (double) mArguments.get("topMarginRatio");
        }
        // Routes the SDK's log output to logcat through MRLogCallback.
        YYLog.registerLogger(callback);

        // The video view has to exist first, because createWrapView adds it to the layout.
        createVideoView();
        createWrapView(context);
    }

    void createWrapView(Context context){
        mCameraWrapView = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Until these params are set the surface has none, and updateSurfaceViewPosition returns
        // without positioning it.
        mVideoSurfaceView.setLayoutParams(layoutParams);
        mCameraWrapView.addView(mVideoSurfaceView);

        mWrapViewListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Acts only when the size really changed, so a layout pass caused by the params it
                // posts does nothing and cannot loop.
                if (mCameraWrapView.getWidth() != mCameraWrapViewWidth || mCameraWrapView.getHeight() != mCameraWrapViewHeight) {
                    mCameraWrapViewWidth = mCameraWrapView.getWidth();
                    mCameraWrapViewHeight = mCameraWrapView.getHeight();

                    setAspectRatio(mCameraAspectMode);
                }
            }
        };
        mCameraWrapView.getViewTreeObserver().addOnGlobalLayoutListener(mWrapViewListener);
    }

    @Override
    public void setCameraPreferenceSize(int width, int height) {

    }

    public void setOutputPath(String path) {

    }

    public void createVideoView(){
        mVideoSurfaceView = new VideoSurfaceView(mContext);
        mVideoRecord = new NewVideoRecord(mContext, ResolutionType.R720P);
        mVideoRecord.setPreviewView(mVideoSurfaceView);
        // This fill mode is replaced at once by setAspectRatio(0), which switches to AspectFit.
        mVideoRecord.setPreviewAspectMode(VideoModeUtils.VideoMode.AspectFill);

        // The surface has no layout params yet, so only the output size and preview mode change
        // here; the position is set later by the layout listener.
        setAspectRatio(0);
        setCameraFacing(true);

        mVideoRecord.setCameraEventCallback(new ICameraEventCallback() {
            @Override
            public void onCameraOpenSuccess(CameraDataUtils.CameraFacing cameraFacing) {
                L.debug(TAG, " onCameraOpenSuccess cameraFacing " + cameraFacing);
            }

            @Override
            public void onCameraOpenFail(CameraDataUtils.CameraFacing cameraFacing, String reason) {
                L.debug(TAG, " onCameraOpenFail cameraFacing " + cameraFacing + " reason " + reason);
            }

            @Override
            public void onCameraPreviewParameter(CameraDataUtils.CameraFacing cameraFacing, CameraInfoX cameraInfoX) {
                L.debug(TAG, " onCameraPreviewParameter cameraFacing " + cameraFacing);
            }

            @Override
            public void onCameraRelease(CameraDataUtils.CameraFacing cameraFacing) {
                L.debug(TAG, " onCameraRelease cameraFacing " + cameraFacing);
            }
        });

        mVideoRecord.setRecordListener(new IVideoRecordListener() {
            @Override
            public void onStart(boolean success) {
                L.debug(TAG, "record onStart:   " + success);
                // stopRecord reads this to decide whether a start was ever reported.
                mIsRecording = true;
            }

            @Override
            public void onEncordFirstFrame(Bitmap bitmap) {
                L.debug(TAG, "onEncordFirstFrame:   ");
                // The first encoded frame becomes the recording's cover image.
                saveCoverImage(bitmap);
            }

            @Override
            public void onProgress(float progress) {

            }

            @Override
            public void onStop(boolean success) {
                L.debug(TAG, "record onStop:   " + success);
                // Reports the outcome to the callback given to stopRecord, if that callback is
                // still pending.
                setRecordSuccess(success);
            }
        });

        mVideoRecord.setPreviewSnapshotListener(new IPreviewSnapshotListener() {
            @Override
            public void onScreenSnapshot(int resultCode, String filePath) {

                L.info(TAG, "onScreenSnapshot result " + resultCode + " path " + filePath);
                // Resumes the preview that snapshotCurrentTime or snapShot paused before taking
                // the snapshot.
                mVideoRecord.onResume();

                String path = "";
                // Any non-zero result code is reported as an empty path.
                if (resultCode == 0) {
                    path = filePath;
                }

                if(mTakePhotoCallback != null){
                    mTakePhotoCallback.onCompleted(path);
                    mTakePhotoCallback = null;
                }

                if(mSnapShotCallback != null){
                    // The snapshot file is read back into bytes; after a failed snapshot the path
                    // passed here is empty.
                    byte[] datas = ImageUtil.convertImageToByteArray(path);
                    mSnapShotCallback.onCompleted(datas);
                    mSnapShotCallback = null;
                }
            }
        });

        TakePictureConfig config = new TakePictureConfig();
        config.mPictureHeight = 1280;
        config.mPictureWidth = 720;
        config.mResolutionType = TakePictureConfig.ResolutionSetType.SET_RESOLUTION;
        // Whichever of onTakenPicture and onScreenSnapshot fires first answers mTakePhotoCallback,
        // and the other then finds it null.
        config.mListener = new ITakePictureListener() {
            @Override
            public void onTakenPicture(int resultCode, String filePath) {
                if(mTakePhotoCallback != null){
                    String path = "";
                    if (resultCode == 0) {
                        path = filePath;
                    }

                    // The field is cleared before calling out, so a callback that starts a new
                    // photo keeps its new request pending.
                    TakePhotoCallback takePhotoCallback = mTakePhotoCallback;
                    mTakePhotoCallback = null;
                    takePhotoCallback.onCompleted(path);
                }
            }
            @Override
            public void onTakenFacePoint(DataDetectionPointInfo dataDetectionPointInfo) {

            }

            @Override
            public void onTakenThumbnailPicture(int resultCode, String filePath) {

            }
        };

        mVideoRecord.setTakePictureConfig(config);
    }

    @Override
    public void takePicture(String item, TakePhotoCallback callback) {
        playCameraSound();
        snapshotCurrentTime(item, callback);
    }

    /**
     * item is the file path the snapshot is written to; the preview is paused here and resumed in
     * onScreenSnapshot.
     */
    public void snapshotCurrentTime(String item, TakePhotoCallback takePhotoCallback){
        mTakePhotoCallback = takePhotoCallback;
        mVideoRecord.onPause();
        mVideoRecord.takePreviewSnapshot(item, 960, 1280, 0, 100, false);
    }

    @Override
    public void snapShot(SnapShotCallback snapShotCallback) {
        mSnapShotCallback = snapShotCallback;
        mVideoRecord.onPause();

        // The current time in milliseconds keeps file names apart, giving <cacheDir>/<millis>.jpg.
        String path = mContext.getCacheDir() + "/"+ System.currentTimeMillis() + ".jpg";
        mVideoRecord.takePreviewSnapshot(path, 960, 1280, 0, 100, false);
    }

    private void playCameraSound(){
        final AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The shutter plays only when the notification volume is above zero, so a muted device
        // stays silent.
        if (mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
            new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
        }
    }

    @Override
    public void startPreview(){
        L.info("camera", "startPreview");
        mVideoRecord.onResume();
        // Reapplying the aspect mode restores the surface's layout params after stopPreview
        // changed them.
        setAspectRatio(mCameraAspectMode);
    }

    @Override
    public void stopPreview(){
        L.info("camera", "stopPreview");
        mVideoRecord.onPause();

        // Changing the surface's height makes it lay out again after the pause.
        moveSurfaceView();
    }

    @Override
    public void startRecord(String item) {
        // A fresh RecordInfo for each recording; its path is the output file handed to the SDK.
        mCurrentRecordInfo = new RecordInfo();
        mCurrentRecordInfo.setVideoPath(item);

        mVideoRecord.setOutputPath(item);
        mVideoRecord.startRecord();

    }

    @Override
    public void stopRecord(RecordCallback callback) {
        // If the SDK never reported a start, the callback gets a failure now, also when no
        // recording was ever asked for. setRecordSuccess then clears the callback, so a later
        // onStop reports nothing.
        mRecordCallback = callback;
        if(!mIsRecording){
            if (mCurrentRecordInfo == null) {
                mCurrentRecordInfo = new RecordInfo();
            }
            setRecordSuccess(false);
        }

        // Cleared before the SDK stops, so a second stopRecord before onStop replaces the first
        // callback and reports failure to the new one at once.
        mIsRecording = false;
        mVideoRecord.stopRecord();
    }

    /**
     * Stops without a callback; a callback given earlier stays pending until onStop.
     */
    public void stopRecord(){
        mVideoRecord.stopRecord();
    }

    @Override
    public String addEffect(String effectPath, Map<String, Object> effectParams) {

        RecordFilterSessionWrapper recordFilterSession = mVideoRecord.getRecordFilterSessionWrapper();
        // The filter is added before the file is checked; if the file is missing it is removed
        // again and null is returned.
        int filterId = recordFilterSession.addFilter(8, "-1", 1610612736);
        Map<Integer, Object> conf = new HashMap<Integer, Object>();
        File file = new File(effectPath);
        if(file.exists()){
            // Key 1 holds the effect file's absolute path and key 2 the caller's parameters, which
            // are left out when null.
            conf.put(1, file.getAbsolutePath());
            conf.put(512, true);
            if(effectParams != null) {
                conf.put(2, effectParams);
            }
            recordFilterSession.updateFilterConf(filterId, conf);
        } else{
            L.info(TAG, "effect path not exists!");
            recordFilterSession.removeFilter(filterId);
            filterId = FilterIDManager.NO_ID;
        }

        if(filterId == FilterIDManager.NO_ID){
            return null;
        }

        // The id goes back as a decimal string, which removeEffect and updateEffectParams parse
        // with Integer.parseInt.
        return String.valueOf(filterId);
    }

    @Override
    public void removeEffect(String effectId) {
        if(effectId == null || effectId.length() == 0){
            L.info(TAG, "removeEffect failed, filter id is unavailable!");
            return;
        }

        // An id that is not a number throws NumberFormatException.
        int filterId = Integer.parseInt(effectId);

        RecordFilterSessionWrapper recordFilterSession = mVideoRecord.getRecordFilterSessionWrapper();
        recordFilterSession.removeFilter(filterId);
    }

    @Override
    public void updateEffectParams(String effectId, Map<String, Object> effectParams) {

        if(effectId == null || effectId.length() == 0){
            L.info(TAG, "updateEffectParams failed, filter id is unavailable!");
            return;
        }

        RecordFilterSessionWrapper recordFilterSession = mVideoRecord.getRecordFilterSessionWrapper();
        int filterId = Integer.parseInt(effectId);

        Map<Integer, Object> conf = new HashMap<Integer, Object>();
        // Only the parameters entry is sent; a null effectParams is stored as null.
        conf.put(2, effectParams);
        recordFilterSession.updateFilterConf(filterId, conf);

    }

    @Override
    public void setZoom(float zoom) {
        mVideoRecord.setZoomRatio(zoom);
    }

    @Override
    public void setFlashMode(int mode) {

        // Codes 0 to 4 map to off, on, torch, auto and red-eye; any other code falls back to off.
        CameraDataUtils.FlashMode flashMode = CameraDataUtils.FlashMode.FlashOff;
        if (mode == 0) {
            flashMode = CameraDataUtils.FlashMode.FlashOff;
        } else if (mode == 1) {
            flashMode = CameraDataUtils.FlashMode.FlashOn;
        } else if (mode == 2) {
            flashMode = CameraDataUtils.FlashMode.FlashTorch;
        } else if (mode == 3) {
            flashMode = CameraDataUtils.FlashMode.FlashAuto;
        } else if (mode == 4) {
            flashMode = CameraDataUtils.FlashMode.FlashRedEye;
        }

        mVideoRecord.setFlashMode(flashMode);
    }

    @Override
    public void setCameraFacing(boolean isFront){

        if (isFront) {
            mVideoRecord.setCameraFacing(CameraDataUtils.CameraFacing.FacingFront);
        } else {
            mVideoRecord.setCameraFacing(CameraDataUtils.CameraFacing.FacingBack);
        }

    }

    @Override
    public void switchCamera(boolean isFront) {

        L.info("camlog", "switchCamera-- isFront:" + isFront);
        if (isFront) {
            mVideoRecord.switchCamera(CameraDataUtils.CameraFacing.FacingFront);
        } else {
            mVideoRecord.switchCamera(CameraDataUtils.CameraFacing.FacingBack);
        }

    }

    @Override
    public void setAspectRatio(int mode) {
        L.info("camlog", "setAspectRatio mode:" + mode);
        mCameraAspectMode = mode;
        // Mode 0 is 960x1280 (3:4) fitted into the surface and mode 1 is 720x1280 (9:16) filling
        // it; any other mode is stored but changes neither the output nor the layout.
        if (mode == 0) {
            mVideoRecord.updateOutputSize(960, 1280);
            mVideoRecord.setPreviewAspectMode(VideoModeUtils.VideoMode.AspectFit);
        } else if (mode == 1) {
            mVideoRecord.updateOutputSize(720, 1280);
            mVideoRecord.setPreviewAspectMode(VideoModeUtils.VideoMode.AspectFill);
        }

        updateSurfaceViewPosition(mode);
    }

    private void updateSurfaceViewPosition(int mode) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)(mVideoSurfaceView.getLayoutParams());
        // Null until createWrapView sets params, as when createVideoView calls setAspectRatio.
        if (layoutParams == null) {
            return;
        }
        if (mode == 0) {
            // Height follows 3:4 from the width, dividing first: a width of 1080 gives 360*4 =
            // 1440, and 1081 also gives 1440.
            layoutParams.height = mCameraWrapViewWidth / 3 * 4;
            layoutParams.topMargin = (int) (mCameraWrapViewHeight * topMarginRatio);
        } else if (mode == 1) {
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.topMargin = 0;
        }
        L.info("camlog", "cameraSize width:" + layoutParams.width + " height:" + layoutParams.height + " topMargin:" + layoutParams.topMargin);
        // Posting applies the change on the view's thread after its current work.
        mVideoSurfaceView.post(() -> mVideoSurfaceView.setLayoutParams(layoutParams));
    }

    private void moveSurfaceView() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)(mVideoSurfaceView.getLayoutParams());
        // One extra pixel of height forces a new layout; when the height is MATCH_PARENT (-1) the
        // result is 0 until setAspectRatio sets it again.
        layoutParams.height = layoutParams.height + 1;
        mVideoSurfaceView.post(() -> mVideoSurfaceView.setLayoutParams(layoutParams));
    }

    @Override
    public void executeVibrationFeedback() {
        Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 50 ms; from API 26 at amplitude 20 on the 1 to 255 scale, and before that
        // at the device's default strength.
        if(vibrator.hasVibrator()){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                vibrator.vibrate(VibrationEffect.createOneShot(50, 20));
            }else{
                vibrator.vibrate(50);
            }
        }
    }

    private void setRecordSuccess(boolean isSuccess){
        // Reports only when both a callback and a recording exist; both are cleared in every case,
        // so each recording is reported at most once.
        if(mRecordCallback != null && mCurrentRecordInfo != null){
            mCurrentRecordInfo.setSuccess(isSuccess);

            mRecordCallback.onCompleted(mCurrentRecordInfo);
            L.info(TAG, "setRecordSuccess :" + isSuccess);
        }

        mRecordCallback = null;
        mCurrentRecordInfo = null;
    }

    private void saveCoverImage(final Bitmap image){
        // The Handler binds to the calling thread's Looper, so that thread needs one; the save
        // then runs later on it.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                String name = "cover_" + System.currentTimeMillis() + ".jpg";
                String path = mContext.getCacheDir().getPath() + File.separator + name;
                boolean isSuccess = ImageUtil.saveImage(image, path);

                L.info(TAG, "saveCoverImage completed! success:" + isSuccess);
                // If the recording was reported before the save ran, the cover path is dropped.
                if(isSuccess && mCurrentRecordInfo != null){
                    mCurrentRecordInfo.setCoverImagePath(path);
                }
            }
        });
    }

    public void addEffect(String path){
        RecordFilterSessionWrapper recordFilterSession = mVideoRecord.getRecordFilterSessionWrapper();
        // Reuses the session's existing effect filter when it has one, and otherwise adds a new
        // one.
        int filterId = recordFilterSession.getEffectFilterID();
        if(filterId == FilterIDManager.NO_ID) {
            filterId = recordFilterSession.addFilter(8, "-1", 1610612736);
        }
        Map<Integer, Object> conf = new HashMap<Integer, Object>();
        Map<String, Object> effectConf = new HashMap<String, Object>();
        File file = new File(path);
        if(file.exists()) {
            conf.put(1, file.getAbsolutePath());
            // Sends an empty parameters map along with the path; nothing is configured when the
            // file is missing.
            conf.put(2, effectConf);
            recordFilterSession.updateFilterConf(filterId, conf);
        }

    }

    /**
     * Builds an .mp4 path in the cache directory, named from the current time in milliseconds.
     */
    private String getTempFilePath(){
        File file = new File(mContext.getCacheDir(), "VID_" + System.currentTimeMillis() + ".mp4");

        return file.getAbsolutePath();
    }

    @Override
    public View getView() {
        return mCameraWrapView;
    }

    @Override
    public void dispose() {
        if(mCameraWrapView != null){
            // The listener is removed first, so no later layout pass resizes the surface of a
            // released camera.
            mCameraWrapView.getViewTreeObserver().removeOnGlobalLayoutListener(mWrapViewListener);
        }
        // Clears the plugin's handler, so plugin calls stop reaching this view.
        CameraSdkPlugin.setCameraHandler(null);
        // The preview is paused before the SDK's resources are released.
        mVideoRecord.onPause();
        mVideoRecord.release();
    }
}
