/*
 * A plain mutable holder handed to RecordCallback.onCompleted, and nothing is checked on set.
 * Until its setters run, success reads false and both paths read null, so check isSuccess before
 * using the paths.
 */
package com.velvovia.camera_sdk_plugin.camera.models;

/**
 * One recording: where its video and cover image are, and whether it succeeded.
 */
public class RecordInfo {
    private boolean mSuccess;
    private String mVideoPath;
    private String mCoverImagePath;

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public void setVideoPath(String videoPath) {
        mVideoPath = videoPath;
    }

    public String getCoverImagePath() {
        return mCoverImagePath;
    }

    public void setCoverImagePath(String coverImagePath) {
        mCoverImagePath = coverImagePath;
    }
}
