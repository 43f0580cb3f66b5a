/*
 * Carries two calls, getPlayer and destroyForeground, between processes over a Binder. A client
 * turns the service's IBinder into an IPlayerService with Stub.asInterface. In the service's own
 * process it gets the Stub itself and calls run directly. Elsewhere it gets a Proxy that writes
 * the arguments into a Parcel and makes a blocking transact call. The Stub's onTransact reads the
 * same fields in the same order, calls the service's implementation and writes the reply. Proxy
 * and Stub share only the descriptor and the transaction codes, which both sides must agree on.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The player service's binder: hands out the players of each applet.
 */
public interface IPlayerService extends IInterface {

    /**
     * The player for the applet's page and video element, made on first use.
     */
    IPlayer getPlayer(String appId, int pageId, String playerId) throws RemoteException;

    /**
     * Takes down the generic foreground notification.
     */
    void destroyForeground() throws RemoteException;


    abstract class Stub extends Binder implements IPlayerService {
        /**
         * The Proxy writes this as the interface token and enforceInterface checks it in
         * onTransact, so a parcel written for another interface is refused rather than misread.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IPlayerService";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in method order, and the Proxy and the Stub
         * pick the method by this number alone, so both sides must use the same values.
         */
        static final int TRANSACTION_getPlayer = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_destroyForeground = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in the same
            // process finds it and asInterface returns it without a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IPlayerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPlayerService) {
                return (IPlayerService) iin;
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
                case TRANSACTION_getPlayer: {
                    data.enforceInterface(DESCRIPTOR);
                    String appId = data.readString();
                    int pageId = data.readInt();
                    String playerId = data.readString();
                    IPlayer result = getPlayer(appId, pageId, playerId);
                    reply.writeNoException();
                    // A null player goes back as a null binder, and the null check keeps asBinder
                    // from being called on null.
                    reply.writeStrongBinder(result != null ? result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_destroyForeground: {
                    data.enforceInterface(DESCRIPTOR);
                    destroyForeground();
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPlayerService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public IPlayer getPlayer(String appId, int pageId, String playerId) throws RemoteException {
                // Parcels come from a shared pool, and the finally block returns both even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeInt(pageId);
                    data.writeString(playerId);
                    // Flags 0 makes the call synchronous: it blocks until the service replies, and
                    // readException then rethrows any exception the service wrote in place of
                    // writeNoException.
                    remote.transact(TRANSACTION_getPlayer, data, reply, 0);
                    reply.readException();
                    return IPlayer.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void destroyForeground() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_destroyForeground, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
