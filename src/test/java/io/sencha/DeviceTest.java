/*
 * Checks that this process's device belongs to the app booted once in setUp and runs its deployed
 * version, and that messages sent to a device or to a user reach it. Every test shares that one
 * device and the static _app. The message tests register _listener, which puts the "text" of each
 * message it receives into _received, and then poll that queue with a timeout. A Peer running in
 * its own process plays a second device, so messages cross the server in both directions.
 */
package io.sencha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.sencha.util.Callback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** Devices, and the messages sent to devices and users. */
public class DeviceTest {

    @ClassRule
    public static ServerRule _server = new ServerRule();
    private static App _app;
    /**
     * The listener fills this queue on a messaging thread and the test thread drains it, so it is
     * a blocking queue polled with a timeout rather than a plain list.
     */
    private final BlockingQueue<Object> _received = new LinkedBlockingQueue<Object>();
    private final Callback _listener = new Callback() {
        public void block(Object error, Object message) {
            _received.add(((Map<?, ?>) message).get("text"));
        }
    };

    @BeforeClass
    public static void setUp() throws Exception {
        _app = IoTest.bootNewApp(_server.url, "Phones");
    }

    @Test
    public void theCurrentDeviceRunsTheDeployedVersion() throws Exception {
        Device device = Io.getCurrentDevice();
        assertEquals("Phones", Device.get(device.getId()).getApp().getName());
        assertEquals("1.0", Io.getCurrentVersion().getTag());
        // Device.find(null) is expected to return this device as its first entry.
        assertEquals(device.getId(), Device.find(null).get(0).getId());
        // Registering a user on this device makes that user the device's user, as the next line
        // checks.
        User joe = User.register("joe", "pw", "joe@example.com");
        assertEquals(joe.getId(), device.getUser().getId());
    }

    @Test
    public void deviceMessagesReachTheDeviceListeners() throws Exception {
        Io.messaging.getPubSub().addDeviceListener(_listener);
        Peer peer = Peer.start(_server.url, _app.getId(), "Polling");
        peer.call("send-device " + Io.getCurrentDevice().getId() + " hi");
        // If nothing arrives within 10 seconds, poll returns null and the assertion fails.
        assertEquals("hi", _received.poll(10, TimeUnit.SECONDS));

        Map<String, Object> message = new HashMap<String, Object>();
        message.put("text", "back");
        Device.get(peer.deviceId).send(message);
        // The peer prints each received message as "message " followed by the map's toString,
        // hence the exact "{text=back}".
        assertEquals("message {text=back}", peer.await("message "));

        Io.messaging.getPubSub().removeDeviceListener(_listener);
        peer.call("send-device " + Io.getCurrentDevice().getId() + " unheard");
        // Once the listener is removed, a two-second wait that yields null shows it no longer
        // hears messages, so a passing run takes at least two seconds here.
        assertNull(_received.poll(2, TimeUnit.SECONDS));
        peer.quit();
    }

    @Test
    public void userMessagesReachTheUsersDevices() throws Exception {
        Io.messaging.getPubSub().addDeviceListener(_listener);
        User amy = User.register("amy", "pw", "amy@example.com");
        amy.receive();
        assertTrue(amy.isConnected());

        Peer peer = Peer.start(_server.url, _app.getId(), "Websocket");
        // send-user and send-connected are two separate peer commands, and both must reach this
        // device, the one amy was registered on.
        peer.call("send-user " + amy.getId() + " hello");
        assertEquals("hello", _received.poll(10, TimeUnit.SECONDS));
        peer.call("send-connected " + amy.getId() + " hey");
        assertEquals("hey", _received.poll(10, TimeUnit.SECONDS));
        peer.quit();
        Io.messaging.getPubSub().removeDeviceListener(_listener);
    }
}
