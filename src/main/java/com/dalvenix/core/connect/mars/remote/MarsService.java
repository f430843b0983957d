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
     * Both sides of the binder must use this exact string. The proxy writes it as the interface
     * token and the stub checks it, so changing it breaks calls between processes built with
     * different values.
     */
    String DESCRIPTOR = "com.dalvenix.core.connect.mars.remote.MarsService";

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements MarsService {
        /**
         * These codes are the wire contract between the proxy and the stub. Changing a number
         * requires rebuilding both processes together. They are not in declaration order, and send
         * is also matched by the literal 1 in onTransact.
         */
        static final int TRANSACTION_cancel = 2;
        static final int TRANSACTION_registerPush = 3;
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
            // Registering this object lets queryLocalInterface return it directly to callers in
            // the same process, so no parceling happens there.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.dalvenix.core.connect.mars.remote.MarsService interface,
         * generating a proxy if needed.
         */
        public static MarsService asInterface(IBinder iBinder) {
            // A null binder yields null, so callers must check the result.
            if (iBinder == null) {
                return null;
            }
            // In the same process the local object is returned as is. Across processes
            // queryLocalInterface gives null, so calls go through a Proxy that parcels them.
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && (queryLocalInterface instanceof MarsService)) {
                return (MarsService) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // 1..16777215 is the user transaction code range. For these codes enforceInterface
            // throws SecurityException if the caller's token differs from DESCRIPTOR. System codes
            // outside the range, like the interface query below, skip this check.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }

            int readInt;
            switch (i) {
                case 1:
                    // Case 1 is TRANSACTION_send. Each case must read arguments in the same order
                    // and type as the matching Proxy method writes them.
                    send(com.dalvenix.core.connect.mars.remote.MarsTaskWrapper.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_cancel:
                    cancel(com.dalvenix.core.connect.mars.remote.MarsTaskWrapper.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_registerPush:
                    registerPush(com.dalvenix.core.connect.mars.remote.MarsPushWatcher.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_unregisterPush:
                    unregisterPush(com.dalvenix.core.connect.mars.remote.MarsPushWatcher.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_setStnCallback:
                    setStnCallback(MarsStnCallback.Stub.asInterface(parcel.readStrongBinder()));
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_setAccountInfo:
                    // The long is read before the string, matching Proxy.setAccountInfo. Swapping
                    // either side misreads the parcel.
                    setAccountInfo(parcel.readLong(), parcel.readString());
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_setForeground:
                    setForeground(parcel.readInt());
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_setNoopInterval:
                    setNoopInterval(parcel.readInt());
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_triggerHeartBeat:
                    triggerHeartBeat();
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_setIsAuthed:
                    // The boolean travels as an int, and any nonzero value counts as true.
                    readInt = parcel.readInt();
                    boolean z = readInt != 0;
                    setIsAuthed(z);
                    parcel2.writeNoException();
                    return true;
                default:
                    // 1598968902 is IBinder.INTERFACE_TRANSACTION. It is answered with the
                    // descriptor and no interface token check.
                    if (i != 1598968902) {
                        // Unknown codes fall through to Binder, which returns false for codes it
                        // does not handle.
                        return super.onTransact(i, parcel, parcel2, i2);
                    }
                    parcel2.writeString(DESCRIPTOR);
                    return true;
            }
        }

        /**
         * Client-side implementation used across processes. Every call is synchronous (flags 0),
         * so the caller blocks until the remote side returns.
         */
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
                // Both parcels come from a pool. The finally block returns them even when transact
                // or readException throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    // The token must be written first, because the stub's enforceInterface reads
                    // it before any argument.
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeStrongInterface(marsTaskWrapper);
                    this.mRemote.transact(1, obtain, obtain2, 0);
                    // Rethrows an exception the remote side wrote into the reply. After
                    // writeNoException this returns normally.
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void cancel(MarsTaskWrapper marsTaskWrapper) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeStrongInterface(marsTaskWrapper);
                    this.mRemote.transact(TRANSACTION_cancel, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void registerPush(MarsPushWatcher marsPushWatcher) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeStrongInterface(marsPushWatcher);
                    this.mRemote.transact(TRANSACTION_registerPush, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void unregisterPush(MarsPushWatcher marsPushWatcher) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeStrongInterface(marsPushWatcher);
                    this.mRemote.transact(TRANSACTION_unregisterPush, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void setStnCallback(MarsStnCallback marsStnCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeStrongInterface(marsStnCallback);
                    this.mRemote.transact(TRANSACTION_setStnCallback, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void setAccountInfo(long j, String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeLong(j);
                    obtain.writeString(str);
                    this.mRemote.transact(TRANSACTION_setAccountInfo, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void setForeground(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(i);
                    this.mRemote.transact(TRANSACTION_setForeground, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void setNoopInterval(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(i);
                    this.mRemote.transact(TRANSACTION_setNoopInterval, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void triggerHeartBeat() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_triggerHeartBeat, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void setIsAuthed(boolean z) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    // Written as 1 or 0 to match the stub's nonzero check.
                    obtain.writeInt(z ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_setIsAuthed, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation: every call does nothing and asBinder returns null.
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
        public void setAccountInfo(long j, String str) throws RemoteException {
        }

        @Override
        public void setForeground(int i) throws RemoteException {
        }

        @Override
        public void setIsAuthed(boolean z) throws RemoteException {
        }

        @Override
        public void setNoopInterval(int i) throws RemoteException {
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
     * @param j    用户ID
     * @param str  用户名称
     * @throws RemoteException 错误
     */
    void setAccountInfo(long j, String str) throws RemoteException;

    /**
     * 设置是否在前台
     *
     * @param i    1:前台 0:后台
     * @throws RemoteException 错误
     */
    void setForeground(int i) throws RemoteException;

    /**
     * 设置认证状态
     *
     * @param z true:已认证  false:未认证
     * @throws RemoteException 错误
     */
    void setIsAuthed(boolean z) throws RemoteException;

    /**
     * 设置心跳间隔
     *
     * @param i 间隔时间
     * @throws RemoteException 错误
     */
    void setNoopInterval(int i) throws RemoteException;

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
