/*
 * Routes channel messages and other server pushes to local handlers, and sends channel requests
 * through a shared transport. Outgoing requests are maps naming ChannelService together with the
 * device id, session ids and service version, wrapped in an Envelope and passed to the transport's
 * send. Incoming envelopes reach handleIncoming, which picks a target by the envelope's service: a
 * per-channel callback kept in _channelCallbackMap, a registered naming-event object, or every
 * device listener. subscribe installs the transport listener that feeds ChannelService envelopes
 * into handleIncoming.
 */
package io.sencha.messaging;

import io.sencha.Io;
import io.sencha.ServiceDefinitions;
import io.sencha.object.IoObject;
import io.sencha.util.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PubSub {

    private AbstractTransport _transport;
    /**
     * Maps a channel name to its subscriber; there is one callback per channel, so a second
     * subscribe to the same channel replaces the first.
     */
    private Map<String, Callback> _channelCallbackMap;
    /**
     * Listeners for CourierService messages; a listener added twice is called twice, and each
     * removal takes out one entry.
     */
    private List<Callback> _deviceListeners;
    public PubSub (AbstractTransport transport) {
        this._transport = transport;
        this._channelCallbackMap = new HashMap<String, Callback>();
        this._deviceListeners = new ArrayList<Callback>();
    }

    public void handleIncoming (Envelope envelope) {
        Io.debug("Handling incoming envelope through PubSub...");
        Map<String, Object> message = envelope.getMessage();

        if (envelope.getService().equals("ChannelService")) {
            Io.debug("...it's a channel message");
            // The channel name is the message's "queue" value, the same key that publish and
            // subscribe write.
            String channelName = (String)message.get("queue");
            if (channelName != null && this._channelCallbackMap.get(channelName) != null) {
                Callback block = this._channelCallbackMap.get(channelName);
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>)envelope.getMessage().get("data");
                String from = (String) envelope.get("from");
                Io.debug("...sending it to a handler");
                // The handler gets the sender as its first argument and the message's "data" map
                // as its second, not an error/result pair.
                block.block(from, data);
            } else {
                Io.warn("Received a message, but mot listening to messages on channel : " + channelName);
            }

        } else if (envelope.getService().equals("NamingEventService")) {
            Io.debug("...it's a naming event");
            String eventName = (String)message.get("eventName");
            String objectClass = (String)message.get("objectClass");
            String objectId = (String)message.get("objectId");

            // Events without an objectId are dropped without a log.
            if (objectId != null) {
                IoObject namingEventObject = Io.getNamingEventRegisteredObject (objectId);

                if (namingEventObject != null) {
                    // Only update events change the object, with the new field values taken from
                    // the message's "data" map.
                    if (eventName.equals("update")) {
                        Io.debug("..updating object with remote changes");
                        @SuppressWarnings("unchecked")
                        Map<String, Object> newData = (Map<String, Object>)message.get("data");
                        namingEventObject.remoteUpdate(newData);
                    } else {
                        Io.warn("Received unhandled event (" + eventName + ") for object (" + objectId + ")");
                    }
                } else {
                    Io.warn("Received event (" + eventName + ") for unknown object (" + objectId + ")");
                }
            }

        } else if (envelope.getService().equals("CourierService")) {
            Io.debug("...it's a device message");
            if (_deviceListeners != null && _deviceListeners.size() > 0) {
                // Iterates over a copy, so a listener can add or remove listeners during dispatch
                // without breaking the loop; each listener gets null and the whole message.
                for (Callback c : new ArrayList<Callback>(this._deviceListeners)) {
                    Io.debug("...sending it to a handler");
                    c.block(null, message);
                }
            } else {
                Io.warn("No listeners for device message (" + envelope.toString() + ")");
            }
        } else {
            Io.warn("PubSub Message of Unknown Type Received : " + envelope.toString());
        }
    }

    public void addDeviceListener (Callback listener) {
        this._deviceListeners.add(listener);
    }

    public void removeDeviceListener (Callback listener) {
        this._deviceListeners.remove(listener);
    }

    /**
     * Builds {service: ChannelService, msg: {api: publish, queue, qKey, data}, from, sv,
     * deviceSid, userSid} and sends it; the outcome is only logged by the callback below.
     */
    public void publish (String channelName, String qKey, Map<String, Object> data) throws ServiceException {
        HashMap<String, Object> sendObj = new HashMap<String, Object>();
        sendObj.put("service", "ChannelService");

        HashMap<String, Object> msgDict = new HashMap<String, Object>();
        msgDict.put("api", "publish");
        msgDict.put("queue", channelName);
        msgDict.put("qKey", qKey);
        msgDict.put("data", data);
        sendObj.put("msg", msgDict);

        sendObj.put("from", Io.idStore.getId("device"));
        sendObj.put("sv", ServiceDefinitions.serviceVersions.get("ChannelService"));
        sendObj.put("deviceSid", Io.idStore.getSID("device"));
        sendObj.put("userSid", Io.idStore.getSID("user"));

        Callback publishCallback = new Callback() {
            public void block (Object error, Object result) {
                if (error == null) {
                    Io.debug("Successfully Published Message");
                } else {
                    Io.error("Publish failed (" + error + ")");
                }
            }
        };
        // Passes true for noCorrId, where subscribe and unsubscribe pass false.
        this._transport.send(new Envelope(sendObj), publishCallback, true );
    }

    public void subscribe (String channelName, String qKey, Callback subscriptionListener) throws ServiceException {
        // Wraps the raw map handed over by the transport in an Envelope and routes it through
        // handleIncoming; the first argument is ignored.
        Callback receiveCallback = new Callback() {
            public void block (Object from, Object envelope) {
                handleIncoming(new Envelope((HashMap<String, Object>)envelope));
            }
        };

        this._transport.setListener("ChannelService", receiveCallback);
        // Stored before the request is sent, so the handler is already in place if a message for
        // the channel arrives right after subscribing.
        this._channelCallbackMap.put(channelName, subscriptionListener);

        HashMap<String, Object> msgDict = new HashMap<String, Object>();
        msgDict.put("api", "subscribe");
        msgDict.put("queue", channelName);
        msgDict.put("qKey", qKey);

        HashMap<String, Object> sendDict = new HashMap<String, Object>();
        sendDict.put("service", "ChannelService");
        sendDict.put("from", Io.idStore.getId("device"));
        sendDict.put("sv", ServiceDefinitions.serviceVersions.get("ChannelService"));
        sendDict.put("deviceSid", Io.idStore.getSID("device"));
        sendDict.put("userSid", Io.idStore.getSID("user"));
        sendDict.put("msg", msgDict);

        // Only success is logged; an error passed here is ignored.
        Callback subscribeCallback = new Callback() {
            public void block (Object error, Object result) {
                if (error == null) {
                    Io.debug("Successfully Subscribed");
                }
            }
        };
        this._transport.send(new Envelope(sendDict), subscribeCallback, false );
    }

    public void unsubscribe (String channelName, String qKey) throws ServiceException {
        // The local handler goes first, so messages still arriving for the channel are logged as
        // unhandled instead of dispatched.
        this._channelCallbackMap.remove(channelName);

        HashMap<String, Object> msgDict = new HashMap<String, Object>();
        msgDict.put("api", "unsubscribe");
        msgDict.put("queue", channelName);
        msgDict.put("qKey", qKey);

        HashMap<String, Object> sendDict = new HashMap<String, Object>();
        sendDict.put("service", "ChannelService");
        sendDict.put("from", Io.idStore.getId("device"));
        sendDict.put("sv", ServiceDefinitions.serviceVersions.get("ChannelService"));
        sendDict.put("deviceSid", Io.idStore.getSID("device"));
        sendDict.put("userSid", Io.idStore.getSID("user"));
        sendDict.put("msg", msgDict);

        Callback unsubscribeCallback = new Callback() {
            public void block (Object error, Object result) {
                if (error == null) {
                    Io.debug("Successfully Unsubscribed");
                }
            }
        };

        this._transport.send(new Envelope(sendDict), unsubscribeCallback, false );
    }

}
