/*
 * Carries one task across processes over Binder. Stub runs in the process that owns the task:
 * onTransact reads each call's code, checks the interface token, calls the matching method and
 * writes its answer into the reply. Proxy runs on the other side and turns each method into a
 * synchronous transact with the same codes, reading the answer back in the order Stub wrote it.
 * asInterface picks between them: the object itself when it lives in the caller's process,
 * otherwise a Proxy over the binder.
 */
package com.dalvenix.core.connect.mars.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of one task that the link's service sends: where it goes, its bytes, and its
 * end. The service's process calls back into the app's through it.
 */
public interface MarsTaskWrapper extends IInterface {
    /**
     * Written as the interface token by every Proxy call and checked by Stub before it dispatches;
     * asInterface also looks up the local object by it, so both sides must use the same string.
     */
    String DESCRIPTOR = "com.dalvenix.core.connect.mars.remote.MarsTaskWrapper";

    String getHost() throws RemoteException;

    String getPath() throws RemoteException;

    int getCmdId() throws RemoteException;

    boolean shortLinkSupport() throws RemoteException;

    boolean longLinkSupport() throws RemoteException;

    /**
     * The task's request as bytes; it crosses as a byte array and arrives as a new array on the
     * Proxy side.
     */
    byte[] req2buf() throws RemoteException;

    /**
     * Hands the answer's bytes to the task; its int result crosses unchanged.
     */
    int buf2resp(byte[] buf) throws RemoteException;

    /**
     * Both values travel as ints in this order, errType first, and Stub reads them back in the
     * same order.
     */
    void onTaskEnd(int errType, int errCode) throws RemoteException;

    int getRetryCount() throws RemoteException;

    int getTimeout() throws RemoteException;

    boolean needAuthed() throws RemoteException;

    abstract class Stub extends Binder implements MarsTaskWrapper {
        /**
         * Each call's code is its offset from FIRST_CALL_TRANSACTION; Stub and Proxy share these
         * constants, and onTransact's range check relies on GET_HOST being the lowest and
         * NEED_AUTHED the highest.
         */
        static final int GET_HOST = FIRST_CALL_TRANSACTION;
        static final int GET_PATH = FIRST_CALL_TRANSACTION + 1;
        static final int GET_CMD_ID = FIRST_CALL_TRANSACTION + 2;
        static final int SHORT_LINK = FIRST_CALL_TRANSACTION + 3;
        static final int LONG_LINK = FIRST_CALL_TRANSACTION + 4;
        static final int REQ2BUF = FIRST_CALL_TRANSACTION + 5;
        static final int BUF2RESP = FIRST_CALL_TRANSACTION + 6;
        static final int ON_TASK_END = FIRST_CALL_TRANSACTION + 7;
        static final int GET_RETRY_COUNT = FIRST_CALL_TRANSACTION + 8;
        static final int GET_TIMEOUT = FIRST_CALL_TRANSACTION + 9;
        static final int NEED_AUTHED = FIRST_CALL_TRANSACTION + 10;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from the same process hands back the Stub itself, so calls skip parceling; any
         * other binder is wrapped in a Proxy.
         */
        public static MarsTaskWrapper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof MarsTaskWrapper) {
                return (MarsTaskWrapper) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the interface-descriptor query with DESCRIPTOR, ahead of the token check
            // below.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside GET_HOST..NEED_AUTHED are not this interface's calls and go to
            // Binder's own handling; for example NEED_AUTHED + 1 lands here.
            if (code < GET_HOST || code > NEED_AUTHED) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the caller wrote a different interface token, so a
            // call meant for another interface is refused.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case GET_HOST:
                    String host = getHost();
                    // writeNoException comes first in every reply because Proxy calls
                    // readException before it reads the answer.
                    reply.writeNoException();
                    reply.writeString(host);
                    return true;
                case GET_PATH:
                    String path = getPath();
                    reply.writeNoException();
                    reply.writeString(path);
                    return true;
                case REQ2BUF:
                    byte[] buf = req2buf();
                    reply.writeNoException();
                    reply.writeByteArray(buf);
                    return true;
                case ON_TASK_END:
                    // Argument order matches Proxy.onTaskEnd: errType is read first, then errCode.
                    onTaskEnd(data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    // Every code left at this point answers a single int.
                    int value = intCall(code, data);
                    reply.writeNoException();
                    reply.writeInt(value);
                    return true;
            }
        }

