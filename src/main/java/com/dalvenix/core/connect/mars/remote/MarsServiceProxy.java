/*
 * Keeps the client side of the network-service connection in this process: a singleton that starts
 * and binds MarsServiceNative, holds the resulting MarsService, and forwards task sends, cancels,
 * heartbeats and settings to it. send, setNoopInterval and triggerHeartBeat pass through
 * checkAndStartService, which starts binding and reports false while nothing is bound, so those
 * calls are dropped rather than queued. When the binding arrives, onServiceConnected registers
 * mFilter for push data and status changes and replays the stored callback and account info.
 * Status changes are mirrored into mStatus, mLongStatus and mIsConnected and fanned out to
 * mWatchers. init must run first, because starting the service needs mContext.
 */
package com.dalvenix.core.connect.mars.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dalvenix.core.connect.ITransmitProxy;
import com.dalvenix.core.connect.TaskWrapper;
import com.dalvenix.core.connect.TransmitCenter;
import com.dalvenix.core.connect.mars.service.MarsServiceNative;
import com.dalvenix.core.http.monitor.NetworkMonitor;
import com.dalvenix.core.log.L;
import com.dalvenix.core.util.WorkerHandler;
import com.tencent.mars.app.AppLogic;
import com.tencent.mars.xlog.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * mars binder を扱うproxy
 */
public class MarsServiceProxy extends ITransmitProxy implements ServiceConnection {
    /**
     * 启动服务时传递连接配置的key
     */
    public final static String KEY_PROFILE = "profile";
    /**
     * path到cmdID的全局映射
     */
    public static final ConcurrentHashMap<String, Integer> GLOBAL_CMD_ID_MAP = new ConcurrentHashMap<String, Integer>();
    private static final String TAG = "Mars.MarsServiceProxy";
    /**
     * Last account passed to setAccountInfo, kept so onServiceConnected can resend it after each
     * new binding.
     */
    private AppLogic.AccountInfo mAccountInfo;

    private Context mContext;

    /**
     * Becomes true in onServiceConnected and false in onServiceDisconnected; the forwarding
     * methods check mService, not this flag.
     */
    private boolean mIsConnected;

    /**
     * Kept for replay in onServiceConnected; if it is still null then, null is passed to the
     * service.
     */
    private MarsStnCallback mMarsStnCallback;

    private String mPackageName;

    /**
     * 1 when the last connection status reported through mFilter was 4, otherwise 0.
     */
    private int mStatus = 0;

    /**
     * Same 1 or 0 mapping for the long-link status; onServiceDisconnected resets it to 0.
     */
    private int mLongStatus = 0;


    /**
     * Set on each bind attempt and cleared when stopService unbinds without error; stopService
     * uses it to choose between unbinding and a plain stop request.
     */
    private volatile Intent mServiceIntent;

    /**
     * Null until onServiceConnected, and again after a disconnect or a failed setup;
     * checkAndStartService starts a bind whenever it is null.
     */
    private MarsService mService = null;

    /**
     * Main-looper handler through which setIsAuthed reaches the service.
     */
    private WorkerHandler mMainHandler = new WorkerHandler(Looper.getMainLooper());
    private List<PushMessageHandler> mPushMessageHandlers = new ArrayList<>();
    /**
     * 推送消息及连接状态监听器
     */
    private MarsPushWatcher mFilter = new MarsPushWatcher.Stub() {

        @Override
        public boolean onRecv(int cmdId, byte[] data) {
            // Every registered handler sees every push; the handlers' own results are not
            // consulted and true is always reported back.
            for (PushMessageHandler handler : mPushMessageHandlers) {
                handler.process(cmdId, data);
            }

            return true;
        }

        @Override
        public void onConnectStatusChange(int status, int longConnStatus) {
            // 状态4表示已连接
            if (status == 4) {
                // For example, status 4 becomes mStatus 1, and any other value such as 2 becomes
                // 0.
                setStatus(1);
            } else {
                setStatus(0);
            }

            // The raw long-link code is also passed on as errCode, so setLongStatus can report the
            // transition, e.g. code 4 with status 1.
            if (longConnStatus == 4) {
                setLongStatus(1, longConnStatus);
            } else {
                setLongStatus(0, longConnStatus);
            }
        }
    };

