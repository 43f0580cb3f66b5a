/*
 * Client-side proxy that turns onCallbackNotified into binder transaction code 2 on the wrapped
 * IBinder, sending only the interface token and reading no result.
 */
package pelvovio;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class PelvoVioCallbackProxy implements PelvoVioActivityCallback {

    public final IBinder binder;
    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    @Override
    public void onCallbackNotified() throws RemoteException {
        Parcel sendParcel = Parcel.obtain();
        Parcel replyParcel = Parcel.obtain();
        
        try {
            sendParcel.writeInterfaceToken(DESCRIPTOR);
            this.binder.transact(2, sendParcel, replyParcel, 0);
            // readException rethrows any exception the remote side wrote into the reply, and the
            // finally block recycles both parcels on success or failure.
            replyParcel.readException();
        } finally {
            replyParcel.recycle();
            sendParcel.recycle();
        }
    }
    public PelvoVioCallbackProxy(IBinder binder) {
        this.binder = binder;
    }
}
