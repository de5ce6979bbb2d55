package ioserver;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Sencha.io cloud, which is gone: a small server on this machine that
 * speaks the io.sencha SDK's own protocol on one port and keeps its state in memory.
 * HTTP: POST /device (device allocation), /content (uploads), /send and /receive (the
 * polling transport). GET /ws: the websocket of WebsocketTransport. Services answers.
 *
 * Usage: io-server --port N --developer user:password:team [--developer ...]
 */
public class IoServer {

    private static final String MAGIC_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final Gson _gson = new Gson();
    private final Services _services = new Services(this);
    private final ServerSocket _serverSocket;
    private final Map<String, OutputStream> _websockets = new ConcurrentHashMap<String, OutputStream>();

    /** Starts the server on the loopback port (0: a free one), with developers "user:password:team". */
    public IoServer(int port, String... developers) throws IOException {
        for (String developer : developers) {
            String[] parts = developer.split(":", 3);
            _services.addDeveloper(parts[0], parts[1], parts[2]);
        }
        // Listens on the loopback address only, so unlike the hosted Sencha.io service, no other
        // machine can reach it.
        _serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (!_serverSocket.isClosed()) {
                    try {
                        final Socket socket = _serverSocket.accept();
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return _serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        _serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        List<String> developers = new ArrayList<String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--developer") && args[i + 1].split(":").length == 3) {
                developers.add(args[i + 1]);
            } else {
                System.err.println("Usage: io-server --port N --developer user:password:team [--developer ...]");
                System.exit(1);
            }
        }
        IoServer server = new IoServer(port, developers.toArray(new String[0]));
        System.out.println("Sencha.io server stand-in on http://127.0.0.1:" + server.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Sends the envelopes waiting for the device, when its websocket is open. */
    void flush(String deviceId) {
        OutputStream out = _websockets.get(deviceId);
        if (out != null) {
            for (String envelope : _services.drain(deviceId)) {
                sendFrame(out, "{\"kind\":\"data\",\"data\":{\"envelope\":" + envelope + "}}");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
            }
            String path = request[1].split("\\?")[0];
            Map<String, String> query = new HashMap<String, String>();
            if (request[1].contains("?")) {
                for (String pair : request[1].substring(request[1].indexOf('?') + 1).split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            if (path.equals("/ws") && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                websocket(in, out, headers.get("sec-websocket-key"));
                return;
            }
            byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
            new DataInputStream(in).readFully(body);
            String text = new String(body, "UTF-8");
            String deviceId = query.get("deviceId");
            String answer = null;
            if (path.equals("/device")) {
                answer = _services.allocate(_gson.fromJson(text, Map.class));
            } else if (path.equals("/content")) {
                answer = _services.storeContent(body);
            } else if ((path.equals("/send") || path.equals("/receive")) && _services.connect(deviceId, query.get("deviceSid"))) {
                List<String> envelopes = new ArrayList<String>();
                String reply = path.equals("/send") ? _services.handle(deviceId, _gson.fromJson(text, Map.class)) : null;
                if (reply != null) {
                    envelopes.add(reply);
                } else if (path.equals("/receive")) {
                    envelopes = _services.drain(deviceId);
                }
                answer = envelopes.isEmpty() ? "OK" : "{\"envelopes\":[" + String.join(",", envelopes) + "]}";
            }
            byte[] bytes = (answer != null ? answer : "Not Found").getBytes("UTF-8");
            out.write(((answer != null ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: application/json"
                    + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            // the peer went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** The websocket of one device: an ack for each packet, settings after start, replies. */
    @SuppressWarnings("unchecked")
    private void websocket(InputStream in, OutputStream out, String key) throws Exception {
        String accept = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest((key + MAGIC_GUID).getBytes("UTF-8")));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes("UTF-8"));
        out.flush();
        String deviceId = null;
        try {
            for (String text = readFrame(in); text != null; text = readFrame(in)) {
                Map<String, Object> packet = _gson.fromJson(text, Map.class);
                sendFrame(out, _gson.toJson(Services.map("kind", "ack", "id", packet.get("id"))));
                Map<String, Object> data = (Map<String, Object>) packet.get("data");
                if ("start".equals(packet.get("kind"))) {
                    if (!_services.connect((String) data.get("deviceId"), (String) data.get("deviceSid"))) {
                        sendFrame(out, "{\"kind\":\"error\",\"data\":{\"message\":\"Unknown device\"}}");
                        continue;
                    }
                    deviceId = (String) data.get("deviceId");
                    _websockets.put(deviceId, out);
                    sendFrame(out, "{\"kind\":\"settings\",\"data\":{\"heartbeatInterval\":10000,\"heartbeatTimeout\":30000}}");
                    flush(deviceId);
                } else if ("data".equals(packet.get("kind")) && deviceId != null) {
                    String reply = _services.handle(deviceId, data);
                    if (reply != null) {
                        sendFrame(out, "{\"kind\":\"data\",\"data\":{\"envelope\":" + reply + "}}");
                    }
                }
            }
        } finally {
            if (deviceId != null && _websockets.remove(deviceId, out)) {
                _services.setConnected(deviceId, false);
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            line.write(b);
        }
        return line.toString("UTF-8").replace("\r", "");
    }

    /** Reads a client's (masked) text message; null when the socket closes. */
    private static String readFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int first = in.read();
            int second = in.read();
            // A close frame (opcode 8) ends the read with no close frame sent back, although RFC
            // 6455 has the other end answer a close with a close.
            if (first < 0 || second < 0 || (first & 0x0F) == 8) {
                return null;
            }
            long length = second & 0x7F;
            if (length == 126) {
                length = data.readUnsignedShort();
            } else if (length == 127) {
                length = data.readLong();
            }
            byte[] mask = new byte[4];
            if ((second & 0x80) != 0) {
                data.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            data.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            // Ping frames (opcode 9) are skipped with no pong in reply, unlike a server that
            // follows RFC 6455, which answers each ping.
            if ((first & 0x0F) <= 2) {
                message.write(payload);
                if ((first & 0x80) != 0) {
                    return message.toString("UTF-8");
                }
            }
        }
    }

    /** Sends an unmasked text frame, in one write. */
    private static void sendFrame(OutputStream out, String text) {
        try {
            byte[] payload = text.getBytes("UTF-8");
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x81);
            if (payload.length <= 125) {
                frame.write(payload.length);
            } else if (payload.length <= 65535) {
                frame.write(126);
                frame.write(payload.length >> 8);
                frame.write(payload.length & 0xFF);
            } else {
                frame.write(127);
                for (int i = 7; i >= 0; i--) {
                    frame.write((int) ((long) payload.length >> (8 * i)) & 0xFF);
                }
            }
            frame.write(payload);
            synchronized (out) {
                out.write(frame.toByteArray());
                out.flush();
            }
        } catch (IOException e) {
            // the device went away; its socket's reader ends the session
        }
    }
}
