/*
 * Checks the binder proxies against an in-process Binder that plays the remote service.
 * RemoteService checks each parcel's interface token and logs the transaction code. Its reply
 * depends on the code: an exception for 10, an int for 3, nothing more for 2 and 9, and a Bundle
 * carrying the code for any other. The test calls each proxy method once and compares the logged
 * codes with the order of the calls.
 */
package pelvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PelvoVioProxyTest {
    /** The remote end: answers each transaction code the way the proxies read it. */
    static final class RemoteService extends Binder {
        final List<Integer> codes = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Only code 2 uses the callback descriptor; every other code uses the service's.
            // enforceInterface throws when the token in the parcel differs, so a proxy that writes
            // the wrong descriptor fails here.
            data.enforceInterface(code == 2 ? PelvoVioActivityCallback.DESCRIPTOR : PelvoVioActivityService.DESCRIPTOR);
            codes.add(code);
            // writeException lets the proxy's side rethrow a SecurityException with the same
            // message to the caller.
            if (code == 10) {
                reply.writeException(new SecurityException("no notifications"));
                return true;
            }
            reply.writeNoException();
            if (code == 3) {
                reply.writeInt(0x7f080001);
            } else if (code != 2 && code != 9) {
                // A Bundle holding the code shows which transaction each getter sent; for example,
                // getExtras must read back 6.
                Bundle bundle = new Bundle();
                bundle.putInt("code", code);
                bundle.writeToParcel(reply, 0);
            }
            return true;
        }
    }

    @Test
    public void proxiesPassCallsThroughTheBinder() throws Exception {
        RemoteService remote = new RemoteService();
        PelvoVioServiceProxy service = new PelvoVioServiceProxy(remote);
        assertEquals(0x7f080001, service.getSmallIconId());
        assertEquals(6, service.getExtras().getInt("code"));
        assertEquals(7, service.getSplashBundle().getInt("code"));
        assertEquals(8, service.getLaunchBundle().getInt("code"));
        assertEquals(11, service.getVerifiedOrigins().getInt("code"));
        service.resetState();
        new PelvoVioCallbackProxy(remote).onCallbackNotified();
        SecurityException e = assertThrows(SecurityException.class, service::getNotificationSettings);
        assertEquals("no notifications", e.getMessage());
        // Each method sent exactly one transaction: getSmallIconId 3, getExtras 6, getSplashBundle
        // 7, getLaunchBundle 8, getVerifiedOrigins 11, resetState 9, onCallbackNotified 2 and
        // getNotificationSettings 10.
        assertEquals(List.of(3, 6, 7, 8, 11, 9, 2, 10), remote.codes);
    }
}
