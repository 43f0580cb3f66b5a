/*
 * Delivers one bitmap, which may be null, to another process. Proxy writes the interface token and
 * then a flag: 1 followed by the bitmap's parcel form, or 0 alone for null. It then sends the call
 * and waits, rethrowing any exception the receiver wrote. Stub.onTransact checks the token, reads
 * the flag and rebuilds the bitmap only when the flag is nonzero, then calls onResult. Within one
 * process, asInterface returns the Stub itself, so no parceling happens.
 */
package com.syvonix.lib.applet.ipc;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives a captured picture across processes; the bitmap is null when nothing was captured.
 */
public interface PictureCallback extends IInterface {

    void onResult(Bitmap bitmap) throws RemoteException;

    abstract class Stub extends Binder implements PictureCallback {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.PictureCallback";
        /**
         * The code must match on both sides; it is the only call this interface defines.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PictureCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof PictureCallback) {
                return (PictureCallback) iin;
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
            if (code == TRANSACTION_onResult) {
                data.enforceInterface(DESCRIPTOR);
                // A nonzero flag means a bitmap follows and is rebuilt through Bitmap.CREATOR; a
                // flag of 0 passes null without reading further.
                onResult(data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements PictureCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(Bitmap bitmap) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeToParcel needs a real bitmap, so null is sent as the 0 flag alone
                    // instead.
                    if (bitmap != null) {
                        data.writeInt(1);
                        bitmap.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 wait for onTransact to finish before readException checks the reply.
                    mRemote.transact(TRANSACTION_onResult, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are freed even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
