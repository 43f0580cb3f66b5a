/*
 * Delivers onCompletion across processes with only the player as argument. The Proxy writes the
 * interface token and the player's binder and waits for the reply. The Stub checks the token,
 * rebuilds the player with IPlayer.Stub.asInterface and calls the implementation. asInterface
 * returns null for a null binder, the local Stub when one is registered, and otherwise a Proxy
 * around the remote binder.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when playback reaches the end.
 */
public interface OnCompletionListener extends IInterface {

    void onCompletion(IPlayer player) throws RemoteException;


    abstract class Stub extends Binder implements OnCompletionListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnCompletionListener";

        /**
         * This is the sole code of this interface, at offset zero from FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onCompletion = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OnCompletionListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof OnCompletionListener) {
                return (OnCompletionListener) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered with the descriptor so the framework can ask which
            // interface this binder serves.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onCompletion: {
                    // This throws SecurityException, before the player is read, when the parcel
                    // does not start with this descriptor's token.
                    data.enforceInterface(DESCRIPTOR);
                    IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
                    onCompletion(player);
                    // An empty success header is still written, because the Proxy's readException
                    // consumes it even though no value follows.
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements OnCompletionListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onCompletion(IPlayer player) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    // Passing flags 0 rather than FLAG_ONEWAY makes the caller wait until
                    // onCompletion has run in the receiver.
                    remote.transact(TRANSACTION_onCompletion, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
