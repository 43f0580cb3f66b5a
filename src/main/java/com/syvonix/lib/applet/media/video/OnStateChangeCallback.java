/*
 * Sends the player's new state, as an int, across a Binder boundary. A Proxy packs the player's
 * binder and the state into a Parcel and transacts, and the receiving Stub unpacks both and calls
 * its own onStateChanged. asInterface hands back a same-process object directly and wraps any
 * other binder in a Proxy. The descriptor, the transaction code and the order of the written
 * values must agree on both sides.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told each time the player's state changes.
 */
public interface OnStateChangeCallback extends IInterface {

    void onStateChanged(IPlayer player, int state) throws RemoteException;


    abstract class Stub extends Binder implements OnStateChangeCallback {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnStateChangeCallback";

        /**
         * This is the only call code. The Proxy sends it and onTransact matches it, so the two
         * must stay equal.
         */
        static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OnStateChangeCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local Stub answers here, so its calls skip parcelling. A null result means the
            // binder is remote.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof OnStateChangeCallback) {
                return (OnStateChangeCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query is answered before the switch, so any caller can
            // learn which interface this binder serves.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onStateChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
                    // The values are read in the order the Proxy wrote them: the binder first,
                    // then the int. Changing the order on one side only would misread the parcel.
                    int state = data.readInt();
                    onStateChanged(player, state);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements OnStateChangeCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStateChanged(IPlayer player, int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    data.writeInt(state);
                    // Flag 0 waits for the reply, so readException can rethrow any exception the
                    // Stub side wrote.
                    remote.transact(TRANSACTION_onStateChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
