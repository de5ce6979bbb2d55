package io.sencha;

import io.sencha.messaging.AuthStrategies;
import io.sencha.messaging.AuthenticationException;
import io.sencha.messaging.Envelope;
import io.sencha.messaging.RegistrationException;
import io.sencha.messaging.ServiceException;
import io.sencha.object.IoObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side model of an "Ext.io.Group" object. Registration, authentication and password
 * recovery go through the GroupManager service.
 */
public class Group extends IoObject {

    /**
     * Set only by setCurrent, which bootUp calls after a successful device allocation. It is null
     * until then.
     */
    private static Group currentGroup;
    public final static String GROUP_CLASS = "Ext.io.Group";

    public Group() { super(); }

    /** Instantiates a Group object with the given id and data. */
    public Group(String id, Map<String, Object> data) { 
        super(GROUP_CLASS, id, data);
    }

    /** Sets the current Group object on the Io object based on
     * server response data.
     * 
     * @param groupConfig - group information sent from the server.
     */
    static public void setCurrent(Map<String, Object> groupConfig) {
        // The server config carries the id under "_key" and the fields under "data".
        currentGroup = new Group( (String)groupConfig.get("_key"), (Map<String, Object>)groupConfig.get("data"));
    }   

    /** Returns the current Group object on the Io singleton. */
    static public Group getCurrent() throws ServiceException {
        return currentGroup;
    }

    /** Returns the Group object with the specified id.
     * @param id - group id.
     * @return Group object.
     */
    static public Group get(String id) throws ServiceException {
        return (Group)getObject(GROUP_CLASS, id);
    }

    /** Returns the App object that the group object belongs to. */
    public App getApp() throws ServiceException {
        return App.getCurrent();
    }

    /** Returns a list of User objects that belong to this group and that match the
     * given SQL like query.
     *
     * @param query - SQL like query, e.g. 'startsWith(passport,SC) AND GT(animals, 100)'.
     * @return List of User objects.
     */
    public List<User> findUsers(String query) throws ServiceException {
        // Each related object is cast to User, so an object of any other type throws
        // ClassCastException.
        List<IoObject> objectList = findRelatedObjects("Ext.io.User", null, null, query);
        ArrayList<User> userList = new ArrayList<User>();

        for(IoObject ioo : objectList) {
            userList.add((User)ioo);
        }

        return userList;
    }

    /** Returns a list of User objects that belong to this group. */
    public List<User> getUsers() throws ServiceException {
        List<IoObject> objectList = getRelatedObjects("Ext.io.User", null);
        ArrayList<User> userList = new ArrayList<User>();

        for(IoObject ioo: objectList) {
            userList.add((User)ioo);
        }
        return userList;
    }
    
    /** Registers a user with the group using the specified username,
     * password, and email, and stores the new user's id and sid.
     * @param username - Username of the user being registered.
     * @param password - Password of the user being registered.
     * @param email - Email address of the user being registered.
     * @return A user object.
     */
    public User register(String username, String password, String email) throws ServiceException, RegistrationException {

        Proxy groupManager = Io.messaging.getService("GroupManager");
        ArrayList<Object> callParams = new ArrayList<Object>();

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("username", username);
        params.put("password", password);
        params.put("email", email);

        Map<String, Object> callParam = new HashMap<String, Object>();

        // Credentials are nested under "authuser", together with this group's id and the provider
        // name.
        callParam.put("authuser", params);
        callParam.put("groupId", _id);
        callParam.put("provider", "senchaio");

        callParams.add(callParam);

        try {
        	Envelope envelope = groupManager.callSynchronous("subscriber", "registerUser", callParams);
        	Map<String, Object> value = envelope.getValue();
        	
        	String key = value.get("_key").toString();
        	Map<String, Object> data = (Map<String, Object>)value.get("data");
        	
        	// The new user becomes the current user: its id and session id are saved in the id
        	// store.
        	User user = new User(key, data);
        	// set current user in io
        	Io.idStore.setId("user", user.getId());
        	Io.idStore.setSID("user", (String)envelope.getResult().get("sid"));
        	return user;
        	
        } catch(ServiceException se) {
        	RegistrationException re = new RegistrationException(se.getMessage());
        	re.setErrorObject(se.getErrorObject());
        	throw re;
        }

    }

