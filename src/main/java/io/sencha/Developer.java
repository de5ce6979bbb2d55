/*
 * Signs a developer in and out, and reads developer records and their teams. authenticate stores
 * the session id and developer id in Io.idStore. getCurrent needs both to be present; it caches
 * the fetched Developer and refetches when the stored id changes. logout clears both entries, and
 * team lookups and creation go through the related-object calls inherited from IoObject.
 */
package io.sencha;

import io.sencha.messaging.AuthenticationException;
import io.sencha.messaging.Envelope;
import io.sencha.messaging.ServiceException;
import io.sencha.object.IoObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Developer account, which can own or belong to Teams.
 * 
 */
public class Developer extends IoObject
{
    public final static String DEVELOPER_CLASS = "Ext.io.Developer";
    private static Developer currentDeveloper;

    /**
     * Calls TeamManager's authenticate with the "sencha" provider. The developer record comes from
     * the envelope's value and the session id from its result. A ServiceException becomes an
     * AuthenticationException carrying the same message and error object, so callers can tell
     * login failures apart; other exceptions pass through unchanged.
     */
    public static Developer authenticate(String username, String password) throws ServiceException, AuthenticationException
    {
        Proxy teamManager = Io.messaging.getService("TeamManager");

        HashMap<String, Object> authOptions = new HashMap<String, Object>();
        authOptions.put("username", username);
        authOptions.put("password", password);
        authOptions.put("provider", "sencha");

        ArrayList<Object> params = new ArrayList<Object>();
        params.add(authOptions);
        Envelope envelope;
        try
        {
            envelope = teamManager.callSynchronous("subscriber", "authenticate", params);
            Map<String, Object> value = envelope.getValue();
            Developer d = new Developer((String) value.get("_key"), (Map<String, Object>) value.get("data"));
            Map<String, Object> session = (Map<String, Object>) envelope.getResult().get("session");
            Io.idStore.setSID("developer", (String) session.get("sid"));
            Io.idStore.setId("developer", (String) value.get("_key"));
            return d;
        }
        catch (ServiceException se)
        {
            AuthenticationException ae = new AuthenticationException(se.getMessage());
            ae.setErrorObject(se.getErrorObject());
            throw ae;
        }
    }

    public static Developer getCurrent() throws ServiceException
    {
        String developerId = Io.idStore.getId("developer");
        String developerSid = Io.idStore.getSID("developer");
        if (developerId != null && developerSid != null)
        {
            // Refetches when nothing is cached or when the stored id belongs to a different
            // developer than the cached one.
            if (currentDeveloper == null || !developerId.equals(currentDeveloper.getId()))
            {
                currentDeveloper = (Developer) getObject(DEVELOPER_CLASS, developerId);
            }
            return currentDeveloper;
        }
        else
        {
            throw new ServiceException("Developer is not logged in");
        }
    }

    public static Developer get(String id) throws ServiceException
    {
        return (Developer) getObject(DEVELOPER_CLASS, id);
    }

    public Developer()
    {
        super();
    }

    public Developer(String id, Map<String, Object> data)
    {
        super(DEVELOPER_CLASS, id, data);
    }

    /**
     * owner true asks for teams tagged "owner" and false asks for "member". The list keeps the
     * order returned by getRelatedObjects, with each entry cast to Team.
     */
    public List<Team> getTeams(boolean owner) throws ServiceException
    {
        String tag = owner ? "owner" : "member";
        ArrayList<Team> teams = new ArrayList<Team>();
        List<IoObject> objects = getRelatedObjects("Ext.io.Team", tag);
        for (IoObject ioo : objects)
        {
            teams.add((Team) ioo);
        }
        return teams;
    }

    public void createTeam(Map<String, Object> data) throws ServiceException
    {
        createRelatedObject("createTeam", "Ext.io.Team", data);
    }

    public void logout() throws ServiceException
    {
        try
        {
            Proxy proxy = Io.messaging.getService("TeamManager");
            proxy.callSynchronous("subscriber", "logoutDeveloper", null);
        }
        finally
        {
            // These removals run even when the logout call throws, so afterwards getCurrent fails
            // until the next authenticate.
            Io.idStore.remove("developer", "sid");
            Io.idStore.remove("developer", "id");
        }
    }

    public String getUserName()
    {
        return (String) _data.get("username");
    }
}
