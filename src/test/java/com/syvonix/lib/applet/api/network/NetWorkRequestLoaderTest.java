/*
 * Calls the loadHandler method of the single NetWorkRequestLoader INSTANCE with class names. A
 * name that cannot be loaded returns null and leaves nothing kept, so a later good name still
 * loads. Once a handler is loaded, the same object comes back whatever name is passed. Because
 * INSTANCE is shared, the opening assertNull calls hold only if no handler was loaded earlier in
 * the same JVM.
 */
package com.syvonix.lib.applet.api.network;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler;

import org.json.JSONObject;

import org.junit.Test;

public class NetWorkRequestLoaderTest {

    /**
     * HostHandler is public and static with an implicit no-arg constructor, so the loader can
     * create it from its class name alone.
     */
    public static class HostHandler implements IAppletNetWorkRequestHandler {
        @Override
        public boolean isAPIDelegated(DelegateNetWorkAPI api) {
            // Only DelegateNetWorkAPI.Request is reported as delegated; the other APIs stay with
            // the applet's own code.
            return api == DelegateNetWorkAPI.Request;
        }

        @Override
        public void getRequestResult(FinAppInfo info, JSONObject param, ResultDispatchCallback result, ChunkedDispatchCallback chunked) {
        }

        @Override
        public void getDownloadFileResult(FinAppInfo info, JSONObject param, ResultDispatchCallback result, ProgressDispatchCallback progress) {
        }

        @Override
        public void getUploadFileResult(FinAppInfo info, JSONObject param, ResultDispatchCallback result, ProgressDispatchCallback progress) {
        }
    }

    @Test
    public void failedLoadsAreRetriedAndTheFirstHandlerIsKept() {
        assertNull(NetWorkRequestLoader.INSTANCE.loadHandler("no.such.Handler"));
        // An empty name is also answered with null and does not block the successful load that
        // follows.
        assertNull(NetWorkRequestLoader.INSTANCE.loadHandler(""));
        IAppletNetWorkRequestHandler handler = NetWorkRequestLoader.INSTANCE.loadHandler(HostHandler.class.getName());
        assertTrue(handler instanceof HostHandler);
        // After one load succeeds, even an unknown name returns that same kept instance.
        assertSame(handler, NetWorkRequestLoader.INSTANCE.loadHandler("no.such.Handler"));
    }
}
