/*
 * Delivers onPositionChanged across processes: a player plus a position and a duration, sent as
 * two ints. The Proxy writes them after the interface token and transacts synchronously, so each
 * report waits until the receiving callback has returned. The Stub reads them back in the same
 * order and calls the implementation. No value is returned, but the reply still carries the
 * exception header that readException checks.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told the playback position while the player plays.
 */
public interface OnPositionChangeCallback extends IInterface {

    /**
     * Position and duration are plain ints, and neither side checks that position lies within
     * duration.
     */
    void onPositionChanged(IPlayer player, int position, int duration) throws RemoteException;


    abstract class Stub extends Binder implements OnPositionChangeCallback {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnPositionChangeCallback";

        static final int TRANSACTION_onPositionChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OnPositionChangeCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof OnPositionChangeCallback) {
                return (OnPositionChangeCallback) iin;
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
                case TRANSACTION_onPositionChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
                    int position = data.readInt();
                    // position is read before duration, matching the Proxy's write order; the two
                    // ints carry no tag, so only their order tells them apart.
                    int duration = data.readInt();
                    onPositionChanged(player, position, duration);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unknown codes fall back to Binder.onTransact, which returns false for codes
                    // it does not handle.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements OnPositionChangeCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onPositionChanged(IPlayer player, int position, int duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    data.writeInt(position);
                    data.writeInt(duration);
                    // Flags 0 means the call is not oneway, so the caller blocks for each report
                    // until the receiver replies.
                    remote.transact(TRANSACTION_onPositionChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    // The parcels are recycled in finally so that both return to the pool even
                    // when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
