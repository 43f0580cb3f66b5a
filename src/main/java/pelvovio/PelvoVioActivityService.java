package pelvovio;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote service contract. Each method maps to a fixed binder transaction code in
 * PelvoVioServiceProxy, so the codes must stay in step.
 */
public interface PelvoVioActivityService extends IInterface{
    String DESCRIPTOR = "android$support$customtabs$trusted$IPelvoVioActivityService".replace('$','.');
    int getSmallIconId() throws RemoteException;
    Bundle getExtras() throws RemoteException;

    Bundle getSplashBundle() throws RemoteException;
    Bundle getLaunchBundle() throws RemoteException;
    Bundle getNotificationSettings() throws RemoteException;
    Bundle getVerifiedOrigins() throws RemoteException;
    void resetState() throws RemoteException;
}