        /** The calls that answer an int, or a boolean as 0 or 1. */
        private int intCall(int code, Parcel data) throws RemoteException {
            switch (code) {
                case GET_CMD_ID:
                    return getCmdId();
                case SHORT_LINK:
                    return shortLinkSupport() ? 1 : 0;
                case LONG_LINK:
                    return longLinkSupport() ? 1 : 0;
                case BUF2RESP:
                    return buf2resp(data.createByteArray());
                case GET_RETRY_COUNT:
                    return getRetryCount();
                case GET_TIMEOUT:
                    return getTimeout();
                default:
                    // Only NEED_AUTHED (FIRST_CALL_TRANSACTION + 10) reaches this default, since
                    // onTransact has already limited the range and handled the host, path,
                    // request-bytes and task-end calls itself.
                    return needAuthed() ? 1 : 0;
            }
        }

        /**
         * Client side for a binder in another process; each method is one synchronous round trip.
         */
        private static final class Proxy implements MarsTaskWrapper {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Makes the call and hands back the reply, ready to read; the caller recycles it. */
            private Parcel call(int code, int... args) throws RemoteException {
                return call(code, null, args);
            }

            /**
             * Writes the token, then the bytes if any, then the ints, in the order Stub reads
             * them; transact with flags 0 waits for the reply.
             */
            private Parcel call(int code, byte[] bytes, int... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bytes != null) {
                        data.writeByteArray(bytes);
                    }
                    for (int arg : args) {
                        data.writeInt(arg);
                    }
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows, on this side, an exception that the other side wrote into the
                    // reply.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is never handed back, so it is recycled here before
                    // rethrowing; data is recycled in every case by the finally.
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Shared reader for calls with no arguments and an int answer; the boolean calls come
             * through here and are true for any non-zero value.
             */
            private int readInt(int code) throws RemoteException {
                Parcel reply = call(code);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private String readString(int code) throws RemoteException {
                Parcel reply = call(code);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public String getHost() throws RemoteException {
                return readString(GET_HOST);
            }

            @Override
            public String getPath() throws RemoteException {
                return readString(GET_PATH);
            }

            @Override
            public int getCmdId() throws RemoteException {
                return readInt(GET_CMD_ID);
            }

            @Override
            public boolean shortLinkSupport() throws RemoteException {
                return readInt(SHORT_LINK) != 0;
            }

            @Override
            public boolean longLinkSupport() throws RemoteException {
                return readInt(LONG_LINK) != 0;
            }

            @Override
            public byte[] req2buf() throws RemoteException {
                Parcel reply = call(REQ2BUF);
                try {
                    return reply.createByteArray();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int buf2resp(byte[] buf) throws RemoteException {
                // The byte[] overload of call is chosen here, so buf is written right after the
                // token.
                Parcel reply = call(BUF2RESP, buf);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void onTaskEnd(int errType, int errCode) throws RemoteException {
                // The reply carries only the exception status, so it is recycled as soon as
                // readException has passed.
                call(ON_TASK_END, errType, errCode).recycle();
            }

            @Override
            public int getRetryCount() throws RemoteException {
                return readInt(GET_RETRY_COUNT);
            }

            @Override
            public int getTimeout() throws RemoteException {
                return readInt(GET_TIMEOUT);
            }

            @Override
            public boolean needAuthed() throws RemoteException {
                return readInt(NEED_AUTHED) != 0;
            }
        }
    }
}
