/*
 * Represents a remote Ext.io.Version. It loads a version by id, deploys or undeploys it through
 * synchronous VersionService calls that send only its id, and exposes its related app and its tag.
 */
package io.sencha;

import io.sencha.messaging.ServiceException;
import io.sencha.object.IoObject;

import java.util.ArrayList;
import java.util.Map;

public class Version extends IoObject {

    public static final String VERSION_CLASS = "Ext.io.Version";

    public static Version get(String id) throws ServiceException {
        return (Version)IoObject.getObject(VERSION_CLASS, id);
    }

    public Version() {
        super();
    }

    public Version(String id, Map<String, Object> data) {
        super(VERSION_CLASS, id, data);
    }


    /**
     * The reply is not checked, so the caller sees a failure only when the call throws a
     * ServiceException.
     */
    public void deploy() throws ServiceException {
        Proxy versionService = Io.messaging.getService("VersionService");
        ArrayList<Object> callParams = new ArrayList<Object>();
        callParams.add(getId());
        versionService.callSynchronous("subscriber", "deploy", callParams);
    }


    /**
     * Mirrors deploy, sending the same single id argument to the undeploy method.
     */
    public void undeploy() throws ServiceException {
        Proxy versionService = Io.messaging.getService("VersionService");
        ArrayList<Object> callParams = new ArrayList<Object>();
        callParams.add(getId());
        versionService.callSynchronous("subscriber", "undeploy", callParams);
    }


    public App getApp() throws ServiceException {
        return (App)getRelatedObject("Ext.io.App", null, null);
    }


    /**
     * The tag is read from the data's version entry and is null when that entry is absent.
     */
    public String getTag() {
        return (String)_data.get("version");
    }
}
