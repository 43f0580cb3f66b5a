/*
 * Delivers onError across processes and carries its boolean answer back. The Proxy writes the
 * player's binder, then what and extra, and transacts synchronously. After readException it reads
 * one int, which becomes the result. The Stub reads the same three fields in the same order and
 * calls the implementation. It then writes the success header, followed by the result as 1 or 0.
 * Within one process asInterface returns the Stub, and the call runs without parcels.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told the player's errors (MediaPlayer.MEDIA_ERROR_*).
 */
public interface OnErrorListener extends IInterface {

    boolean onError(IPlayer player, int what, int extra) throws RemoteException;


    abstract class Stub extends Binder implements OnErrorListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnErrorListener";

        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OnErrorListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof OnErrorListener) {
                return (OnErrorListener) iin;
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
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
                    // The order is what, then extra, matching the Proxy's writes; if one side
                    // swapped them, the listener would get the two values the wrong way round.
                    int what = data.readInt();
                    int extra = data.readInt();
                    boolean result = onError(player, what, extra);
                    reply.writeNoException();
                    // The result must come after writeNoException, because the Proxy reads the
                    // exception header first and the int second.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements OnErrorListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean onError(IPlayer player, int what, int extra) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    data.writeInt(what);
                    data.writeInt(extra);
                    remote.transact(TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                    // Any nonzero int reads as true, so only 0 gives false.
                    return reply.readInt() != 0;
                } finally {
                    // Both pooled parcels are returned in finally, also when readException
                    // rethrows the receiver's exception.
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
