/*
 * Stand-in for the video SDK (camera, GL renderer, encoder and effects engine), in the shape the
 * camera view calls. It lets the code run: resuming opens the camera and reports it through the
 * event callback, a preview snapshot writes a plain image of the asked size to the asked path and
 * reports it, a recording reports its start (with a first frame) and its stop, and filters get
 * ids and keep their config. No camera, video or effect is real; state changes go to the SDK log.
 */
package com.zalsaza.api.videorecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zalsaza.api.config.ResolutionType;
import com.zalsaza.api.config.TakePictureConfig;
import com.zalsaza.gpuimagefilter.filter.RecordFilterSessionWrapper;
import com.zalsaza.toolbox.camera.core.CameraInfoX;
import com.zalsaza.toolbox.camera.core.ICameraEventCallback;
import com.zalsaza.toolbox.log.YYLog;
import com.zalsaza.toolbox.video.VideoModeUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class NewVideoRecord {
    private static final String TAG = "NewVideoRecord";

    private final RecordFilterSessionWrapper mFilterSession = new RecordFilterSessionWrapper();
    private ICameraEventCallback mCameraEventCallback;
    private IVideoRecordListener mRecordListener;
    private IPreviewSnapshotListener mSnapshotListener;
    private CameraDataUtils.CameraFacing mFacing = CameraDataUtils.CameraFacing.FacingFront;
    private int mOutputWidth = 720;
    private int mOutputHeight = 1280;
    private String mOutputPath;
    private boolean mCameraOpen;
    private boolean mRecording;

    public NewVideoRecord(Context context, ResolutionType resolution) {
        YYLog.info(TAG, "created %s", resolution);
    }

    public void setPreviewView(VideoSurfaceView view) {
    }

    public void setPreviewAspectMode(VideoModeUtils.VideoMode mode) {
        YYLog.info(TAG, "aspect mode %s", mode);
    }

    public void setCameraEventCallback(ICameraEventCallback callback) {
        mCameraEventCallback = callback;
    }

    public void setRecordListener(IVideoRecordListener listener) {
        mRecordListener = listener;
    }

    public void setPreviewSnapshotListener(IPreviewSnapshotListener listener) {
        mSnapshotListener = listener;
    }

    public void setTakePictureConfig(TakePictureConfig config) {
    }

    public RecordFilterSessionWrapper getRecordFilterSessionWrapper() {
        return mFilterSession;
    }

    /** Opens the camera and starts the preview. */
    public synchronized void onResume() {
        if (mCameraOpen) {
            return;
        }
        mCameraOpen = true;
        YYLog.info(TAG, "camera open %s", mFacing);
        if (mCameraEventCallback != null) {
            mCameraEventCallback.onCameraOpenSuccess(mFacing);
            mCameraEventCallback.onCameraPreviewParameter(mFacing, new CameraInfoX(mFacing));
        }
    }

    /** Stops the preview and releases the camera. */
    public synchronized void onPause() {
        if (!mCameraOpen) {
            return;
        }
        mCameraOpen = false;
        YYLog.info(TAG, "camera release %s", mFacing);
        if (mCameraEventCallback != null) {
            mCameraEventCallback.onCameraRelease(mFacing);
        }
    }

    public synchronized void setCameraFacing(CameraDataUtils.CameraFacing facing) {
        mFacing = facing;
        YYLog.info(TAG, "facing %s", facing);
    }

    /** Moves to the camera of the given facing, reopening it when the camera is open. */
    public synchronized void switchCamera(CameraDataUtils.CameraFacing facing) {
        if (facing == mFacing) {
            return;
        }
        boolean open = mCameraOpen;
        onPause();
        setCameraFacing(facing);
        if (open) {
            onResume();
        }
    }

    public void setFlashMode(CameraDataUtils.FlashMode mode) {
        YYLog.info(TAG, "flash %s", mode);
    }

    public void setZoomRatio(float ratio) {
        YYLog.info(TAG, "zoom %s", ratio);
    }

    public synchronized void updateOutputSize(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
        YYLog.info(TAG, "output size %dx%d", width, height);
    }

    /** Writes a plain JPEG image of the asked size to path, then reports it (0) or its failure (-1). */
    public void takePreviewSnapshot(String path, int width, int height, int rotation, int quality, boolean mirror) {
        Bitmap frame = frame(width, height);
        int result;
        try (OutputStream out = new FileOutputStream(path)) {
            result = frame.compress(Bitmap.CompressFormat.JPEG, quality, out) ? 0 : -1;
        } catch (IOException e) {
            result = -1;
        }
        YYLog.info(TAG, "snapshot %dx%d -> %s (%d)", width, height, path, result);
        if (mSnapshotListener != null) {
            mSnapshotListener.onScreenSnapshot(result, path);
        }
    }

    public synchronized void setOutputPath(String path) {
        mOutputPath = path;
    }

    public void startRecord() {
        boolean started;
        synchronized (this) {
            started = !mRecording && mOutputPath != null;
            mRecording = mRecording || started;
        }
        YYLog.info(TAG, "record start %s: %b", mOutputPath, started);
        if (mRecordListener != null) {
            mRecordListener.onStart(started);
            if (started) {
                mRecordListener.onEncordFirstFrame(frame(mOutputWidth, mOutputHeight));
            }
        }
    }

    public void stopRecord() {
        boolean stopped;
        synchronized (this) {
            stopped = mRecording;
            mRecording = false;
        }
        if (stopped) {
            YYLog.info(TAG, "record stop %s", mOutputPath);
            if (mRecordListener != null) {
                mRecordListener.onStop(true);
            }
        }
    }

    public void release() {
        onPause();
        YYLog.info(TAG, "released");
    }

    private static Bitmap frame(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        return frame;
    }
}
