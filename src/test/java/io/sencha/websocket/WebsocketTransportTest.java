/*
 * Tests the websocket transport against a ServerSocket that the test drives by hand, and tests the
 * FrameReader against canned bytes. answer serves one upgrade request on a background thread,
 * writing each reply part with a pause. readPacket and sendPacket then read the client's masked
 * frames and write unmasked text frames on the accepted socket. Each test gets a new ServerSocket
 * on a free loopback port, closed after the test.
 */
package io.sencha.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.sencha.Config;
import io.sencha.messaging.Envelope;
import io.sencha.util.Callback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The websocket transport against a server that the test plays, and its frame reader. */
public class WebsocketTransportTest {

    private ServerSocket _server;
    /**
     * Set by answer's thread when it accepts a connection, then used by readPacket and sendPacket
     * from the test thread.
     */
    private Socket _socket;

    @Before
    public void listen() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single client each test
        // makes.
        _server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void close() throws Exception {
        _server.close();
    }

    private WebsocketTransport transport() {
        String url = "http://127.0.0.1:" + _server.getLocalPort();
        return new WebsocketTransport(new Config(Config.TransportType.Websocket, "app", "secret", url, url, null, null, null));
    }

    /** Answers the next upgrade request with the parts, a write each; %s is the accept key. */
    private void answer(final String... parts) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    _socket = _server.accept();
                    String request = "";
                    while (!request.endsWith("\n\n")) {
                        request += (char) _socket.getInputStream().read();
                    }
                    Matcher key = Pattern.compile("sec-websocket-key: (\\S+)").matcher(request);
                    key.find();
                    // The accept key is base64 of the SHA-1 of the client's key joined with the
                    // fixed GUID that the websocket standard defines.
                    String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                            .digest((key.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8")));
                    for (String part : parts) {
                        _socket.getOutputStream().write(String.format(part, accept).getBytes("UTF-8"));
                        // The 200 ms pause lets the client receive each part separately, which
                        // exercises a handshake that arrives over several reads.
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }

    /** Reads the transport's next (masked, short) packet. */
    private String readPacket() throws Exception {
        DataInputStream in = new DataInputStream(_socket.getInputStream());
        // Skips the first byte, which holds the FIN bit and the opcode.
        in.readUnsignedByte();
        // The low seven bits of the second byte give the length; the high bit is the mask flag
        // that client frames carry. This reading holds only for payloads up to 125 bytes.
        int length = in.readUnsignedByte() & 0x7F;
        byte[] mask = new byte[4];
        in.readFully(mask);
        byte[] payload = new byte[length];
        in.readFully(payload);
        for (int i = 0; i < length; i++) {
            // Unmasking XORs each byte with mask byte i mod 4; for example, byte 5 uses mask[1].
            payload[i] ^= mask[i % 4];
        }
        return new String(payload, "UTF-8");
    }

    private void sendPacket(String text) throws Exception {
        OutputStream out = _socket.getOutputStream();
        // 0x81 marks a final text frame, and the second byte is the length without the mask bit,
        // so this suits only short ASCII text whose character count equals its byte count.
        out.write(new byte[] { (byte) 0x81, (byte) text.length() });
        out.write(text.getBytes("UTF-8"));
    }

    @Test
    public void aServerThatDoesNotUpgradeIsRefused() throws Exception {
        answer("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n");
        try {
            transport().start();
            fail("the handshake passed");
        } catch (RuntimeException e) {
            // The transport's error message carries the HTTP status the server answered with.
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
    }

    /** The upgrade answered in two writes; an ack that carries an error; stop before any settings. */
    @Test
    public void aSplitHandshakeAnErrorAckAndAStopBeforeSettings() throws Exception {
        answer("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n",
                "Sec-WebSocket-Accept: %s\r\n\r\n");
        WebsocketTransport transport = transport();
        transport.start();
        // The first packet after the handshake is a start message, and the ack with id 1 answers
        // it.
        assertTrue(readPacket().contains("\"kind\":\"start\""));
        sendPacket("{\"kind\":\"ack\",\"id\":1}");

        final BlockingQueue<Object> errors = new LinkedBlockingQueue<Object>();
        transport.send(new Envelope(), new Callback() {
            public void block(Object error, Object result) {
                errors.add(error);
            }
        }, true);
        // The sent envelope goes out with id 2, the next id after start's 1. The ack with an error
        // under that same id delivers the error map to the callback.
        assertTrue(readPacket().contains("\"id\":2"));
        sendPacket("{\"kind\":\"ack\",\"id\":2,\"error\":{\"message\":\"refused\"}}");
        assertEquals("refused", ((Map<?, ?>) errors.poll(5, TimeUnit.SECONDS)).get("message"));

        transport.stop();
        // A read returning -1 shows the transport closed its end of the socket on stop.
        assertEquals(-1, _socket.getInputStream().read());
    }

    /** A ping between the fragments of a message, then a frame cut short by the end of the connection. */
    @Test
    public void theReaderSkipsControlFramesAndClosesWhenTheConnectionEnds() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // 0x01 is a text frame without FIN, carrying an 8-byte first fragment.
        wire.write(new byte[] { 0x01, 8 });
        wire.write("{\"kind\":".getBytes("UTF-8"));
        // 0x89 is a final ping with a 2-byte payload, a control frame that may appear between
        // fragments and that the reader must skip.
        wire.write(new byte[] { (byte) 0x89, 2, 'h', 'i' });
        // 0x80 is a final continuation frame of 6 bytes, which completes the message as
        // {"kind":"ack"}.
        wire.write(new byte[] { (byte) 0x80, 6 });
        wire.write("\"ack\"}".getBytes("UTF-8"));
        // A final text frame that claims 10 bytes but carries only one, so the input ends
        // mid-frame and the reader must close.
        wire.write(new byte[] { (byte) 0x81, 10, '{' });
        final List<String> messages = new ArrayList<String>();
        final BlockingQueue<String> closes = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(new FrameReader(new ByteArrayInputStream(wire.toByteArray()), new WebsocketListener() {
            public void onOpen() {
            }

            public void onMessage(String message) {
                messages.add(message);
            }

            public void onClose(String reason, boolean serverInitiated) {
                closes.add(reason);
            }

            public void onError(String reason) {
            }
        }));
        reader.setDaemon(true);
        reader.start();
        // The close comes from the reader thread, so the test waits up to 5 seconds for it.
        assertNotNull("the reader did not close", closes.poll(5, TimeUnit.SECONDS));
        // Only the reassembled message is delivered; the ping and the cut-off frame add nothing.
        assertEquals(Arrays.asList("{\"kind\":\"ack\"}"), messages);
    }
}
