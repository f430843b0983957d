/*
 * Defines the cross-process contract for driving the network service: callers get a MarsService
 * from Stub.asInterface, which returns the in-process object directly or wraps a remote binder in
 * Proxy. Each Proxy method writes the interface token and its arguments into a Parcel, transacts
 * with a fixed code and rethrows any exception the other side recorded. On the receiving side,
 * Stub.onTransact checks the token, reads the same arguments in the same order and dispatches to
 * the concrete implementation. Task, push-watcher and callback arguments travel as binders, so the
 * receiver gets binder-backed objects rather than copies. Default supplies no-op methods and a
 * null binder for callers that need an inert instance.
 */
package com.dalvenix.core.connect.mars.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 与Mars服务通讯的Binder接口
 */
public interface MarsService extends IInterface {
    /**
     * Interface token that Proxy writes first into every request and that enforceInterface checks
     * in onTransact. Stub also registers itself for local lookup under this key, so both processes
     * must use exactly the same string.
     */
    String DESCRIPTOR = "com.dalvenix.core.connect.mars.remote.MarsService";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements MarsService {
        /**
         * These codes are the wire contract between the proxy and the stub. Changing a number
         * requires rebuilding both processes together. They are not in declaration order.
         */
        static final int TRANSACTION_cancel = 2;
        static final int TRANSACTION_registerPush = 3;
        /**
         * The raw values 1 to 10 all lie inside FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION,
         * so every code here goes through the interface-token check in onTransact. A new method
         * needs a value not yet used on either side.
         */
        static final int TRANSACTION_send = 1;
        static final int TRANSACTION_setAccountInfo = 6;
        static final int TRANSACTION_setForeground = 7;
        static final int TRANSACTION_setIsAuthed = 10;
        static final int TRANSACTION_setNoopInterval = 8;
        static final int TRANSACTION_setStnCallback = 5;
        static final int TRANSACTION_triggerHeartBeat = 9;
        static final int TRANSACTION_unregisterPush = 4;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // find it when caller and stub share a process, so same-process calls skip parceling
            // entirely.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.dalvenix.core.connect.mars.remote.MarsService interface,
         * generating a proxy if needed.
         */
        public static MarsService asInterface(IBinder iBinder) {
            // A null binder yields null rather than a proxy, so callers must null-check the result
            // before calling through it.
            if (iBinder == null) {
                return null;
            }
            // A local hit means the binder is a Stub in this process, and it is returned as it is.
            // Any other binder, including one from another process, is wrapped in a new Proxy on
            // each call.
            IInterface iin = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof MarsService) {
                return (MarsService) iin;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs in the receiving process for each incoming call. It returns true for every code it
         * handles, and hands unknown codes to Binder's default handling, which decides the result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // For user transaction codes enforceInterface throws SecurityException if the caller's
            // token differs from DESCRIPTOR. System codes outside the range, like the interface
            // query below, skip this check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case TRANSACTION_send:
                    // Each case must read arguments in the same order and type as the matching
                    // Proxy method writes them.
                    send(com.dalvenix.core.connect.mars.remote.MarsTaskWrapper.Stub.asInterface(data.readStrongBinder()));
                    // writeNoException marks the reply as successful; the caller's readException
                    // consumes this marker. Every case writes it even though no return value
                    // follows, otherwise the caller would misread the reply.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancel:
                    cancel(com.dalvenix.core.connect.mars.remote.MarsTaskWrapper.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerPush:
                    registerPush(com.dalvenix.core.connect.mars.remote.MarsPushWatcher.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterPush:
                    unregisterPush(com.dalvenix.core.connect.mars.remote.MarsPushWatcher.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setStnCallback:
                    setStnCallback(MarsStnCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setAccountInfo:
                    // Reads the long before the string, matching the write order in
                    // Proxy.setAccountInfo; swapping either side would misread both values.
                    setAccountInfo(data.readLong(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setForeground:
                    setForeground(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setNoopInterval:
                    setNoopInterval(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_triggerHeartBeat:
                    triggerHeartBeat();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setIsAuthed:
                    // The flag travels as an int, and any nonzero value counts as true.
                    // Proxy.setIsAuthed sends 1 for true and 0 for false.
                    setIsAuthed(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                default:
                    // The interface query is answered with the descriptor and no interface token
                    // check.
                    if (code != INTERFACE_TRANSACTION) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
        }

        private static class Proxy implements MarsService {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void send(MarsTaskWrapper marsTaskWrapper) throws RemoteException {
                // Both parcels come from Parcel's pool and go back in the finally block, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The wrapper is written as a binder, so the stub receives an interface backed
                    // by this process's object, and calls it makes on the task come back here.
                    data.writeStrongInterface(marsTaskWrapper);
                    // Flags 0 makes the call synchronous: this thread blocks until the stub's
                    // onTransact returns and reply is filled.
                    this.mRemote.transact(TRANSACTION_send, data, reply, 0);
                    // Rethrows on the caller's side an exception the stub recorded in reply; after
                    // writeNoException it returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void cancel(MarsTaskWrapper marsTaskWrapper) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(marsTaskWrapper);
                    this.mRemote.transact(TRANSACTION_cancel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerPush(MarsPushWatcher marsPushWatcher) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(marsPushWatcher);
                    this.mRemote.transact(TRANSACTION_registerPush, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterPush(MarsPushWatcher marsPushWatcher) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(marsPushWatcher);
                    this.mRemote.transact(TRANSACTION_unregisterPush, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setStnCallback(MarsStnCallback marsStnCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(marsStnCallback);
                    this.mRemote.transact(TRANSACTION_setStnCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setAccountInfo(long uid, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Long first, then string, the order in which the stub's setAccountInfo case
                    // reads them.
                    data.writeLong(uid);
                    data.writeString(name);
                    this.mRemote.transact(TRANSACTION_setAccountInfo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setForeground(int foreground) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(foreground);
                    this.mRemote.transact(TRANSACTION_setForeground, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setNoopInterval(int interval) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(interval);
                    this.mRemote.transact(TRANSACTION_setNoopInterval, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void triggerHeartBeat() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is sent; the stub reads nothing more for this code.
                    this.mRemote.transact(TRANSACTION_triggerHeartBeat, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setIsAuthed(boolean isAuthed) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Encodes true as 1 and false as 0, because the flag is carried as an int; the
                    // stub treats any nonzero value as true.
                    data.writeInt(isAuthed ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setIsAuthed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Inert implementation: every method returns without doing anything, and asBinder returns
     * null, so there is no binder to transmit or to wrap through Stub.asInterface.
     */
    class Default implements MarsService {
        @Override
        public void cancel(MarsTaskWrapper marsTaskWrapper) throws RemoteException {
        }

        @Override
        public void registerPush(MarsPushWatcher marsPushWatcher) throws RemoteException {
        }

        @Override
        public void send(MarsTaskWrapper marsTaskWrapper) throws RemoteException {
        }

        @Override
        public void setAccountInfo(long uid, String name) throws RemoteException {
        }

        @Override
        public void setForeground(int foreground) throws RemoteException {
        }

        @Override
        public void setIsAuthed(boolean isAuthed) throws RemoteException {
        }

        @Override
        public void setNoopInterval(int interval) throws RemoteException {
        }

        @Override
        public void setStnCallback(MarsStnCallback marsStnCallback) throws RemoteException {
        }

        @Override
        public void triggerHeartBeat() throws RemoteException {
        }

        @Override
        public void unregisterPush(MarsPushWatcher marsPushWatcher) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * 取消一个Mars任务
     *
     * @param marsTaskWrapper 任务
     * @throws RemoteException 错误
     */
    void cancel(MarsTaskWrapper marsTaskWrapper) throws RemoteException;

    /**
     * 注册一个推送消息接收器
     *
     * @param marsPushWatcher 消息接收器
     * @throws RemoteException 错误
     */
    void registerPush(MarsPushWatcher marsPushWatcher) throws RemoteException;

    /**
     * 发送一个Mars任务消息
     *
     * @param marsTaskWrapper Mars任务
     * @throws RemoteException 错误
     */
    void send(MarsTaskWrapper marsTaskWrapper) throws RemoteException;

    /**
     * 设置账号信息
     *
     * @param uid  用户ID
     * @param name 用户名称
     * @throws RemoteException 错误
     */
    void setAccountInfo(long uid, String name) throws RemoteException;

    /**
     * 设置是否在前台
     *
     * @param foreground 1:前台 0:后台
     * @throws RemoteException 错误
     */
    void setForeground(int foreground) throws RemoteException;

    /**
     * 设置认证状态
     *
     * @param isAuthed true:已认证  false:未认证
     * @throws RemoteException 错误
     */
    void setIsAuthed(boolean isAuthed) throws RemoteException;

    /**
     * 设置心跳间隔
     *
     * @param interval 间隔时间
     * @throws RemoteException 错误
     */
    void setNoopInterval(int interval) throws RemoteException;

    /**
     * 设置回调
     *
     * @param marsStnCallback 回调
     * @throws RemoteException 错误
     */
    void setStnCallback(MarsStnCallback marsStnCallback) throws RemoteException;

    /**
     * 触发心跳
     *
     * @throws RemoteException 错误
     */
    void triggerHeartBeat() throws RemoteException;

    /**
     * 取消注册一个推送消息接收器
     *
     * @param marsPushWatcher 消息接收器
     * @throws RemoteException 错误
     */
    void unregisterPush(MarsPushWatcher marsPushWatcher) throws RemoteException;
}
