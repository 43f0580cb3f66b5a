/*
 * Client-side proxy for PelvoVioActivityService over a wrapped IBinder. Each method obtains a
 * request and a reply Parcel, writes the interface token, and runs a blocking transaction (flags
 * 0) with its own fixed code. It then rethrows any remote exception via readException, reads the
 * result and recycles both parcels in a finally block. The codes are 3 getSmallIconId, 6
 * getExtras, 7 getSplashBundle, 8 getLaunchBundle, 9 resetState, 10 getNotificationSettings and 11
 * getVerifiedOrigins, and the receiving side must use the same numbers.
 */
package pelvovio;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class PelvoVioServiceProxy implements PelvoVioActivityService {
    public final IBinder binder;
    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    @Override
    public Bundle getLaunchBundle() throws RemoteException {
        Parcel sendParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        // If transact or readException throws, the exception propagates after the finally block
        // and this null is never returned.
        Bundle ret = null;
        try {
            sendParcel.writeInterfaceToken(DESCRIPTOR);
            binder.transact(8, sendParcel, replyParcel, 0);
            replyParcel.readException();
            // The Bundle is read directly with no null flag before it, so the reply must hold a
            // full Bundle right after the exception header.
            ret = Bundle.CREATOR.createFromParcel(replyParcel);
        } finally {
            replyParcel.recycle();
            sendParcel.recycle();
        }
        return ret;
    }

    @Override
    public Bundle getSplashBundle() throws RemoteException {
        Parcel sendParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        Bundle ret = null;
        try {
            sendParcel.writeInterfaceToken(DESCRIPTOR);
            binder.transact(7, sendParcel, replyParcel, 0);
            replyParcel.readException();
            ret = Bundle.CREATOR.createFromParcel(replyParcel);
        } finally {
            replyParcel.recycle();
            sendParcel.recycle();
        }
        return ret;
    }

    @Override
    public void resetState() throws RemoteException {
        Parcel sendParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        try {
            sendParcel.writeInterfaceToken(DESCRIPTOR);
            // No result is read, but the call still waits for the reply so that a remote exception
            // reaches the caller.
            binder.transact(9, sendParcel, replyParcel, 0);
            replyParcel.readException();
        } finally {
            replyParcel.recycle();
            sendParcel.recycle();
        }
    }

    @Override
    public int getSmallIconId() throws RemoteException {
        Parcel sendParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        int ret = 0;
        try {
            sendParcel.writeInterfaceToken(DESCRIPTOR);
            binder.transact(3, sendParcel, replyParcel, 0);
            replyParcel.readException();
            // The reply holds a plain int after the exception header.
            ret = replyParcel.readInt();
        } finally {
            replyParcel.recycle();
            sendParcel.recycle();
        }
        return ret;
    }

    @Override
    public Bundle getVerifiedOrigins() throws RemoteException {
        Parcel sendParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        Bundle ret = null;
        try {
            sendParcel.writeInterfaceToken(DESCRIPTOR);
            // Codes 1, 2, 4 and 5 are not used by this proxy; only the numbers listed for each
            // method are sent.
            binder.transact(11, sendParcel, replyParcel, 0);
            replyParcel.readException();
            ret = Bundle.CREATOR.createFromParcel(replyParcel);
        } finally {
            replyParcel.recycle();
            sendParcel.recycle();
        }
        return ret;
    }

    @Override
    public Bundle getExtras() throws RemoteException {
        Parcel sendParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        Bundle ret = null;
        try {
            sendParcel.writeInterfaceToken(DESCRIPTOR);
            binder.transact(6, sendParcel, replyParcel, 0);
            replyParcel.readException();
            ret = Bundle.CREATOR.createFromParcel(replyParcel);
        } finally {
            replyParcel.recycle();
            sendParcel.recycle();
        }
        return ret;
    }

    @Override
    public Bundle getNotificationSettings() throws RemoteException {
        Parcel sendParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        Bundle ret = null;
        try {
            sendParcel.writeInterfaceToken(DESCRIPTOR);
            binder.transact(10, sendParcel, replyParcel, 0);
            replyParcel.readException();
            ret = Bundle.CREATOR.createFromParcel(replyParcel);
        } finally {
            replyParcel.recycle();
            sendParcel.recycle();
        }
        return ret;
    }
    public PelvoVioServiceProxy(IBinder binder) {
        this.binder = binder;
    }
}
