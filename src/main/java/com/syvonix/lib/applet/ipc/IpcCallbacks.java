/*
 * Carries one of three answers across processes: a result string, an error code with a message, or
 * a cancel. On the sending side, Proxy writes the interface token and the arguments, then hands
 * them to the static call helper, which waits for the reply and rethrows any exception the
 * receiver wrote. On the receiving side, Stub.onTransact checks the token, reads the arguments in
 * the same order and calls the matching method. wrap turns a local Callback into a Stub that can
 * be handed across, and its onError arrives as onFailure. unwrap does the reverse, printing and
 * dropping any failed delivery.
 */
package com.syvonix.lib.applet.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answer of a cross-process call: a result on success, a code and message on error, or a
 * cancellation.
 */
public interface IpcCallbacks extends IInterface {

    void onSuccess(String result) throws RemoteException;

    void onError(int code, String message) throws RemoteException;

    void onCancel() throws RemoteException;

    /** The answer as the applet's side takes it; wrap and unwrap carry it across the binder. */
    interface Callback {
        void onSuccess(String result);

        void onFailure(int code, String message);

        void onCancel();
    }

    /** Sends the written call to remote and waits for its reply; both parcels are freed. */
    static void call(IBinder remote, int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make this a two-way call, so transact blocks until the receiver's onTransact
            // has returned and reply holds what it wrote.
            remote.transact(code, data, reply, 0);
            // Throws here when the receiver wrote an exception into the reply instead of
            // writeNoException.
            reply.readException();
        } finally {
            // Both parcels are recycled even when transact or readException throws, so a caller
            // must not touch data after passing it in.
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * The callback runs on whichever thread delivers the transaction to the returned Stub.
     */
    static Stub wrap(Callback callback) {
        return new Stub() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        };
    }

    /** A remote answer that a failed delivery (the caller's process gone) drops. */
    static Callback unwrap(IpcCallbacks remote) {
        return new Callback() {
            @Override
            public void onSuccess(String result) {
                try {
                    remote.onSuccess(result);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                try {
                    remote.onError(code, message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                try {
                    remote.onCancel();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    abstract class Stub extends Binder implements IpcCallbacks {
        /**
         * Both sides must use this exact token: Proxy writes it at the head of every parcel and
         * onTransact enforces it.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IpcCallbacks";
        /**
         * The three codes share both sides' numbering, so their order and offsets must not change
         * independently.
         */
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onCancel = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering this binder as its own local interface lets queryLocalInterface find it
            // from the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, and a binder from this process gives back the Stub itself, so calls run
         * directly without parcels; anything else gets a Proxy.
         */
        public static IpcCallbacks asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IpcCallbacks) {
                return (IpcCallbacks) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers a query for the descriptor, so a caller can learn which interface this
            // binder carries.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onSuccess:
                    // enforceInterface throws a SecurityException when the parcel's leading token
                    // is not this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    onSuccess(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    // The code is read before the message because Proxy.onError writes them in
                    // that order; for example, writeInt(5) then writeString("x") comes back as
                    // onError(5, "x").
                    int errCode = data.readInt();
                    onError(errCode, data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onCancel:
                    data.enforceInterface(DESCRIPTOR);
                    onCancel();
                    reply.writeNoException();
                    return true;
                default:
                    // Binder's default handling covers any code not listed above.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IpcCallbacks {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private void call(int code, Parcel data) throws RemoteException {
                IpcCallbacks.call(mRemote, code, data);
            }

            /**
             * The token goes first so that enforceInterface on the other side finds it at the head
             * of the parcel.
             */
            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onSuccess(String result) throws RemoteException {
                Parcel data = start();
                data.writeString(result);
                // call recycles data, which is why no method touches data afterwards.
                call(TRANSACTION_onSuccess, data);
            }

            @Override
            public void onError(int code, String message) throws RemoteException {
                Parcel data = start();
                data.writeInt(code);
                data.writeString(message);
                call(TRANSACTION_onError, data);
            }

            @Override
            public void onCancel() throws RemoteException {
                call(TRANSACTION_onCancel, start());
            }
        }
    }
}
