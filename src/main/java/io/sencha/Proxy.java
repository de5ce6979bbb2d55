package io.sencha;

import io.sencha.messaging.Envelope;
import io.sencha.messaging.Rpc;
import io.sencha.messaging.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dispatches synchronous calls to an rpc service.
 */
public class Proxy {
    private String _name;
    private Map<String, Object> _descriptor;
    private Rpc _rpc;

    /**
     * Rejects any descriptor whose "kind" is not the string "rpc".
     */
    public Proxy(String name, Map<String,Object> descriptor, Rpc rpc) {
        _name = name;
        _descriptor = descriptor;

        // Check that it is an rpc service description
        Object kindObj = _descriptor.get("kind");
        if (kindObj != null && kindObj instanceof String) {
            if (((String)kindObj).compareTo("rpc") != 0) {
                throw new RuntimeException("Proxy is only compatible with rpc services");
            }
        } else {
            throw new RuntimeException("Invalid service description: missing service attribute 'kind'");
        }

        _rpc = rpc;
    }

    /**
     * Returns a list of methods for this service
     *
     * @return A list of the service's methods.
     */
    public List<String> getMethods() {
        return (List<String>)_descriptor.get("methods");
    }

    /**
     * Returns the given service's descriptor
     *
     * @param serviceName - The service name
     * @return The descriptor for the given service
     */
    public Map<String, Object> getServiceDescriptor(String serviceName) throws ServiceException {
        ArrayList<Object> arr = new ArrayList<Object>();
        arr.add(serviceName);
        // The version comes from ServiceDefinitions; a service without an entry sends null.
        arr.add(ServiceDefinitions.serviceVersions.get(serviceName));

        return callSynchronous("subscriber", "getServiceDescriptor", arr).getValue();
    }

    /**
     * Calls the given method on this service.
     *
     * @param style - The name of the style to use.
     * @param method - The name of the method to call.
     * @param args - The args to be passed to the method
     * @return Object representing the response from the service.
     */
    public Envelope callSynchronous(String style, String method, List<Object> args) throws ServiceException {
        // Any status other than "success" becomes a ServiceException carrying the server's error
        // object, so callers only ever receive successful envelopes.
        Envelope envelope = (Envelope)_rpc.callSynchronous(_name, style, method, args);
        String status = envelope.getStatus();
        if (status.equals("success")) {
            return envelope;
        } else {
            String statusMessage = status + ": " + envelope.getError().get("message");

            ServiceException se = new ServiceException(_name + " responded to method " + method + " with status (" + statusMessage + ")");
            se.setErrorObject(envelope.getError());

            // This function is synchronous so the error is just
            // thrown.
            throw se;
        }
    }
}
