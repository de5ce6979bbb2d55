/*
 * Represents a remote Ext.io.Team object. Through the inherited related-object helpers it loads
 * teams, creates and lists the team's apps and groups, and lists developers filtered by an owner
 * or member tag, casting the generic results to concrete types. Adding, removing and inviting
 * developers are synchronous requests to the TeamService or TeamManager services, each carrying
 * the team id from the inherited _id field.
 */
package io.sencha;

import io.sencha.messaging.ServiceException;
import io.sencha.object.IoObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Team extends IoObject {

    public final static String TEAM_CLASS = "Ext.io.Team";


    public Team() { }

    public Team(String id, HashMap<String, Object> data) {
        super(TEAM_CLASS, id, data);
    }


    public static Team get(String id) throws ServiceException {
        return (Team)IoObject.getObject(TEAM_CLASS, id);
    }


    /**
     * The first argument names the remote creation method and the second the class of the new
     * object. The cast assumes the created object is an App.
     */
    public App createApp(HashMap<String, Object> data) throws ServiceException {
        return (App)createRelatedObject("createApp", "Ext.io.App", data);
    }


    public Group createGroup(HashMap<String, Object> data) throws ServiceException {
        return (Group)createRelatedObject("createGroup", "Ext.io.Group", data);
    }

    /**
     * Passing true asks for developers tagged owner, and false asks for those tagged member. A
     * single call returns only one of the two groups.
     */
    public List<Developer> getDevelopers(boolean owner) throws ServiceException {
        String tag = owner?"owner":"member";
        List<IoObject> ioObjects = getRelatedObjects("Ext.io.Developer", tag);
        ArrayList<Developer> developers = new ArrayList<Developer>();
        for (IoObject ioo:ioObjects) {
            developers.add((Developer)ioo);
        }
        return developers;
    }


    public List<App> getApps() throws ServiceException {
        // A null tag means the lookup applies no tag filter, so every related app is returned.
        List<IoObject> ioObjects = getRelatedObjects("Ext.io.App", null);
        ArrayList<App> apps = new ArrayList<App>();
        for (IoObject ioo:ioObjects) {
            apps.add((App)ioo);
        }
        return apps;
    }


    public List<Group> getGroups() throws ServiceException {
        List<IoObject> ioObjects = getRelatedObjects("Ext.io.Group", null);
        ArrayList<Group> groups = new ArrayList<Group>();
        for (IoObject ioo:ioObjects) {
            groups.add((Group)ioo);
        }
        return groups;
    }


    /**
     * Shared by addDeveloper and removeDeveloper. It sends the team id and then the developer id,
     * in that order, to the named TeamService method. Any status other than success becomes a
     * ServiceException carrying the reply's description.
     */
    private void manageDeveloper(String method, String id) throws ServiceException {
        Proxy teamService = Io.messaging.getService("TeamService");

        ArrayList<Object> params = new ArrayList<Object>();
        params.add(_id);
        params.add(id);

        HashMap<String, Object> result = teamService.callSynchronous("subscriber", method, params);
        String status = (String)result.get("status");
        if (!status.equals("success")) {
            throw new ServiceException((String)result.get("description"));
        }
    }


    public void addDeveloper(String id) throws ServiceException {
        manageDeveloper("addDeveloper", id);
    }


    public void removeDeveloper(String id) throws ServiceException {
        manageDeveloper("removeDeveloper", id);
    }


    /**
     * Unlike manageDeveloper, this sends one map holding username and org (the team id). It does
     * not inspect the reply, so only an exception from the call itself reaches the caller.
     */
    public void inviteDeveloper(String username) throws ServiceException {
        Proxy teamManager = Io.messaging.getService("TeamManager");
        HashMap<String,Object> paramObj = new HashMap<String, Object>();
        paramObj.put("username", username);
        paramObj.put("org", _id);

        ArrayList<Object> params = new ArrayList<Object>();
        params.add(paramObj);

        teamManager.callSynchronous("subscriber", "inviteDeveloper", params);
    }


    /**
     * Returns null when the data has no name entry. A value that is not a string fails the cast.
     */
    public String getName() {
        return (String)_data.get("name");
    }
}
