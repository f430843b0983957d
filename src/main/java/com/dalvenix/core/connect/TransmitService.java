/*
 * Receives pushed commands as raw bytes, moves each one onto a single background HandlerThread and
 * fans it out to three kinds of registered watchers. process() posts realProcess(), which can let
 * a decode proxy rewrite the command id and bytes. It then notifies global and per-command byte
 * watchers, and, if a message class is registered for the command, parses the bytes into that
 * class and hands the object to typed watchers. Registration and removal for the per-command
 * dispatchers are also posted to that thread, so they run in queue order with pushes and never
 * during a dispatch. The global watcher list is instead changed directly on the caller's thread.
 */
package com.dalvenix.core.connect;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.protobuf.nano.MessageNano;
import com.dalvenix.core.CoreUtils;
import com.dalvenix.core.CoreValue;
import com.dalvenix.core.connect.mars.remote.PushMessageHandler;
import com.dalvenix.core.http.v2.interceptor.NetWorkLogInterceptor;
import com.dalvenix.core.log.L;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @desc 统一处理push
 */
public class TransmitService implements PushMessageHandler {

    /**
     * Scratch record for one push. A single instance is reset and refilled for each message on the
     * worker thread, so its fields hold meaning only during that message's dispatch. A decode
     * proxy may replace cmdId, buffer and context.
     */
    public class DecodedData {
        public int cmdId = -1;
        public byte[] buffer;

        MessageNano messageNano;
        public Map<String, String> context;

        private void reset() {
            cmdId = -1;
            buffer = null;
            messageNano = null;
            context = null;
        }
    }

    /**
     * Hook that may rewrite a DecodedData in place before dispatch. Setting its cmdId to -1 stops
     * typed dispatch after the byte watchers have run.
     */
    public interface IDecodeProxy {
        void onDecode(DecodedData decodedData);
    }

    /**
     * Typed watchers keyed by command id; the extra value is the message class used to parse the
     * bytes, and it is checked first when picking that class.
     */
    private DispatcherContainer<ILinkPushWatcher, Integer, Class<? extends MessageNano>> mDispatcher = new DispatcherContainer<>();
    private DispatcherContainer<IPushBytesWatcher, Integer, byte[]> mBytesDispatcher = new DispatcherContainer<>();
    private DispatcherContainer<IPushWithClazzWatcher, Integer, Class<? extends MessageNano>> mPushWithClazzDispatcher = new DispatcherContainer<>();
    /**
     * Receives every push whatever its command id. A CopyOnWriteArrayList lets regGlobalWatcher
     * change it from any thread while the worker iterates over a snapshot.
     */
    private List<IPushBytesWatcher> mGlobalDispatcher = new CopyOnWriteArrayList<>();

    private HandlerThread mWorker = null;
    private Handler mHandler;

    private TransmitService() {
        // All dispatch and all posted registration work runs on this one looper, in the order it
        // was posted.
        mWorker = new HandlerThread("TransmitThread");
        mWorker.start();
        mHandler = new Handler(mWorker.getLooper());
    }

    public static TransmitService instance() {
        return Holder.Instance;
    }

