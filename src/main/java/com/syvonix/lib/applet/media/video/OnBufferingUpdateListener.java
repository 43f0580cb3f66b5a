/*
 * Delivers onBufferingUpdate across processes: a player and an int percentage. The Proxy writes
 * the player's binder and the percentage, then blocks in transact until the receiving Stub has
 * read them in the same order and run the listener. Exceptions written by the receiver come back
 * through readException. Within one process asInterface returns the Stub, and the call runs
 * directly.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told the buffered share of a streamed source, in percent.
 */
public interface OnBufferingUpdateListener extends IInterface {

    void onBufferingUpdate(IPlayer player, int percent) throws RemoteException;


    abstract class Stub extends Binder implements OnBufferingUpdateListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnBufferingUpdateListener";

        /**
         * This is the only method, so its code is FIRST_CALL_TRANSACTION itself, and the Proxy and
         * the Stub must agree on it.
         */
        static final int TRANSACTION_onBufferingUpdate = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OnBufferingUpdateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof OnBufferingUpdateListener) {
                return (OnBufferingUpdateListener) iin;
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
                case TRANSACTION_onBufferingUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
                    // The percentage is passed on as read; neither side checks that it lies
                    // between 0 and 100.
                    int percent = data.readInt();
                    onBufferingUpdate(player, percent);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements OnBufferingUpdateListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onBufferingUpdate(IPlayer player, int percent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    data.writeInt(percent);
                    // Reading the exception header before returning means a failure inside the
                    // remote listener surfaces here as the rethrown exception and is not lost.
                    remote.transact(TRANSACTION_onBufferingUpdate, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycling in finally returns both pooled parcels even when transact throws,
                    // for example with DeadObjectException when the remote process has died.
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
