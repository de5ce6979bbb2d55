/*
 * Represents a remote Ext.io.User and keeps the process's signed-in user in a static cache.
 * Registration and authentication go through the current group and store the returned user in that
 * cache. getCurrent reads the user id and session id from the shared id store and, on first use,
 * loads the user and subscribes to its personal channel. Messaging both publishes and subscribes
 * on a channel named from the user id. Password change, logout, presence and store lookup are
 * synchronous calls to remote services.
 */
package io.sencha;

import io.sencha.messaging.AuthenticationException;
import io.sencha.messaging.Envelope;
import io.sencha.messaging.RegistrationException;
import io.sencha.messaging.ServiceException;
import io.sencha.naming.IDStore;
import io.sencha.object.IoObject;
import io.sencha.util.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class User extends IoObject {

    /**
     * Static cache written by register, authenticate and getCurrent. logout removes the id store
     * entries but does not reset this field.
     */
    private static User currentUser;

    public static final String USER_CLASS = "Ext.io.User";

    /**
     * Set by the data constructor to the same Users/ prefix plus id that getUserChannelName
     * builds.
     */
    private String _userChannelName;

    public User() { }

    public User(String id, Map<String, Object> data) {
        super(USER_CLASS, id, data);
        _userChannelName = "Users/"+id;
    }


    /**
     * The cache is overwritten only after the group call returns, so a thrown exception leaves the
     * previous current user in place.
     */
    public static User register(String username, String password, String email) throws RegistrationException, ServiceException {
        currentUser = Io.getCurrentGroup().register(username, password, email);
        return currentUser;
    }


    /**
     * Like register, this replaces the cached user only on success. The lookup is by email, not
     * username.
     */
    public static User authenticate(String email, String password) throws AuthenticationException, ServiceException {
        currentUser = Io.getCurrentGroup().authenticate(email, password);
        return currentUser;
    }


    public static List<User> find(String query) throws ServiceException {
        return Io.getCurrentGroup().findUsers(query);
    }


    /**
     * Both the user id and the session id must be in the id store, and they are checked in that
     * order. An id without a session therefore reports not authenticated. The remote load and
     * channel subscription happen only while the cache is empty, and later calls return the cached
     * object.
     */
    public static User getCurrent() throws ServiceException {
        IDStore idStore = Io.idStore;
        String userId = idStore.getId("user");
        String userSid = idStore.getSID("user");

        if (userId == null) {
            throw new RuntimeException("No current user");
        }
        if (userSid == null) {
            throw new RuntimeException("User not authenticated");
        }
        if (currentUser == null) {
            // If the load returns null nothing is cached and no subscription is made, so the next
            // call tries the load again.
            currentUser = (User) IoObject.getObject(USER_CLASS, userId);
            // start listening on the user's channel once it is loaded
            if (currentUser != null) {
                currentUser.receive();
            }
        }
        return currentUser;
    }


    public static User get(String id) throws ServiceException {
        return (User)IoObject.getObject(USER_CLASS, id);
    }


    /**
     * Arguments are positional: user id, then old password, then new password. The reply is not
     * inspected here.
     */
    public void changePassword(String oldPass, String newPass) throws ServiceException {
        ArrayList<Object> callParams = new ArrayList<Object>();
        callParams.add(getId());
        callParams.add(oldPass);
        callParams.add(newPass);

        Proxy  groupManager = Io.messaging.getService("GroupManager");
        groupManager.callSynchronous("subscriber",  "changePassword", callParams);
    }


    public List<Device> getDevices() throws ServiceException {
        List<IoObject> objects = getRelatedObjects("Ext.io.Device", null);
        ArrayList<Device> devices = new ArrayList<Device>();
        for (IoObject ioo:objects) {
            devices.add((Device)ioo);
        }
        return devices;
    }


    public Group getGroup() throws ServiceException {
        return (Group)getRelatedObject("Ext.io.Group", null, null);
    }


    /**
     * Publishes on the per-user channel, the same one that receive subscribes to.
     */
    public void send(Envelope message) throws ServiceException {
        Io.messaging.getPubSub().publish(getUserChannelName(), getChannelId(), message);
    }


    public String getUserChannelName() {
        return "Users/"+_id;
    }


    /**
     * The listener ignores its error argument. It casts each payload to a map and hands it,
     * wrapped as an Envelope, to the pub-sub incoming handler.
     */
    public void receive() throws ServiceException {
        Callback receiveListener = new Callback() {
            @Override
            public void block(Object error, Object envelope) {
                Io.messaging.getPubSub().handleIncoming(new Envelope((Map<String, Object>)envelope));
            }
        };
        Io.messaging.getPubSub().subscribe(getUserChannelName(), getChannelId(), receiveListener);
    }


    /**
     * The finally block removes the session id and user id even when the group lookup or the
     * remote logout throws. A later getCurrent then fails its id check.
     */
    public void logout() throws ServiceException {
        try {
            ArrayList<Object> args = new ArrayList<Object>();
            HashMap<String, Object> logoutParam = new HashMap<String, Object>();
            logoutParam.put("groupId", io.sencha.Group.getCurrent().getId());
            args.add(logoutParam);

            Proxy proxy = Io.messaging.getService("GroupManager");
            proxy.callSynchronous("subscriber", "logoutUser", args);
        } finally {
            Io.idStore.remove("user", "sid");
            Io.idStore.remove("user", "id");
        }
    }


    /**
     * The service returns the flag as a string in the result's value entry. parseBoolean gives
     * true only for "true" in any case, and false for null or any other text.
     */
    public boolean isConnected() throws ServiceException {
        Proxy presenceService = Io.messaging.getService("PresenceService");
        ArrayList<Object> callParams = new ArrayList<Object>();
        callParams.add(_id);

        Envelope envelope = presenceService.callSynchronous("subscriber", "isConnectedUser", callParams);
        return Boolean.parseBoolean((String)envelope.getResult().get("value"));
    }


    /**
     * The naming RPC receives this user's id and a map naming the store. A Store is then built
     * locally from the reply's _key as id and its data entry as fields, with no further fetch.
     */
    public Store getStore(String name) throws ServiceException {
        Proxy namingRpc = Io.messaging.getNamingRpc();
        ArrayList<Object> callparams = new ArrayList<Object>();
        callparams.add(_id);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("name", name);
        callparams.add(params);

        Envelope envelope = namingRpc.callSynchronous("subscriber", "getStore", callparams);

        return (Store)IoObject.createIoObject(Store.STORE_CLASS, (String)envelope.getValue().get("_key"), (Map<String, Object>)envelope.getValue().get("data"));
    }


    public List<Store> findStores(String query) throws ServiceException {
        List<IoObject> objects = findRelatedObjects(Store.STORE_CLASS, null, null, query);
        ArrayList<Store> stores = new ArrayList<Store>();
        for (IoObject ioo:objects) {
            stores.add((Store)ioo);
        }
        return stores;
    }


    public List<Store> getStores() throws ServiceException {
        List<IoObject> objects = getRelatedObjects(Store.STORE_CLASS, null);
        ArrayList<Store> stores = new ArrayList<Store>();
        for (IoObject ioo:objects) {
            stores.add((Store)ioo);
        }
        return stores;
    }


    public void sendToConnectedDevices(Map<String, Object> message) throws ServiceException {
        // The query connected: true limits delivery to devices reported as connected. Sends happen
        // one device at a time, and an exception stops the remaining sends.
        List<IoObject> devices = findRelatedObjects("Ext.io.Device", null, null, "connected: true");
        for (IoObject device:devices) {
            ((Device)device).send(message);
        }
    }


    /**
     * Returns null when username is absent or holds a value that is not a string.
     */
    public String getName() {
        Object username = _data.get("username");
        if (username != null && username instanceof String) {
            return (String)username;
        }
        return null;
    }
}