    /**
     * Private so that Holder's single instance is the only one.
     */
    private MarsServiceProxy() {

    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public int getLongStatus() {
        return mLongStatus;
    }

    /**
     * Holder's static field is created on the first call, and class initialization guarantees one
     * instance even under concurrent first calls.
     */
    public static MarsServiceProxy instance() {
        return Holder.Instance;
    }

    public void init(Context context, String packageName) {
        L.info(this, "Mars init");
        // The application context lives as long as the process, like this singleton, so no
        // Activity is kept alive. A null packageName falls back to the context's own package.
        mContext = context.getApplicationContext();
        mPackageName = packageName == null ? context.getPackageName() : packageName;
    }

    /**
     * 添加一个推送消息监听器
     *
     * @param pushMessageHandler 消息监听器
     */
    public void addPushMessageListener(PushMessageHandler pushMessageHandler) {
        if (pushMessageHandler == null) {
            return;
        }
        // Duplicates are ignored, so a handler added twice receives each push once.
        if (!mPushMessageHandlers.contains(pushMessageHandler)) {
            mPushMessageHandlers.add(pushMessageHandler);
        }
    }

    /**
     * 删除一个推送消息监听器
     *
     * @param pushMessageHandler 消息监听器
     */
    public void removePushMessageListener(PushMessageHandler pushMessageHandler) {
        if (pushMessageHandler == null) {
            return;
        }
        mPushMessageHandlers.remove(pushMessageHandler);
    }

    /**
     * 发送TaskWrapper
     *
     * @param taskWrapper TaskWrapper
     */
    @Override
    public void send(TaskWrapper taskWrapper) {
        // The conversion runs even when nothing is bound; doSend may then drop the task.
        MarsTaskWrapper marsTaskWrapper = toMarsTaskWrapper(taskWrapper);
        doSend(marsTaskWrapper);
    }

    /**
     * 取消TaskWrapper
     *
     * @param taskWrapper TaskWrapper
     */
    @Override
    public void cancel(TaskWrapper taskWrapper) {
        // Unlike send, this path does not start or bind the service.
        MarsTaskWrapper marsTaskWrapper = toMarsTaskWrapper(taskWrapper);
        cancelSpecifiedTaskWrapper(marsTaskWrapper);
    }

    /**
     * 设置mars回调
     * @param marsStnCallback mars回调
     */
    @Override
    public void setStnCallback(MarsStnCallback marsStnCallback) {
        // Stored before the null check so the callback survives until the next onServiceConnected
        // even if no service is bound yet.
        mMarsStnCallback = marsStnCallback;
        try {
            if (mService == null) {
                return;
            }
            mService.setStnCallback(marsStnCallback);
        } catch (RemoteException e) {
            L.error(this, "setStnCallback error:%s", e.getMessage());
            e.printStackTrace();
        }
    }

    private MarsTaskWrapper toMarsTaskWrapper(TaskWrapper taskWrapper) {
        return MarTaskWrapperImpl.parse(taskWrapper);
    }


    public void setAccountInfo(AppLogic.AccountInfo info) {
        if (info == null) {
            return;
        }
        try {
            // Stored before forwarding so a later onServiceConnected can resend it; uin and
            // userName become the service's uid and name.
            this.mAccountInfo = info;
            if (mService != null) {
                mService.setAccountInfo(mAccountInfo.uin, mAccountInfo.userName);
            }
        } catch (Exception e) {
            L.error(this, "setAccountInfo error %s", e.getMessage());
            e.printStackTrace();
        }
    }

    public void setForeground(boolean isForeground) {
        try {
            if (mService == null) {
                return;
            }
            // true is sent as 1 and false as 0; while unbound the value is dropped and not
            // replayed later.
            mService.setForeground(isForeground ? 1 : 0);
        } catch (RemoteException e) {
            L.error(this, "setForeground error:%s", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 设置空闲心跳间隔
     * @param noopInterval 空闲心跳间隔
     */
    public void setNoopInterval(int noopInterval) {
        try {
            // When unbound this only starts binding and returns, so the interval is dropped, not
            // queued.
            if (!checkAndStartService()) {
                return;
            }
            mService.setNoopInterval(noopInterval);
        } catch (RemoteException e) {
            L.error(this, "setNoopInterval error:%s", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 发送一个心跳包
     *
     */
    public void triggerHeartBeat() {
        try {
            if (!checkAndStartService()) {
                return;
            }
            mService.triggerHeartBeat();
        } catch (RemoteException e) {
            L.error(this, "triggerHeartBeat error:%s", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Called when a connection to the Service has been established, with
     * the {@link IBinder} of the communication channel to the
     * Service.
     *
     * @param name    The concrete component name of the service that has been
     *                connected.
     * @param service The IBinder of the Service's communication channel,
     *                which you can now make calls on.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        L.info(TAG, "remote mars service connected");
        try {
            // Order matters: mService must be set before the calls below, and setAccountInfo reads
            // it to forward the stored account.
            mService = MarsService.Stub.asInterface(service);
            setConnected(true);
            mService.registerPush(mFilter);
            mService.setStnCallback(mMarsStnCallback);
            setAccountInfo(mAccountInfo);
        } catch (Exception e) {
            L.error(this, "onServiceConnected exception %s", e.getMessage());
            e.printStackTrace();
            // Clearing mService makes the next checkAndStartService call bind again.
            mService = null;
        }

    }

    /**
     * Called when a connection to the Service has been lost.  This typically
     * happens when the process hosting the service has crashed or been killed.
     * This does <em>not</em> remove the ServiceConnection itself -- this
     * binding to the service will remain active, and you will receive a call
     * to {@link #onServiceConnected} when the Service is next running.
     *
     * @param name The concrete component name of the service whose
     *             connection has been lost.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        L.warn(TAG, "remote mars service disconnected");
        if (mService != null) {
            try {
                // Can throw when the service process is already gone; the exception is only logged
                // and the reset below still runs.
                mService.unregisterPush(mFilter);
            } catch (Exception e) {
                L.error(TAG, "onServiceDisconnected exception:%s", e.getMessage());
                e.printStackTrace();
            }
        }

        mService = null;
        setConnected(false);
        // errCode -1 suppresses the NetworkMonitor report in setLongStatus, while watchers are
        // still told the link is down.
        setLongStatus(0, -1);
    }

    /**
     * 取消Mars请求
     *
     * @param marsTaskWrapper MarsTaskWrapper
     */
    private void cancelSpecifiedTaskWrapper(MarsTaskWrapper marsTaskWrapper) {
        try {
            L.debug(TAG, "cancelSpecifiedTaskWrapper");
            mService.cancel(marsTaskWrapper);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "cancel mars task wrapper in remote service failed, I'll make marsTaskWrapper.onTaskEnd");
        }
    }

    /**
     * 检查mars service，未连接时启动并绑定服务
     *
     * @return 状态 true:服务已连接 false:尚未连接
     */
    @Override
    public synchronized boolean checkAndStartService() {
        // Returns false whenever it had to start binding, even when the bind succeeds, because the
        // connection arrives later through onServiceConnected. Synchronized with stopService so
        // the two do not interleave on mServiceIntent.
        if (mService == null) {
            try {
                L.info(TAG, "try to bind remote mars service, packageName: %s", mPackageName);
                mServiceIntent = new Intent(mContext, MarsServiceNative.class);
                // The profile from TransmitCenter travels to the service as the KEY_PROFILE extra.
                mServiceIntent.putExtra(KEY_PROFILE, TransmitCenter.instance().getMarsProfile());
                // Started as well as bound, so the service stays alive after unbinding until
                // stopService stops it.
                mContext.startService(mServiceIntent);
                boolean bindResult = mContext.bindService(mServiceIntent, this, Context.BIND_AUTO_CREATE);
                if (!bindResult) {
                    L.error(TAG, "remote mars service bind failed");
                }
            } catch (Exception e) {
                L.error(TAG, "checkAndStartService Exception:" + android.util.Log.getStackTraceString(e));
            }
            return false;
        } else {
            return true;
        }
    }

    public synchronized void stopService() {
        L.info(TAG, "stopService");
        // A non-null intent means this proxy bound the service and must unbind before stopping;
        // otherwise only a stop request is sent.
        if (mServiceIntent != null) {
            try {
                mContext.unbindService(this);
                mContext.stopService(mServiceIntent);
                mServiceIntent = null;
            } catch (Exception e) {
                L.error(TAG, "stopService exception:%s", e.getMessage());
                e.printStackTrace();
            }
            // Called directly because unbindService does not deliver onServiceDisconnected; this
            // unregisters mFilter and resets the connection state.
            onServiceDisconnected(null);
        } else {
            mContext.stopService(new Intent(mContext, MarsServiceNative.class));
        }
    }

    /**
     * 设置是否已经认证
     *
     * @param isAuthed 认证状态
     */
    public void setIsAuthed(final boolean isAuthed) {
        // The Runnable reads mService when it runs, not when setIsAuthed is called, so a binding
        // that completes in between is still used.
        mMainHandler.optPost(new Runnable() {
            @Override
            public void run() {
                L.info(TAG, "setIsAuthed %b", isAuthed);

                if (mService == null) {
                    L.warn(TAG, "setIsAuthed fail , mService == null ");
                    return;
                }

                try {
                    mService.setIsAuthed(isAuthed);
                } catch (RemoteException e) {
                    L.error(TAG, "setIsAuthed error", e);
                }
            }
        });
    }

    /**
     * 发送Mars请求
     *
     * @param marsTaskWrapper MarsTaskWrapper
     */
    private void doSend(MarsTaskWrapper marsTaskWrapper) {
        L.debug(this, "doSend %s", marsTaskWrapper);
        try {
            if (!checkAndStartService()) {
                return;
            }

            if (null == marsTaskWrapper) {
                return;
            }

            try {
                L.debug(TAG, "sending task = %s,host:%s path:%s cmd:%d", marsTaskWrapper,
                        marsTaskWrapper.getHost(), marsTaskWrapper.getPath(), marsTaskWrapper.getCmdId());
                String path = marsTaskWrapper.getPath();
                Integer cmdID = GLOBAL_CMD_ID_MAP.get(path);
                if (cmdID != null) {
                    L.info(TAG, "overwrite cmdID with global cmdID Map: %s -> %d", path, cmdID);
                }
                mService.send(marsTaskWrapper);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
    }

    private void setStatus(int status) {
        mStatus = status;
        for (StatusWatcher watcher : mWatchers) {
            watcher.onStatus(mStatus);
        }
    }

    private void setLongStatus(int status, int errCode) {
        // NetworkMonitor hears only real transitions: going from 0 to 1 with code 4 is reported,
        // but a repeated 1 or the -1 from onServiceDisconnected is not. Watchers are told every
        // time.
        if (mLongStatus != status && errCode != -1) {
            NetworkMonitor.instance().onLongLinkStatus(status, errCode);
        }
        mLongStatus = status;
        for (StatusWatcher watcher : mWatchers) {
            watcher.onLongLinkStatus(mLongStatus);
        }
    }

    private void setConnected(boolean connected) {
        mIsConnected = connected;
        for (StatusWatcher watcher : mWatchers) {
            watcher.onConnected(mIsConnected);
        }

    }

    /**
     * Holder pattern: the instance is built lazily when instance() first touches this class.
     */
    private static class Holder {
        private static final MarsServiceProxy Instance = new MarsServiceProxy();
    }
}
