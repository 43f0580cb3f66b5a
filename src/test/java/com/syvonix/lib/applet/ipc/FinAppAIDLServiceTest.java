package com.syvonix.lib.applet.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A host's callback goes to FinAppAIDLService and the service calls it back, each call written
 * to a Parcel by a Proxy and read by a Stub.
 */
@RunWith(RobolectricTestRunner.class)
public class FinAppAIDLServiceTest {

    private final List<String> seen = new ArrayList<>();

    /** The host end: answers with its app id and replies to invokeApi with an error. */
    private final IFinAppCallback.Stub host = new IFinAppCallback.Stub() {
        @Override public String getFinAppInfoJson() { return null; }
        @Override public String getAppId() { return "app-1"; }
        @Override public int getPid() { return 42; }
        @Override public void onAidlConnected() { }
        @Override public void onAppProcessReady(AppletProcessInfo p) { }
        @Override public void dispatchEvent(AppletProcessInfo p, String appId, String result) {
            seen.add(p.pid + " " + p.appId + " " + p.homeLaunch + " " + p.fromAppId + " " + p.appOpenTime + " " + result);
        }
        @Override public void capturePicture(AppletProcessInfo p, boolean flag, PictureCallback c) { }
        @Override public void invokeApi(AppletProcessInfo p, String name, String data, IpcCallbacks c) throws android.os.RemoteException {
            c.onError(7, name + ":" + data + ":" + (p == null));
        }
        @Override public void evaluateJsOnWeb(AppletProcessInfo p, IpcCallbacks c) { }
        @Override public void closeApplet(AppletProcessInfo p) { }
        @Override public void moveTaskToFront() { }
        @Override public boolean removeAllCookies(String script) { return false; }
        @Override public void requestAppState(AppletProcessInfo p, IpcCallbacks c) { }
        @Override public void sendEventToService(AppletProcessInfo p, String eventId, String data) { }
        @Override public void sendToServiceJSBridge(AppletProcessInfo p, String n, String d, int id, IpcCallbacks c) { }
        @Override public void sendToWebJSBridge(AppletProcessInfo p, String n, String d, int id, IpcCallbacks c) { }
        @Override public void callApi(AppletProcessInfo p, String script, IpcCallbacks c) { }
        @Override public void updateUserInfo(String userId, String channel, String phone, String memberUserId) { }
    };

    @Test
    public void hostRegistersAndIsCalledBackThroughParcels() throws Exception {
        FinAppAIDLService service = Robolectric.buildService(FinAppAIDLService.class).create().get();
        IBinder binder = service.onBind(new Intent());
        IFinAppAidlServer server = new IFinAppAidlServer.Stub.Proxy(binder);

        server.registerCallback(host);
        assertEquals(1, service.callbacks.getRegisteredCallbackCount());

        IFinAppCallback remote = new IFinAppCallback.Stub.Proxy(
                service.callbacks.getRegisteredCallbackItem(0).asBinder());
        assertEquals("app-1", remote.getAppId());
        assertEquals(42, remote.getPid());
        assertNull(remote.getFinAppInfoJson());
        assertFalse(remote.removeAllCookies("x"));

        remote.dispatchEvent(new AppletProcessInfo(7, 3, "h", "c", "app-1", "release", "1.0", "m",
                "store", "2.0", true, false, null, true, 99L), "app-1", "{\"a\":1}");
        remote.invokeApi(null, "getInfo", "{}", new IpcCallbacks.Stub() {
            @Override public void onSuccess(String result) { seen.add("success " + result); }
            @Override public void onError(int code, String message) { seen.add(code + " " + message); }
            @Override public void onCancel() { }
        });
        assertEquals("7 app-1 true null 99 {\"a\":1}", seen.get(0));
        assertEquals("7 getInfo:{}:true", seen.get(1));

        server.unregisterCallback(host);
        assertEquals(0, service.callbacks.getRegisteredCallbackCount());
    }
}
