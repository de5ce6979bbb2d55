/*
 * Resolves a named channel in the current app to its server-side record, then forwards publish,
 * subscribe and unsubscribe to the shared pub-sub layer. The constructor must run initConfig
 * first. initConfig builds the qualified channel name from the app id and fetches the channel's
 * key. It reuses a config cached in Io.idStore, or asks AppService's getChannel and caches the
 * reply. Later calls pass that qualified name and key together.
 */
package io.sencha;

import io.sencha.messaging.Envelope;
import io.sencha.messaging.ServiceException;
import io.sencha.object.IoObject;
import io.sencha.util.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Channel extends IoObject
{
    private String _name;
    private String _channelName;
    private boolean _subscribeOnStart;
    private ArrayList<Store> _boundStores;

    public static final String CHANNEL_CLASS = "Ext.io.Channel";

    public Channel()
    {
        super();
    }

    /**
     * The name and bound-store list are set before initConfig runs, because initConfig reads
     * _name. A ServiceException is logged and rethrown, so the constructor returns no channel on
     * failure.
     */
    public Channel(String name) throws ServiceException
    {
        _name = name;
        _boundStores = new ArrayList<Store>();
        // Fetch the channel config
        try
        {
            Map<String, Object> config = this.initConfig();
            _id = (String) config.get("_key");
            Map<String, Object> data = (Map<String, Object>) config.get("data");
            name = (String) data.get("name");
        }
        catch (ServiceException se)
        {
            Io.error("Unable to create channel due to Service Exception (" + se.toString() + ")");
            throw se;
        }
    }

    /**
     * Builds a new Channel on each call, so each call goes through initConfig and may reach either
     * the cache or the server.
     */
    public static Channel get(String name) throws ServiceException
    {
        return new Channel(name);
    }

    /**
     * Finds Channels for the current App.
     * 
     * @param query
     *            the query
     * @return the channels
     * @throws ServiceException
     */
    public static List<Channel> find(String query) throws ServiceException
    {
        return App.getCurrent().findChannels(query);
    }

    /**
     * For app id "a1" and name "chat", the qualified name is "a1.chat" and the cache key is
     * "channel-a1.chat". A reply whose status is anything other than "success" throws instead of
     * being cached.
     */
    private Map<String, Object> initConfig() throws ServiceException
    {
        String appId = Io.idStore.getId("app");
        _channelName = appId + "." + _name;

        Map<String, Object> channelConfig = Io.idStore.getObjectConfig("channel-" + _channelName);
        if (channelConfig == null)
        {
            Proxy appService = Io.messaging.getService("AppService");
            ArrayList<Object> params = new ArrayList<Object>();
            params.add(appId);
            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("name", _channelName);
            params.add(param);

            Envelope result = appService.callSynchronous("subscriber", "getChannel", params);
            if (result.getStatus().equals("success"))
            {
                Io.idStore.setObjectConfig("channel-" + _channelName, result.getValue());
                return result.getValue();
            }
            else
            {
                throw new ServiceException();
            }
        }
        else
        {
            return channelConfig;
        }
    }

    public void publish(Map<String, Object> message) throws ServiceException
    {
        // Relies on the qualified name and key set during construction.
        Io.messaging.getPubSub().publish(_channelName, this.getId(), message);
    }

    public void subscribe(Callback subscriptionListener) throws ServiceException
    {
        Io.messaging.getPubSub().subscribe(_channelName, this.getId(), subscriptionListener);
    }

    public void unsubscribe() throws ServiceException
    {
        Io.messaging.getPubSub().unsubscribe(_channelName, this.getId());
    }
}
