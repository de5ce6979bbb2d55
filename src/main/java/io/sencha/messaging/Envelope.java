package io.sencha.messaging;

import com.google.gson.Gson;

import io.sencha.Io;
import io.sencha.ServiceDefinitions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A message to or from a service: the service name, the sender and its
 * session ids, and the message itself under "msg". A reply adds its
 * "status", "result" and "error".
 */
public class Envelope extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public Envelope() {
        super();
    }

    public Envelope(Map<String, Object> map) {
        super(map);
    }

    /** Builds the envelope of an rpc call, carrying the call id as its corr-id. */
    public Envelope(String service, String style, String method, List<Object> args, int callId) {
        this(service, new HashMap<String, Object>());
        getMessage().put("style", style);
        getMessage().put("method", method);
        getMessage().put("args", args);
        getMessage().put("corr-id", callId);
    }

    /** Builds an envelope of this device for the service. */
    Envelope(String service, Map<String, Object> msg) {
        put("service", service);
        put("msg", msg);
        put("from", Io.idStore.getId("device"));
        put("sv", ServiceDefinitions.serviceVersions.get(service));
        put("deviceSid", Io.idStore.getSID("device"));
        put("userSid", Io.idStore.getSID("user"));
    }

    public String getStatus() {
        return (String)get("status");
    }

    public Map<String, Object> getError() {
        return (Map<String, Object>)get("error");
    }

    public Map<String, Object> getResult() {
        return (Map<String, Object>)get("result");
    }

    public Map<String, Object> getValue() {
        return (Map<String, Object>)getResult().get("value");
    }

    public Map<String, Object> getMessage() {
        return (Map<String, Object>)get("msg");
    }

    public String getService() {
        return (String)get("service");
    }

    /** The corr-id of the message as the transports key their handlers: "1", "2", ... */
    public String getCorrID() {
        Object corrId = getMessage() != null ? getMessage().get("corr-id") : null;
        if (corrId instanceof Number) {
            return Integer.toString(((Number)corrId).intValue());
        }
        return (String)corrId;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
