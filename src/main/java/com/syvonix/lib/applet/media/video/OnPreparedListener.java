/*
 * Delivers onPrepared across processes with the player as its one argument. The Proxy writes the
 * token and the player's binder, transacts and waits, then checks the reply for a remote
 * exception. The Stub verifies the token, rebuilds the player with IPlayer.Stub.asInterface and
 * calls the implementation before writing the success header. asInterface returns null for a null
 * binder, the Stub itself in its own process, and a new Proxy otherwise.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when the player's source is prepared.
 */
public interface OnPreparedListener extends IInterface {

    void onPrepared(IPlayer player) throws RemoteException;


    abstract class Stub extends Binder implements OnPreparedListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnPreparedListener";

        static final int TRANSACTION_onPrepared = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OnPreparedListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof OnPreparedListener) {
                return (OnPreparedListener) iin;
            }
            // A new Proxy is made on each call for a remote binder, and every such Proxy wraps the
            // same IBinder.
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
                    // A parcel whose token does not name this interface is refused with
                    // SecurityException.
                    data.enforceInterface(DESCRIPTOR);
                    IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
                    onPrepared(player);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements OnPreparedListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onPrepared(IPlayer player) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The null check keeps asBinder off a null player, so null travels as a null
                    // binder.
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    remote.transact(TRANSACTION_onPrepared, data, reply, 0);
                    // This rethrows any exception the receiver wrote in place of the success
                    // header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
