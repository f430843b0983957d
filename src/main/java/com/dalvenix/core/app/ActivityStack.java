/*
 * Tracks the app's activities as weak references in creation order, plus a separate weak reference
 * to the resumed activity and a count of started ones. AppLifeCycleHelper drives it: add/remove on
 * create/destroy, onStart/onStop on start/stop, onResume/onPause on resume/pause. Queries go
 * through isActivityValid, so cleared or finishing activities are skipped. The matcher-based
 * finish methods only call Activity.finish, and entries leave the list when the destroy callback
 * calls remove. Weak references keep the stack from holding an activity alive.
 */
package com.dalvenix.core.app;

import android.app.Activity;
import android.content.Context;

import com.dalvenix.core.log.L;
import com.dalvenix.core.util.DontProguardClass;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityStack {
    /**
     * Oldest first, so the last element is the most recently created or re-added activity; cleared
     * references can linger until remove() prunes them.
     */
    private List<WeakReference<Activity>> mActivity = new ArrayList<>();
    /**
     * Set on resume and cleared on pause only if the paused activity is still this one, so it is
     * null between a pause and the next resume.
     */
    private WeakReference<Activity> mTopActivity;
    /**
     * Activities between onStart and onStop; onStop clamps it at zero.
     */
    private int mStartActivityNum = 0;

    /**
     * Builds e.g. "[MainActivity,DetailActivity]" from simple class names, skipping cleared
     * references; an empty stack gives "[]".
     */
    public String getActivityStackStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        if (mActivity != null && mActivity.size() > 0) {
            for (WeakReference<Activity> a : mActivity) {
                if (a.get() != null) {
                    sb.append(a.get().getClass().getSimpleName()).append(',');
                }
            }
        }

        // With nothing appended the last char is '[', so only a real trailing comma is removed.
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.deleteCharAt(sb.length() - 1);
        }

        sb.append(']');

        return sb.toString();
    }

    /**
     * Counts raw entries, including cleared or finishing ones.
     */
    public int getActivityNum() {
        return mActivity.size();
    }

    public int getStartActivityNum() {
        return mStartActivityNum;
    }

    /**
     * Finishes live, non-finishing activities the matcher accepts; their entries stay until the
     * destroy callback removes them.
     */
    public void finishAllActivity(Matcher m) {
        L.info(this, "finishAllActivity");
        for (WeakReference<Activity> a : mActivity) {
            if (isActivityValid(a) && m.isMatch(a.get())) {
                a.get().finish();
            }
        }
    }

    public boolean isActivityExist(Class clz) {
        for (WeakReference<Activity> ref : mActivity) {
            if (isActivityValid(ref) && ref.get().getClass().equals(clz)) {
                return true;
            }
        }
        return false;
    }

    public int countOfActivity(Class clz) {
        int c = 0;
        for (WeakReference<Activity> a : mActivity) {
            if (isActivityValid(a) && a.get().getClass().equals(clz)) {
                c++;
            }
        }
        return c;
    }

    /**
     * Unlike the matcher overload, this empties the list at once, so later remove() calls for
     * these activities find nothing.
     */
    public void finishAllActivity() {
        for (WeakReference<Activity> ref : mActivity) {
            if (isActivityValid(ref)) {
                ref.get().finish();
            }
        }
        mActivity.clear();
    }

    /**
     * Returns the oldest live match; the class must be equal, so subclasses do not match.
     */
    public Context getActivity(Class clz) {
        for (WeakReference<Activity> a : mActivity) {
            if (isActivityValid(a) && a.get().getClass().equals(clz)) {
                return a.get();
            }
        }
        return null;
    }

    /**
     * Cleared entries still occupy positions, so the index matches mActivity positions rather than
     * a count of live activities.
     */
    public int getIndexOfActivityInStack(Class clz) {
        for (int i = 0; i < mActivity.size(); i++) {
            WeakReference<Activity> a = mActivity.get(i);
            if (isActivityValid(a) && a.get().getClass().equals(clz)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Prefers the resumed activity; otherwise the last entry, then the application context if that
     * entry is cleared or the stack is empty. Between a pause and the next resume this yields the
     * last-created activity.
     */
    public Context getTopContext() {
        Context c = null;
        if (isActivityValid(mTopActivity)) {
            c = mTopActivity.get();
        } else {
            if (mActivity.size() > 0) {
                c = mActivity.get(mActivity.size() - 1).get();
            }

            if (c == null) {
                c = BaseApp.getContext();
            }
        }

        return c;
    }

    public Activity getTopActivity() {
        return mTopActivity == null ? null : mTopActivity.get();
    }

    /**
     * Second-to-last entry; it can be null if its reference was cleared, and it is not checked for
     * finishing.
     */
    public Activity getActivityUnderTop() {
        if (getActivityNum() < 2) {
            return null;
        } else {
            return mActivity.get(mActivity.size() - 2).get();
        }
    }

    /**
     * Re-adding an activity already present moves it to the end, making it the newest entry.
     */
    public void add(Activity activity) {
        if (activity == null) {
            return;
        }

        Iterator<WeakReference<Activity>> it = mActivity.iterator();
        while (it.hasNext()) {
            WeakReference<Activity> a = it.next();
            Activity ac = a.get();
            if (ac != null) {
                if (ac == activity) {
                    // Breaks right after removing through the list, because advancing this
                    // iterator after a direct list change throws ConcurrentModificationException.
                    mActivity.remove(a);
                    break;
                }
            }
        }
        mActivity.add(new WeakReference(activity));
    }

    public void remove(Activity activity) {
        if (activity == null) {
            return;
        }

        Iterator<WeakReference<Activity>> it = mActivity.iterator();
        while (it.hasNext()) {
            WeakReference<Activity> a = it.next();
            Activity ac = a.get();
            // Cleared entries met during the scan are pruned as well.
            if (ac == null || ac == activity) {
                it.remove();
            }
        }
    }

    public void onStart() {
        mStartActivityNum++;
    }

    public void onStop() {
        if (mStartActivityNum > 0) {
            mStartActivityNum--;
        }
    }

    public void onResume(Activity activity) {
        mTopActivity = new WeakReference(activity);
    }

    public void onPause(Activity activity) {
        // Clears the top only when the paused activity is still the top, so a late pause of an
        // older activity cannot wipe the top set by a newer resume. A finishing top is cleared too.
        if (mTopActivity != null && mTopActivity.get() == activity) {
            mTopActivity.clear();
            mTopActivity = null;
        }
    }

    /**
     * Finishes the matching activities from includeActivity (inclusive) up to the top of the stack.
     */
    public void clearTop(Matcher m, Activity includeActivity) {
        if (m == null) {
            return;
        }
        // contain turns true at includeActivity, so it and everything after it are offered to the
        // matcher; if includeActivity is null or absent nothing is finished.
        boolean contain = false;
        for (int i = 0; i < mActivity.size(); i++) {
            Activity a = mActivity.get(i).get();
            if (a != null) {
                if (a == includeActivity) {
                    contain = true;
                }
                if (contain) {
                    if (m.isMatch(a)) {
                        a.finish();
                    }
                }
            }
        }
    }

    /**
     * A null reference, a cleared reference or a finishing activity counts as invalid.
     */
    private boolean isActivityValid(WeakReference<Activity> ref) {
        return ref != null && ref.get() != null && !ref.get().isFinishing();
    }

    /**
     * Callers subclass this to pick which activities a finish call affects.
     */
    @DontProguardClass
    abstract public static class Matcher {
        public abstract boolean isMatch(Activity activity);
    }
}
