package io.sencha.messaging;

import com.google.gson.Gson;

import io.sencha.Config;
import io.sencha.Io;
import io.sencha.util.Callback;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of the transports that carry envelopes between this device and
 * the Sencha.io services. Handlers are kept under the corr-id of the
 * envelope they wait a reply for; listeners under a service name.
 */
public abstract class AbstractTransport {

    protected Config _config;
    protected Gson _gson;
    protected Map<String, Callback> _envelopeHandlers;
    private Map<String, Callback> _listeners;

    public AbstractTransport(Config config) {
        this._config = config;
        this._gson = new Gson();
        // Only the handler map is synchronized; the listener map is a plain HashMap.
        this._envelopeHandlers = Collections.synchronizedMap(new HashMap<String, Callback>());
        this._listeners = new HashMap<String, Callback>();
    }

    public abstract void start();

    public abstract void stop();

    public abstract void send(Envelope envelope, Callback callback, boolean noCorrId);

    public abstract void subscribe(String serviceName, Callback callback);

    public abstract void unsubscribe(String serviceName, Callback callback);

    /** Sets the listener for envelopes of the given service that no handler waits for. */
    public void setListener(String serviceName, Callback listener) {
        _listeners.put(serviceName, listener);
    }

    /** Keeps the callback to run when the reply to the envelope comes. */
    public void linkEnvelopeHandler(Envelope envelope, Callback callback) {
        // An envelope without a corr-id gets no handler, so its reply can only reach a listener or
        // the PubSub.
        if (envelope.getCorrID() != null) {
            _envelopeHandlers.put(envelope.getCorrID(), callback);
        }
    }

    /** Hands each received envelope to its handler, its service's listener or the PubSub. */
    public void invokeEnvelopeHandlers(List<Object> envelopes) {
        for (Object o : envelopes) {
            // Each element must be a Map of envelope fields; any other object fails the cast.
            Envelope envelope = new Envelope((Map<String, Object>)o);
            Callback handler = _envelopeHandlers.get(envelope.getCorrID());
            Callback listener = _listeners.get(envelope.getService());
            // A handler waiting on the corr-id wins over the service's listener. The handler gets
            // null as its first argument, while a listener gets the envelope's "from". The handler
            // is not removed here, so it stays under its corr-id after running.
            if (handler != null) {
                handler.block(null, envelope);
            } else if (listener != null) {
                listener.block(envelope.get("from"), envelope);
            } else {
                Io.messaging.getPubSub().handleIncoming(envelope);
            }
        }
    }

    public void sendToService(String serviceName, Map<String, Object> message, Callback callback) {
        send(new Envelope(serviceName, message), callback, false);
    }

    public void sendToDevice(String deviceId, Map<String, Object> message, Callback callback) {
        // The message is copied first, so the caller's own map is not the one handed to the
        // envelope that gets the "to" field.
        Envelope envelope = new Envelope("CourierService", new HashMap<String, Object>(message));
        envelope.put("to", deviceId);
        send(envelope, callback, false);
    }
}
