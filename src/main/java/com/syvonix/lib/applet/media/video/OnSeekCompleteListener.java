/*
 * Sends the seek-completed notice across a Binder boundary. A caller's Proxy writes the player's
 * binder into a Parcel and transacts, and the receiving Stub reads it back and calls its own
 * onSeekComplete. asInterface returns a same-process object as itself and wraps any other binder
 * in a Proxy.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when a seek has completed.
 */
public interface OnSeekCompleteListener extends IInterface {

    void onSeekComplete(IPlayer player) throws RemoteException;


    abstract class Stub extends Binder implements OnSeekCompleteListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnSeekCompleteListener";

        /**
         * This is the only call code. The Proxy sends it and onTransact matches it, so the two
         * must stay equal.
         */
        static final int TRANSACTION_onSeekComplete = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OnSeekCompleteListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A Stub in this process answers here, so its calls skip parcelling. A null result
            // means the binder is remote.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof OnSeekCompleteListener) {
                return (OnSeekCompleteListener) iin;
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
                case TRANSACTION_onSeekComplete: {
                    // This throws SecurityException when the token the Proxy wrote differs, so a
                    // parcel meant for another interface is rejected.
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder gives a null player, which mirrors the Proxy writing null for
                    // a null player.
                    IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
                    onSeekComplete(player);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements OnSeekCompleteListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSeekComplete(IPlayer player) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    // Flag 0 makes the call wait for the reply, and readException then rethrows
                    // any exception the Stub side wrote.
                    remote.transact(TRANSACTION_onSeekComplete, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
