/*
 * Defines a two-method binder interface for passing received push bytes and connection status
 * changes across processes. Stub is the receiving side: asInterface returns the local object when
 * the binder lives in the same process, and otherwise wraps the remote binder in Proxy. Proxy
 * writes the interface token and arguments into a Parcel and calls transact with the matching
 * code. Stub.onTransact reads them back in the same order, calls the implementation and writes the
 * reply. Both sides must agree on DESCRIPTOR, the transaction codes and the field order.
 */
package com.dalvenix.core.connect.mars.remote;

import android.os.IBinder;

public interface MarsPushWatcher extends android.os.IInterface {
    /**
     * Interface token checked on every call; it must match on both ends of the binder.
     */
    java.lang.String DESCRIPTOR = "com.dalvenix.core.connect.mars.remote.MarsPushWatcher";

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements MarsPushWatcher {

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.dalvenix.core.connect.mars.remote.MarsPushWatcher interface,
         * generating a proxy if needed.
         */
        public static MarsPushWatcher asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof MarsPushWatcher))) {
                return ((MarsPushWatcher) iin);
            }
            return new MarsPushWatcher.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Only user call codes carry the token, so system transactions such as
            // INTERFACE_TRANSACTION skip the check.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onRecv: {
                    int _arg0;
                    _arg0 = data.readInt();
                    byte[] _arg1;
                    // buf travels both ways: after the call, the array, possibly changed by
                    // onRecv, is written back after the boolean result.
                    _arg1 = data.createByteArray();
                    boolean _result = this.onRecv(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    reply.writeByteArray(_arg1);
                    return true;
                }
                case TRANSACTION_onConnectStatusChange: {
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.onConnectStatusChange(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements MarsPushWatcher {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean onRecv(int flag, byte[] buf) throws android.os.RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(flag);
                    _data.writeByteArray(buf);
                    // Flags 0 makes this a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_onRecv, _data, _reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                    // Copies the returned bytes into the caller's own array, so changes made on
                    // the remote side become visible through buf.
                    _reply.readByteArray(buf);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onConnectStatusChange(int status, int code) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    _data.writeInt(code);
                    mRemote.transact(Stub.TRANSACTION_onConnectStatusChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION; Proxy and onTransact depend on the same
         * values.
         */
        static final int TRANSACTION_onRecv = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onConnectStatusChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    /**
     * No-op implementation: onRecv reports false and asBinder returns null, so it has no binder to
     * pass to another process.
     */
    class Default implements MarsPushWatcher {
        @Override
        public boolean onRecv(int flag, byte[] buf) throws android.os.RemoteException {
            return false;
        }

        @Override
        public void onConnectStatusChange(int status, int code) throws android.os.RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    boolean onRecv(int flag, byte[] buf) throws android.os.RemoteException;

    void onConnectStatusChange(int status, int code) throws android.os.RemoteException;
}
