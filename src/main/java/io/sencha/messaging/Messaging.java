/*
 * Builds one transport from the Config, polling or websocket, and puts an Rpc and a PubSub on that
 * same transport instance. Service proxies are made on demand from the Naming descriptor, cached
 * by name and bound to the shared Rpc. Content uploads skip the transport and post straight to the
 * content service url through DeviceAllocator's HTTP helper.
 */
package io.sencha.messaging;

import io.sencha.Config;
import io.sencha.Proxy;
import io.sencha.naming.Naming;
import io.sencha.websocket.WebsocketTransport;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.InputStreamEntity;

/**
 * Holds the transport that the Config names, the rpc and pub/sub layers on
 * it, and a Proxy for each service used.
 */
public class Messaging {

    private Config _config;
    private Naming _naming;
    private AbstractTransport _transport;
    private Rpc _rpc;
    private PubSub _pubSub;
    private Map<String, Proxy> _services = new HashMap<String, Proxy>();

    public Messaging(Config config, Naming naming) {
        this._config = config;
        this._naming = naming;
        // Any transport type other than Polling falls to the websocket transport.
        if (config.getTransportType() == Config.TransportType.Polling) {
            this._transport = new PollingTransport(config);
        } else {
            this._transport = new WebsocketTransport(config);
        }
        // Both layers take the transport chosen above, so they must be built after it.
        this._rpc = new Rpc(this._transport);
        this._pubSub = new PubSub(this._transport);
    }

    public AbstractTransport getTransport() {
        return _transport;
    }

    public Rpc getRpc() {
        return _rpc;
    }

    public PubSub getPubSub() {
        return _pubSub;
    }

    /** Returns the Proxy of the named service, loading its descriptor the first time. */
    public synchronized Proxy getService(String name) throws ServiceException {
        // Synchronized so concurrent callers for one name share a single Proxy and descriptor
        // lookup.
        Proxy proxy = _services.get(name);
        // If the descriptor lookup throws, nothing is cached, so a later call tries again.
        if (proxy == null) {
            proxy = new Proxy(name, _naming.getServiceDescriptor(name), _rpc);
            _services.put(name, proxy);
        }
        return proxy;
    }

    public Proxy getNamingRpc() throws ServiceException {
        return getService("NamingRpcService");
    }

    /** Uploads content to the content service; the answer holds its "reference". */
    public Map<String, Object> sendContent(String name, long length, String appId, String ftype, InputStream content) throws ServiceException {
        try {
            String url = _config.getCsUrl() + "/content?name=" + URLEncoder.encode(name, "UTF-8")
                    + "&appId=" + URLEncoder.encode(appId, "UTF-8") + "&ftype=" + URLEncoder.encode(ftype, "UTF-8");
            return DeviceAllocator.post(url, new InputStreamEntity(content, length));
        } catch (UnsupportedEncodingException uee) {
            // The JVM must support UTF-8, so this path is not expected; it is rethrown unchecked.
            throw new RuntimeException(uee.toString());
        }
    }
}
