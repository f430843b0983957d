/*
 * Binder plumbing for a callback object: a Stub registers itself under DESCRIPTOR, and asInterface
 * turns a binder back into the interface.
 */
package com.dalvenix.core.connect.mars.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of the link's callbacks into the app; it has no calls of its own yet.
 */
public interface MarsStnCallback extends IInterface {
    String DESCRIPTOR = "com.dalvenix.core.connect.mars.remote.MarsStnCallback";

    abstract class Stub extends Binder implements MarsStnCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static MarsStnCallback asInterface(IBinder obj) {
            // A null binder gives a null interface.
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof MarsStnCallback) {
                return (MarsStnCallback) local;
            }
            // For a binder from another process, a lambda serves as the interface: its only
            // method, asBinder, hands back that remote binder.
            return () -> obj;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
