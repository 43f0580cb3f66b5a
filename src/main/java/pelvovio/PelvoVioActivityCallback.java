/*
 * Binder interface with one remote call; DESCRIPTOR is built by replacing each $ with a dot and
 * serves as the interface token that proxies write first.
 */
package pelvovio;

import android.os.IInterface;
import android.os.RemoteException;

public interface PelvoVioActivityCallback extends IInterface {

    String DESCRIPTOR = "android$support$customtabs$trusted$IPelvoVioActivityCallback".replace('$', '.');

    void onCallbackNotified() throws RemoteException;
}
