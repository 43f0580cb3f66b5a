/*
 * Sends a no-argument prepared notice across a Binder boundary. A Proxy writes only the interface
 * token and transacts, and the receiving Stub checks that token and calls its own onPrepared.
 * asInterface returns a same-process object as itself and wraps any other binder in a Proxy.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told once, when the prepareAsyncWithCallback call it was handed to has prepared the source.
 */
public interface PrepareCallback extends IInterface {

    void onPrepared() throws RemoteException;


    abstract class Stub extends Binder implements PrepareCallback {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.PrepareCallback";

        /**
         * This is the only call code. The Proxy sends it and onTransact matches it, so the two
         * must stay equal.
         */
        static final int TRANSACTION_onPrepared = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PrepareCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local Stub answers here, so its calls skip parcelling. A null result means the
            // binder is remote.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof PrepareCallback) {
                return (PrepareCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onPrepared: {
                    // The token check is all the parcel carries. It throws SecurityException when
                    // the descriptor differs.
                    data.enforceInterface(DESCRIPTOR);
                    onPrepared();
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements PrepareCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onPrepared() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 blocks until the Stub returns, and readException then rethrows any
                    // exception it wrote.
                    remote.transact(TRANSACTION_onPrepared, data, reply, 0);
                    reply.readException();
                } finally {
                    // The finally block returns both pooled parcels even when the transaction
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