    /**
     * Work is queued, so the caller returns at once, and exceptions from decoding or watchers are
     * caught inside the runnable instead of reaching the caller.
     */
    @Override
    public void process(final int cmdId, final byte[] buffer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    realProcess(cmdId, buffer);
                } catch (Exception e) {
                    CoreUtils.crashIfDebug(e, "process exception");
                }
            }
        });
    }

    private DecodedData mDecodedData = new DecodedData();
    private IDecodeProxy mDecodeProxy;
    private boolean mEnableDecodeProxy;

    public void enableDecodeProxy(boolean enable) {
        this.mEnableDecodeProxy = enable;
    }

    public void setDecodeProxy(IDecodeProxy decodeProxy) {
        mDecodeProxy = decodeProxy;
    }

    /**
     * Runs only on the worker thread. The raw cmdId selects byte watchers, while the possibly
     * rewritten cmdId selects the message class and typed watchers. Example: raw 0x10 rewritten by
     * the proxy to 0x20 notifies byte watchers of 0x10, then parses with the class registered for
     * 0x20.
     */
    private void realProcess(int cmdId, byte[] buffer) {
        // Clearing first keeps context and messageNano from the previous push out of this one when
        // the proxy does not set them.
        mDecodedData.reset();
        mDecodedData.cmdId = cmdId;
        mDecodedData.buffer = buffer;
        if (mEnableDecodeProxy) {
            mDecodeProxy.onDecode(mDecodedData);
            // From here on, both buffer arguments handed to byte watchers are the proxy's bytes;
            // only the first cmdId argument keeps the raw value.
            buffer = mDecodedData.buffer;
        }

        L.info(this, "process %d:(%d:%s):%d", cmdId, mDecodedData.cmdId, Integer.toHexString(mDecodedData.cmdId), buffer.length);

        //全局dispatcher
        for (IPushBytesWatcher watch : mGlobalDispatcher) {
            watch.onPush(cmdId, buffer, mDecodedData.cmdId, mDecodedData.buffer, mDecodedData.context);
        }

        for (IPushBytesWatcher bytesWatch : mBytesDispatcher.getDispatchers(cmdId)) {
            bytesWatch.onPush(cmdId, buffer, mDecodedData.cmdId, mDecodedData.buffer, mDecodedData.context);
        }

        // Without a proxy this returns only when the raw id itself is -1.
        if (mDecodedData.cmdId == -1) {
            return;
        }
        cmdId = mDecodedData.cmdId;

        // A class registered by an ILinkPushWatcher wins over one from an IPushWithClazzWatcher;
        // with neither, the bytes reach byte watchers only.
        Class<? extends MessageNano> clazz = mDispatcher.getExtra(cmdId);
        if (clazz == null) {
            clazz = mPushWithClazzDispatcher.getExtra(cmdId);
        }
        if (clazz == null) return;

        // Null when the class cannot be instantiated or the bytes do not parse, and then no typed
        // watcher is called.
        MessageNano res = decode(clazz, buffer);
        L.info(this, "process %s(%d) %d", clazz.getSimpleName(), cmdId, buffer.length);

        if (res == null) return;

        if (CoreValue.isTestEnv()) {
            L.debug(this, "process %d %s", cmdId, res.toString());
        }
        NetWorkLogInterceptor.getInstance().pushInterceptor(cmdId, res);
        // The same parsed object is shared by every watcher in both loops below.
        for (ILinkPushWatcher dispatcher : mDispatcher.getDispatchers(cmdId)) {
            dispatcher.onPush(cmdId, res, mDecodedData.context);
        }

        for (IPushWithClazzWatcher clazzDispatcher : mPushWithClazzDispatcher.getDispatchers(cmdId)) {
            clazzDispatcher.onPush(cmdId, clazz, res, mDecodedData.context);
        }
    }

    /**
     * Looks up the command id by the message's class among ILinkPushWatcher registrations, so only
     * classes registered through the first regProto overload resolve here.
     */
    public void pushWithClient(MessageNano res) {
        pushWithClient(mDispatcher.getKey(res.getClass()), res);
    }

    /**
     * Injects an already-built message as if it had been pushed: no proxy, no parsing, a null
     * context, and only ILinkPushWatcher subscribers are called, not byte, global or
     * class-carrying watchers.
     */
    public void pushWithClient(final int cmdId, final MessageNano messageNano) {
        if (messageNano == null) return;
        L.debug(this, "pushWithClient %d %s,%s", cmdId, messageNano.getClass().getSimpleName(), messageNano.toString());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ILinkPushWatcher dispatcher : mDispatcher.getDispatchers(cmdId)) {
                    dispatcher.onPush(cmdId, messageNano, null);
                }
            }
        });
    }

    /**
     * Creates the message through its no-argument constructor and merges the bytes into it; a
     * failure in either step is logged and turned into null.
     */
    private MessageNano decode(Class<? extends MessageNano> clazz, byte[] buffer) {
        MessageNano res = null;
        try {
            res = clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (res == null) return null;
        try {
            MessageNano.mergeFrom(res, buffer);
        } catch (Exception e) {
            e.printStackTrace();
            L.error(this, "decode error %s", e.getMessage());
            return null;
        }
        return res;
    }

    /**
     * Because the subscription is posted, a push already queued before this call will not reach
     * the new watcher.
     */
    public void regProto(final ILinkPushWatcher dispatch, final int cmdId, final Class<? extends MessageNano> clazz) {
        L.info(this, "regProto watcher %s msgtype = %d, clazz = %s", dispatch == null ? "null" : dispatch.toString(), cmdId, clazz == null ? "null" : clazz.toString());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDispatcher.subscribe(dispatch, cmdId, clazz);
            }
        });
    }

    /**
     * Removes the watcher from every command id it is subscribed to in the typed dispatcher; byte
     * and class-carrying registrations are left alone.
     */
    public void unRegProto(final ILinkPushWatcher dispatch) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                L.info(this, "unRegProto watch = %s", dispatch.toString());
                for (Integer cmdId : mDispatcher.getDispatcherKeys(dispatch)) {
                    mDispatcher.unSubscribe(dispatch, cmdId);
                }
            }
        });
    }


    /**
     * Only the listed ids are removed; a null array does nothing.
     */
    public void unRegProto(final ILinkPushWatcher dispatch, final int... cmdIds) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                L.info(this, "unRegProto watch = %s, uri = %s", dispatch.toString(), cmdIds == null ? "null" : Arrays.toString(cmdIds));
                if (cmdIds != null) {
                    for (int cmdId : cmdIds) {
                        mDispatcher.unSubscribe(dispatch, cmdId);
                    }
                }
            }
        });
    }

    public void regBytesWatcher(final IPushBytesWatcher pushBytesWatcher, final int msgType) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBytesDispatcher.subscribe(pushBytesWatcher, msgType);
            }
        });
    }

    public void regProto(final IPushWithClazzWatcher dispatch, final int msgType, final Class<? extends MessageNano> clazz) {
        L.info(this, "regProto watcher %s msgtype = %d, clazz = %s", dispatch == null ? "null" : dispatch.toString(), msgType, clazz == null ? "null" : clazz.toString());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPushWithClazzDispatcher.subscribe(dispatch, msgType, clazz);
            }
        });
    }

    /**
     * Runs on the caller's thread. The contains check keeps a watcher from being added twice and
     * then called twice per push.
     */
    public void regGlobalWatcher(IPushBytesWatcher pushBytesWatcher) {
        if (!mGlobalDispatcher.contains(pushBytesWatcher)) {
            mGlobalDispatcher.add(pushBytesWatcher);
        }
    }

    public void unRegGlobalWatcher(IPushBytesWatcher pushBytesWatcher) {
        mGlobalDispatcher.remove(pushBytesWatcher);
    }

    /**
     * The JVM initialises Holder on the first instance() call, so the service is created and its
     * thread started once.
     */
    private static class Holder {
        private static final TransmitService Instance = new TransmitService();
    }
}
