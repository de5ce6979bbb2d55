/*
 * Checks publish and subscribe on a channel: this JVM subscribes to room while a second device of
 * the same app, started as a Peer over Websocket, publishes to it. The callback pushes each sender
 * and payload onto a queue so the test thread can wait for them with a timeout.
 */
package io.sencha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.sencha.util.Callback;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

public class ChannelTest {

    @ClassRule
    public static ServerRule _server = new ServerRule();
    private static App _app;

    @BeforeClass
    public static void setUp() throws Exception {
        _app = IoTest.bootNewApp(_server.url, "Chat");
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
        assertTrue(Channel.find("name: nothing").isEmpty());

        Peer peer = Peer.start(_server.url, _app.getId(), "Websocket");
        peer.call("publish room hello");
        // Waits up to ten seconds; the sender must be the peer's device id and the payload a map
        // whose text is hello.
        Object[] message = received.poll(10, TimeUnit.SECONDS);
        assertEquals(peer.deviceId, message[0]);
        assertEquals("hello", ((Map<?, ?>) message[1]).get("text"));
        assertEquals(room.getId(), Channel.find(null).get(0).getId());

        room.unsubscribe();
        Channel.find(null);
        peer.call("publish room again");
        // After unsubscribing, nothing may arrive within two seconds.
        assertNull(received.poll(2, TimeUnit.SECONDS));
        peer.quit();
    }
}
