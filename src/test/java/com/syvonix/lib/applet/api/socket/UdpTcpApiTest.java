package com.syvonix.lib.applet.api.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.syvonix.lib.applet.api.ApiTestSupport;
import com.syvonix.lib.applet.api.ApiTestSupport.Answers;
import com.syvonix.lib.applet.api.tcp.TcpSocketModule;
import com.syvonix.lib.applet.api.udp.UdpApi;
import com.syvonix.lib.applet.main.host.Host;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * UDP and TCP sockets of an applet, talking to endpoints on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class UdpTcpApiTest {

    private Host host;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = ApiTestSupport.host(activity, "socket-app");
    }

    /**
     * Messages are handed to the APIs as Base64 with no line breaks.
     */
    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void udpSocketBindsAndSendsToALocalEndpoint() throws Exception {
        UdpApi udp = new UdpApi(host);
        // Port 0 lets the system pick a free port; try-with-resources closes the peer even when an
        // assertion fails.
        try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Five seconds bounds receive, so a datagram that never comes fails the test instead
            // of hanging it.
            peer.setSoTimeout(5000);
            assertTrue(udp.invoke("createUDPSocket", new JSONObject().put("socketId", "u1")).contains(":ok"));
            // No port is given, so the socket binds to one the system picks, reported back as a
            // positive port.
            JSONObject bound = new JSONObject(udp.invoke("bindUDPPort", new JSONObject().put("socketId", "u1")));
            assertEquals("bindUDPPort:ok", bound.getString("errMsg"));
            assertTrue(bound.getInt("port") > 0);

            String sent = udp.invoke("sendUDPMessage", new JSONObject().put("socketId", "u1")
                    .put("address", "127.0.0.1").put("port", peer.getLocalPort()).put("message", b64("hello udp")));
            assertEquals("sendUDPMessage:ok", new JSONObject(sent).getString("errMsg"));
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            peer.receive(packet);
            assertEquals("hello udp", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            // The datagram's source port is the bound port, so it left through the socket
            // bindUDPPort opened.
            assertEquals(bound.getInt("port"), packet.getPort());

            assertTrue(udp.invoke("closeUDPSocket", new JSONObject().put("socketId", "u1")).contains(":ok"));
        }
    }

    @Test
    public void udpRefusals() throws Exception {
        UdpApi udp = new UdpApi(host);
        udp.invoke("createUDPSocket", new JSONObject().put("socketId", "u2"));
        assertTrue(udp.invoke("createUDPSocket", new JSONObject().put("socketId", "u2")).contains("already exist"));
        // u2 exists but no message is given; the refusal names the missing message.
        assertTrue(udp.invoke("sendUDPMessage", new JSONObject().put("socketId", "u2")
                .put("address", "127.0.0.1").put("port", 9)).contains("message is null"));
        // The same send with an unknown id is refused as a socket that does not exist.
        assertTrue(udp.invoke("sendUDPMessage", new JSONObject().put("socketId", "nope")
                .put("address", "127.0.0.1").put("port", 9).put("message", b64("x"))).contains("does not exist"));
        assertTrue(udp.invoke("closeUDPSocket", new JSONObject().put("socketId", "nope")).contains(":fail"));

        // The async form answers with the sync result.
        Answers answers = new Answers("createUDPSocket");
        udp.invoke("createUDPSocket", new JSONObject().put("socketId", "u3"), answers);
        udp.invoke("createUDPSocket", new JSONObject().put("socketId", "u3"), answers);
        // With a collector, the first create answers "ok:" and the duplicate answers "fail:",
        // mirroring the sync replies above.
        assertTrue(answers.list.get(0).startsWith("ok:"));
        assertTrue(answers.list.get(1).startsWith("fail:"));
    }

    @Test
    public void udpSendOnAnUnboundSocketFails() throws Exception {
        UdpApi udp = new UdpApi(host);
        udp.invoke("createUDPSocket", new JSONObject().put("socketId", "u4"));
        // u4 is created but never bound, and the send to it fails.
        String sent = udp.invoke("sendUDPMessage", new JSONObject().put("socketId", "u4")
                .put("address", "127.0.0.1").put("port", 9).put("message", b64("x")));
        assertTrue(sent, new JSONObject(sent).getString("errMsg").startsWith("sendUDPMessage:fail"));
    }

    @Test
    public void udpMessageThatIsNotBase64Fails() throws Exception {
        UdpApi udp = new UdpApi(host);
        udp.invoke("createUDPSocket", new JSONObject().put("socketId", "u5"));
        udp.invoke("bindUDPPort", new JSONObject().put("socketId", "u5"));
        String sent = udp.invoke("sendUDPMessage", new JSONObject().put("socketId", "u5")
                .put("address", "127.0.0.1").put("port", 9).put("message", "a"));
        assertTrue(sent, new JSONObject(sent).getString("errMsg").startsWith("sendUDPMessage:fail"));
        // Closing u5 releases the port it bound.
        udp.invoke("closeUDPSocket", new JSONObject().put("socketId", "u5"));
    }

    @Test
    public void tcpSendWithoutAMessageIsAnswered() throws Exception {
        TcpSocketModule tcp = new TcpSocketModule(host);
        Answers answers = new Answers("sendTCPMessage");
        tcp.invoke("createTCPSocket", new JSONObject().put("socketId", "t2"), answers);
        tcp.invoke("sendTCPMessage", new JSONObject().put("socketId", "t2"), answers);
        // Two answers show that a send with no message is still answered, and the second one is a
        // fail.
        assertEquals(2, answers.list.size());
        assertTrue(answers.list.get(1), answers.list.get(1).startsWith("fail:"));
    }

    @Test
    public void tcpSocketRefusesLoopbackPeers() throws Exception {
        TcpSocketModule tcp = new TcpSocketModule(host);
        // A listener on loopback with a backlog of one, on a port the system picks.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept waits at most 1.5 seconds, and that timeout is the only path that sets
            // accepted to false.
            server.setSoTimeout(1500);
            Answers answers = new Answers("createTCPSocket");
            tcp.invoke("createTCPSocket", new JSONObject().put("socketId", "t1"), answers);
            tcp.invoke("createTCPSocket", new JSONObject().put("socketId", "t1"), answers);
            // The connect is only queued; the socket itself refuses a loopback address.
            tcp.invoke("connectTCPSocket", new JSONObject().put("socketId", "t1")
                    .put("address", "127.0.0.1").put("port", server.getLocalPort()), answers);
            boolean accepted;
            // Any connection arriving within the timeout makes accepted true and fails the test.
            try (Socket ignored = server.accept()) {
                accepted = true;
            } catch (SocketTimeoutException e) {
                accepted = false;
            }
            assertFalse(accepted);
            tcp.invoke("sendTCPMessage", new JSONObject().put("socketId", "missing").put("message", b64("x")), answers);
            tcp.invoke("closeTCPSocket", new JSONObject().put("socketId", "t1"), answers);
            tcp.invoke("closeTCPSocket", new JSONObject().put("socketId", "missing"), answers);
            // Six answers, in call order: create ok, duplicate create already exist, connect ok
            // because it is only queued, send to an unknown id, close ok, close of an unknown id.
            assertEquals(6, answers.list.size());
            assertTrue(answers.list.get(0).startsWith("ok:"));
            assertTrue(answers.list.get(1), answers.list.get(1).contains("already exist"));
            assertTrue(answers.list.get(2).startsWith("ok:"));
            assertTrue(answers.list.get(3), answers.list.get(3).contains("does not exist"));
            assertTrue(answers.list.get(4).startsWith("ok:"));
            assertTrue(answers.list.get(5), answers.list.get(5).contains("does not exist"));
        }
    }
}
