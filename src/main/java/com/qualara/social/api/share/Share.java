/*
 * Base share implementation. init keeps the activity only in a weak reference. share checks its
 * arguments and does nothing more: it returns false, with a log line, when the content or the
 * listener is null, and true otherwise. onActivityResult and release are empty here, and
 * getActivity gives back the held activity, or null once it has been collected.
 */
package com.qualara.social.api.share;

import android.app.Activity;
import android.content.Intent;

import com.qualara.social.api.share.callback.DYShareListener;
import com.qualara.social.api.util.Log;

import java.lang.ref.WeakReference;

/**
 * social share common implement impl
 */
public class Share implements IShare {

    protected WeakReference<Activity> mActivityRef;
    protected static String TAG;

    public Share() {
        TAG = "social_login_" + getClass().getSimpleName();
    }


    @Override
    public void init(Activity activity) {
        // A null activity fails at once here rather than later in getActivity.
        if (activity == null) {
            throw new IllegalArgumentException("activity cannot be null!");
        }
        // The weak reference lets the activity be garbage-collected even while this share object
        // is still referenced.
        mActivityRef = new WeakReference<>(activity);
    }

    @Override
    public boolean share(ShareContent shareContent, DYShareListener listener) {
        if (shareContent == null) {
            Log.e(TAG, "share error: shareContent is null!");
            return false;
        }
        if (listener == null) {
            Log.e(TAG, "share error: listener is null!");
            return false;
        }

        // True here only means both arguments were non-null; nothing has been sent.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //override
    }

    @Override
    public void release() {
        //override
    }

    /**
     * 获取Activity
     *
     * @return mActvity
     */
    protected Activity getActivity() {

        Activity activity = mActivityRef.get();

        // Callers must handle null, which is returned after the activity has been collected.
        if (activity == null) {
            Log.e(TAG, "getActivity error: activity is null!");
            return null;
        }

        return activity;
    }
}
