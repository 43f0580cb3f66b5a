/*
 * Delivers one call, onBackgroundPlaybackChanged, across processes: a player and whether it now
 * plays in the background. The Proxy writes the player's binder and the flag into a Parcel and
 * transacts synchronously. The Stub's onTransact reads them back in the same order, rebuilds the
 * player with IPlayer.Stub.asInterface and calls the listener's implementation. When the listener
 * lives in the caller's process, asInterface hands back the Stub itself, so those calls skip
 * parceling.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told when the player enters or leaves background playback.
 */
public interface OnBackgroundPlaybackListener extends IInterface {

    void onBackgroundPlaybackChanged(IPlayer player, boolean inBackground) throws RemoteException;


    abstract class Stub extends Binder implements OnBackgroundPlaybackListener {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.OnBackgroundPlaybackListener";

        static final int TRANSACTION_onBackgroundPlaybackChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OnBackgroundPlaybackListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // This finds the Stub registered by attachInterface in the constructor only when the
            // binder belongs to this process; a remote binder gives null and is wrapped in a
            // Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof OnBackgroundPlaybackListener) {
                return (OnBackgroundPlaybackListener) iin;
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
                case TRANSACTION_onBackgroundPlaybackChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    IPlayer player = IPlayer.Stub.asInterface(data.readStrongBinder());
                    // Booleans travel as an int: the Proxy writes 1 or 0, and any nonzero value
                    // reads as true.
                    boolean inBackground = data.readInt() != 0;
                    onBackgroundPlaybackChanged(player, inBackground);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Other codes go to Binder.onTransact, which handles the framework's own codes
                    // and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements OnBackgroundPlaybackListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onBackgroundPlaybackChanged(IPlayer player, boolean inBackground) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The null check avoids calling asBinder on null, so a null player goes out as
                    // a null binder.
                    data.writeStrongBinder(player != null ? player.asBinder() : null);
                    data.writeInt(inBackground ? 1 : 0);
                    remote.transact(TRANSACTION_onBackgroundPlaybackChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