	/** Authenticates the user on this group using the senchaio strategy.
    *  @param email - User email or username.
    *  @param password - User password.
    *  @return A user object.
    */
    public User authenticate(String email, String password) throws ServiceException, AuthenticationException {
    	
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("password", password);
        // Delegates to the "senchaio" strategy and wraps its raw result in an Envelope so that the
        // value and sid can be read.
        Envelope results = new Envelope(AuthStrategies.strategies.get("senchaio").authenticate(this, params));

        User u = new User((String)results.getValue().get("_key"), (Map<String,Object>)results.getValue().get("data"));
        // Stores the user id, the session id and this group's id in the id store.
        Io.idStore.setId("user", u.getId());
        Io.idStore.setSID("user", (String)results.getResult().get("sid"));
        Io.idStore.setId("group", _id);

        return u;
    }

    /** Starts the process for a user to recover his/her user name or password
     * @param username or email of the user
     */
    public void recoverPassword(String username, String email) throws ServiceException {
        ArrayList<Object> callParams = new ArrayList<Object>();

        // Positional arguments: group id, then username and email.
        callParams.add(getId());
        callParams.add(username);
        callParams.add(email);

        Proxy groupManager = Io.messaging.getService("GroupManager");
        groupManager.callSynchronous("subscriber", "recoverPassword", callParams);
    }
    
    
    /** Terminates the password recovery process by reseting the password using the code from the start of the process.
     * @param username from the start of the process
     * @param code from the start of the process
     * @param newPass is the new password
     */
    public void resetPassword(String username, String code, String newPass) throws ServiceException {
        ArrayList<Object> callParams = new ArrayList<Object>();

        // Positional arguments: group id, username, recovery code, then new password.
        callParams.add(getId());
        callParams.add(username);
        callParams.add(code);
        callParams.add(newPass);

        Proxy groupManager = Io.messaging.getService("GroupManager");
        groupManager.callSynchronous("subscriber", "resetPassword", callParams);
    }


    /** Returns a list of strings containing the names of
     * authentication methods that are enabled for this group.
     * 
     * @return - List of Strings.
     */
    public List<String> getEnabledAuthMethods() {
        List<String> enabledMethods = new ArrayList<String>();
        
        // Each entry under "auth" maps a method name to a config map. Its "enabled" flag is
        // unboxed, so it must be present and must be a Boolean.
        Map<String,Object> authMethods = (Map<String,Object>)_data.get("auth");
        for (String authMethod : authMethods.keySet()) {
            Map<String,Object> authValue = (Map<String,Object>)authMethods.get(authMethod);

            if ((Boolean)authValue.get("enabled")) {
                enabledMethods.add(authMethod);
            }
        }
        return enabledMethods;
    }

    /** Returns the auth object from the group model.
     * 
     * @return - Map of auth config.
     */
    public Map<String, Object> getAuthConfiguration() {
        return (Map<String, Object>)_data.get("auth");
    }

    /** Returns a list of Store objects that belong to this group and that match the
     * given SQL like query.
     *
     * @param query - SQL like query, e.g. 'startsWith(name,Ten) AND GT(stock.current, 100)'.
     * @return List of Store objects.
     */
    public List<Store> findStores(String query) throws ServiceException {
        // Each related object is cast to Store, so an object of any other type throws
        // ClassCastException.
        List<IoObject> objectList = findRelatedObjects("Ext.io.Store", null, null, query);
        ArrayList<Store> storeList = new ArrayList<Store>();

        for(IoObject ioo : objectList) {
            storeList.add((Store)ioo);
        }

        return storeList;
    }

    /** Returns a list of Store objects that belong to this group. */
    public List<Store> getStores() throws ServiceException {
        List<IoObject> objectList = getRelatedObjects("Ext.io.Store", null);
        ArrayList<Store> storeList = new ArrayList<Store>();

        for(IoObject ioo: objectList) {
            storeList.add((Store)ioo);
        }
        return storeList;
    }

    public String getName() {
        return (String)_data.get("name");
    }
}
