/*
 * Tests watching of naming objects. A watched App hears updates made both by a peer process and by
 * this device, and stops hearing them after ignore. A watched peer Device reports its
 * disconnection. A destroyed Group can no longer be fetched. Both callbacks write tagged strings
 * ("update <text>" and "connected <flag>") into one queue, so the test can check the order of
 * events by polling in turn.
 */
package io.sencha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import io.sencha.messaging.ServiceException;
import io.sencha.util.Callback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** Naming objects: watched changes, presence, destroy. */
public class IoObjectTest {

    @ClassRule
    public static ServerRule _server = new ServerRule();
    private static App _app;
    /**
     * Both callbacks share this queue; polling it with a timeout keeps a missing event from
     * hanging the test.
     */
    private final BlockingQueue<Object> _events = new LinkedBlockingQueue<Object>();
    private final Callback _onUpdate = new Callback() {
        public void block(Object object, Object data) {
            _events.add("update " + ((Map<?, ?>) data).get("text"));
        }
    };
    private final Callback _onPresence = new Callback() {
        public void block(Object object, Object connected) {
            _events.add("connected " + connected);
        }
    };

    @BeforeClass
    public static void setUp() throws Exception {
        _app = IoTest.bootNewApp(_server.url, "Watched");
    }

    @Test
    public void updatesOfAWatchedObjectReachTheUpdateCallback() throws Exception {
        App watched = App.get(_app.getId());
        watched.watch(_onUpdate, _onPresence);
        Peer peer = Peer.start(_server.url, _app.getId(), "Websocket");
        peer.call("update-app " + _app.getId() + " fromPeer");
        assertEquals("update fromPeer", _events.poll(10, TimeUnit.SECONDS));
        // The watched object itself now holds the new attribute, not just the data passed to the
        // callback.
        assertEquals("fromPeer", watched.getAttribute("text"));

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("text", "fromHere");
        App.get(_app.getId()).update(data);
        assertEquals("update fromHere", _events.poll(10, TimeUnit.SECONDS));

        watched.ignore();
        App.get(_app.getId());
        peer.call("update-app " + _app.getId() + " unseen");
        // A null after two seconds shows that ignore stopped the updates.
        assertNull(_events.poll(2, TimeUnit.SECONDS));
        peer.quit();
    }

    @Test
    public void presenceFollowsTheDevicesConnection() throws Exception {
        Peer peer = Peer.start(_server.url, _app.getId(), "Websocket");
        Device.get(peer.deviceId).watch(_onUpdate, _onPresence);
        Device.get(peer.deviceId);
        peer.quit();
        // When the peer quits, the update callback fires with data that has no "text", which
        // prints as "update null". The presence callback then reports false.
        assertEquals("update null", _events.poll(10, TimeUnit.SECONDS));
        assertEquals("connected false", _events.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void destroyRemovesTheObject() throws Exception {
        // The group is created only so that it can be destroyed.
        Group group = Developer.authenticate("dev", "secret").getTeams(true).get(0).createGroup(DeveloperTest.named("Temp"));
        group.destroy();
        try {
            Group.get(group.getId());
            fail("still there");
        } catch (ServiceException se) {
            // Fetching the group by id after destroy gives the OBJECT_NOT_FOUND code.
            assertEquals("OBJECT_NOT_FOUND", se.getErrorObject().get("code"));
        }
    }
}
