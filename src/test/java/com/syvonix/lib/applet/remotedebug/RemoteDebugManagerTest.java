package com.syvonix.lib.applet.remotedebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.debugger.remotedebug.channel.ChannelEncoder;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.main.host.Host;

import java.net.InetAddress;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Remote debugging against a debug server on this machine: the device joins its channel on the
 * server's socket, and the server's message that the other side left ends the session.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDebugManagerTest {

    /**
     * The listener runs on OkHttp threads while the test thread reads what it stores, so a
     * blocking queue and an atomic reference carry frames and the socket between the threads.
     */
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final AtomicReference<WebSocket> serverSide = new AtomicReference<>();
    private FragmentActivity activity;
    private Host host;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "debug-app");
        // Installs the host's config in the FinAppEnv singleton before any session starts.
        FinAppEnv.INSTANCE.setFinAppConfig(host.getFinAppConfig());
        // One upgrade response is queued, matching the single connection each test makes.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                serverSide.set(webSocket);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }
        }));
        // Port 0 lets the system choose a free port, which is read back through getPort.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        // The exit dialog is one for the process: a shown one would keep the next from showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        // The manager is stopped before the server side closes with 1000, the normal-closure code,
        // and the server shuts down last.
        RemoteDebugManager.INSTANCE.stop();
        WebSocket socket = serverSide.get();
        if (socket != null) {
            socket.close(1000, null);
        }
        server.shutdown();
    }

    /** Runs the main thread's posted work until the condition holds (15 s at most). */
    private <T> T await(java.util.concurrent.Callable<T> value) throws Exception {
        // Returns the first non-null value, idling the main looper before each try so that posted
        // work runs, and sleeps 20 ms between tries. After 15 seconds it returns null, which the
        // callers' assertions then reject.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void joinsItsChannelAndEndsWhenThePeerLeaves() throws Exception {
        String url = "ws://127.0.0.1:" + server.getPort() + "/debug";
        RemoteDebugManager.INSTANCE.start(activity, host, "ch-1", Collections.singletonList(url));

        // Each try waits up to 20 ms for a frame. The first text the server receives must be the
        // channel id in ChannelEncoder's form.
        String first = await(() -> received.poll(20, TimeUnit.MILLISECONDS));
        assertEquals(ChannelEncoder.encode("ch-1"), first);

        // The server sends a type 2 message whose event reports that the peer socket for ch-1
        // closed. The manager answers by showing a dialog.
        serverSide.get().send("{\"type\":2,\"data\":{\"event\":\"peerSocketClosed\",\"data\":{\"channelId\":\"ch-1\"}}}");
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void noServerAddressIsRefused() throws Exception {
        // An empty address list still leads to a showing dialog, with no frame awaited from the
        // server.
        RemoteDebugManager.INSTANCE.start(activity, host, "ch-2", Collections.emptyList());
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
