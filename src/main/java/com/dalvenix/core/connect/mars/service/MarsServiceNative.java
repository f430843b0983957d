package com.dalvenix.core.connect.mars.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.dalvenix.core.connect.mars.remote.MarsPushWatcher;
import com.dalvenix.core.connect.mars.remote.MarsService;
import com.dalvenix.core.connect.mars.remote.MarsStnCallback;
import com.dalvenix.core.connect.mars.remote.MarsTaskWrapper;
import com.dalvenix.core.log.L;

/**
 * The long link's service, in its own process. The native long link behind it is a plain
 * stand-in: no server is reached, so each task sent ends at once as a network failure; the
 * service keeps the push watchers and the settings it is given.
 */
public class MarsServiceNative extends Service {
    private static final String TAG = "MarsServiceNative";
    /** The end type of a task whose network could not be had (see MarTaskWrapperImpl). */
    private static final int TASK_END_NO_NETWORK = 4;

    private final RemoteCallbackList<MarsPushWatcher> mWatchers = new RemoteCallbackList<>();

    private final MarsService.Stub mBinder = new MarsService.Stub() {
        @Override
        public void send(MarsTaskWrapper task) throws RemoteException {
            L.info(TAG, "send cmd %d: no long link", task.getCmdId());
            task.onTaskEnd(TASK_END_NO_NETWORK, -1);
        }

        @Override
        public void cancel(MarsTaskWrapper task) {
        }

        @Override
        public void registerPush(MarsPushWatcher watcher) {
            mWatchers.register(watcher);
        }

        @Override
        public void unregisterPush(MarsPushWatcher watcher) {
            mWatchers.unregister(watcher);
        }

        @Override
        public void setStnCallback(MarsStnCallback callback) {
        }

        @Override
        public void setAccountInfo(long uin, String userName) {
            L.info(TAG, "account %d %s", uin, userName);
        }

        @Override
        public void setForeground(int isForeground) {
            L.info(TAG, "foreground %d", isForeground);
        }

        @Override
        public void setNoopInterval(int interval) {
        }

        @Override
        public void triggerHeartBeat() {
        }

        @Override
        public void setIsAuthed(boolean isAuthed) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
