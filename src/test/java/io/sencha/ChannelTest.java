package io.sencha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.sencha.util.Callback;
import ioserver.IoServer;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChannelTest {

    private static IoServer _server;
    private static String _url;
    private static App _app;

    @BeforeClass
    public static void start() throws Exception {
        _server = new IoServer(0, "dev:secret:Team1");
        _url = "http://127.0.0.1:" + _server.getPort();
        _app = IoTest.bootNewApp(_url, "Chat");
    }

    @AfterClass
    public static void stop() throws Exception {
        Io.shutdown();
        _server.close();
    }

    @Test
    public void aPublishedMessageReachesTheSubscribers() throws Exception {
        final BlockingQueue<Object[]> received = new LinkedBlockingQueue<Object[]>();
        Channel room = Io.getChannel("room");
        room.subscribe(new Callback() {
            public void block(Object from, Object data) {
                received.add(new Object[] { from, data });
            }
        });
        assertEquals(1, Channel.find(null).size());

        Peer peer = Peer.start(_url, _app.getId(), "Websocket");
        peer.call("publish room hello");
        Object[] message = received.poll(10, TimeUnit.SECONDS);
        assertEquals(peer.deviceId, message[0]);
        assertEquals("hello", ((Map<?, ?>) message[1]).get("text"));
        assertEquals(room.getId(), Channel.find(null).get(0).getId());

        room.unsubscribe();
        Channel.find(null);
        peer.call("publish room again");
        assertNull(received.poll(2, TimeUnit.SECONDS));
        peer.quit();
    }
}
