package io.sencha.messaging;

import io.sencha.Group;
import io.sencha.Io;
import io.sencha.Proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The ways a user can authenticate on a group, by name. "senchaio" checks the
 * user's own email or username and password with the GroupManager.
 */
public class AuthStrategies {

    public interface Strategy {
        /** Returns the reply envelope: the user as its value and the user's "sid". */
        Map<String, Object> authenticate(Group group, Map<String, Object> params) throws ServiceException, AuthenticationException;
    }

    public static Map<String, Strategy> strategies = new HashMap<String, Strategy>();

    static {
        strategies.put("senchaio", new Strategy() {
            public Map<String, Object> authenticate(Group group, Map<String, Object> params) throws ServiceException, AuthenticationException {
                Map<String, Object> callParam = new HashMap<String, Object>();
                callParam.put("authuser", params);
                callParam.put("groupId", group.getId());
                callParam.put("provider", "senchaio");

                ArrayList<Object> callParams = new ArrayList<Object>();
                callParams.add(callParam);

                Proxy groupManager = Io.messaging.getService("GroupManager");
                try {
                    return groupManager.callSynchronous("subscriber", "authenticateUser", callParams);
                } catch (ServiceException se) {
                    AuthenticationException ae = new AuthenticationException(se.getMessage());
                    ae.setErrorObject(se.getErrorObject());
                    throw ae;
                }
            }
        });
    }
}
