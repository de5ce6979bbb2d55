package io.sencha;

import io.sencha.messaging.Envelope;
import io.sencha.messaging.ServiceException;
import io.sencha.object.IoObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An App object, holding the app's data and giving access to its related
 * objects.
 * 
 */
public class App extends IoObject
{
    /**
     * Shared by the whole process. It stays null until setCurrent runs, so getCurrent returns null
     * before then, and so does Channel.find's lookup through it.
     */
    private static App currentApp;

    public final static String APP_CLASS = "Ext.io.App";

    public App()
    {
        super();
    }

    public App(String id, Map<String, Object> data)
    {
        super(APP_CLASS, id, data);
    }

    /**
     * Gets the currently active application
     * 
     * @return currently active application
     */
    public static App getCurrent()
    {
        return currentApp;
    }

    /**
     * Sets the currently active application
     * 
     * @param appConfig
     *            Map containing the config values for an application
     */
    public static void setCurrent(Map<String, Object> appConfig)
    {
        // appConfig must map "_key" to a String and "data" to a Map, or the casts throw
        // ClassCastException. A missing key gives an App whose id or data is null.
        currentApp = new App((String) appConfig.get("_key"), (Map<String, Object>) appConfig.get("data"));
    }

    /**
     * Gets the App instance for the App ID
     * 
     * @param id
     *            the App ID
     * @return the App instance for the App ID
     * @throws ServiceException
     */
    public static App get(String id) throws ServiceException
    {
        return (App) getObject(APP_CLASS, id);
    }

    /**
     * Gets the Group for the App
     * 
     * @return the Group instance for the App
     * @throws ServiceException
     */
    public Group getGroup() throws ServiceException
    {
        return (Group) getRelatedObject("Ext.io.Group", null, null);
    }

    /**
     * Gets a list of Devices for the App
     * 
     * @return List of Devices under App
     * @throws ServiceException
     */
    public List<Device> findDevices(String query) throws ServiceException
    {
        // Every object found under "Ext.io.Device" is cast to Device. An object of any other class
        // makes the loop throw ClassCastException. An empty result gives an empty list.
        List<IoObject> objects = findRelatedObjects("Ext.io.Device", null, null, query);
        ArrayList<Device> devices = new ArrayList<Device>();
        for (IoObject ioo : objects)
        {
            devices.add((Device) ioo);
        }
        return devices;
    }

    /**
     * Gets a list of Channels for the App
     * 
     * @return List of Channels under App
     * @throws ServiceException
     */
    public List<Channel> findChannels(String query) throws ServiceException
    {
        List<IoObject> objects = findRelatedObjects("Ext.io.Channel", null, null, query);

        ArrayList<Channel> channels = new ArrayList<Channel>();
        for (IoObject ioo : objects)
        {
            channels.add((Channel) ioo);
        }
        return channels;
    }

    /**
     * Create a Version
     * 
     * @param filePath
     * @param versionNumber
     * @param description
     * @return Version
     * @throws ServiceException
     */
    public Version createVersion(String filePath, String versionNumber, String description) throws ServiceException, FileNotFoundException
    {
        // The same value tags the uploaded content and becomes the Version's "namespace", so both
        // uses change together.
        String FTYPE = "package";
        File f = new File(filePath);
        FileInputStream fis = new FileInputStream(f);

        // The file is uploaded first. Only the "reference" the upload returns ties the new Version
        // to that stored content.
        Map<String, Object> response = Io.messaging.sendContent(f.getName(), f.length(), this.getId(), FTYPE, fis);

        if ((response != null) && (response.containsKey("reference")))
        {
            String csId = (String) response.get("reference");
            // The extension is the text after the last dot, e.g. "app.v2.zip" gives "zip". A name
            // with no dot gives the whole file name.
            String[] fileParts = f.getName().split("\\.");

            Map<String, Object> optionsData = new HashMap<String, Object>();
            optionsData.put("version", versionNumber);
            optionsData.put("description", description);
            optionsData.put("package", csId);
            optionsData.put("ext", fileParts[fileParts.length - 1]);
            optionsData.put("namespace", FTYPE);
            return (Version) createRelatedObject("createVersion", "Ext.io.Version", optionsData);
        }
        else
        {
            // If the response is null or has no "reference", no Version is created and the failure
            // is unchecked, not a ServiceException.
            throw new RuntimeException("Unexpected Server Response");
        }
    }

    /**
     * Gets the Team for the App
     * 
     * @return the Team instance for the App
     * @throws ServiceException
     */
    public Team getTeam() throws ServiceException
    {
        return (Team) getRelatedObject("Ext.io.Team", null, null);
    }

    /**
     * Returns the currently deployed version
     */
    public Version getDeployedVersion() throws ServiceException
    {

        Proxy appService = Io.messaging.getService("AppService");
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(this.getId());

        Envelope result = appService.callSynchronous("subscriber", "getDeployedVersion", params);
        // This call's payload is read from getValue(), while regenerateSecret reads getResult().
        // The two service methods answer in different parts of the envelope.
        return new Version((String) result.getValue().get("_key"), (Map<String, Object>) result.getValue().get("data"));
    }

    /**
     * Returns the list of versions
     */
    public List<Version> getVersions() throws ServiceException
    {
        List<IoObject> iooVersions = getRelatedObjects("Ext.io.Version", "");
        ArrayList<Version> versions = new ArrayList<Version>();
        for (IoObject ioo : iooVersions)
        {
            versions.add((Version) ioo);
        }
        return versions;
    }

    /**
     * Regenerates the App Secret
     * 
     * @return the new secret
     * @throws ServiceException
     */
    public String regenerateSecret() throws ServiceException
    {

        Proxy appService = Io.messaging.getService("AppService");
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(this.getId());

        Envelope result = appService.callSynchronous("subscriber", "regenerateSecret", params);
        return (String) result.getResult().get("value");
    }

    /**
     * Returns the secret for this App
     * 
     * @return the secret for the App
     */
    public String getSecret()
    {
        // Reads only the locally held data. regenerateSecret does not write to _data, so this can
        // still return the earlier secret.
        return (String) _data.get("secret");
    }

    /**
     * Returns the name for the App
     * 
     * @return the name for the App
     */
    public String getName()
    {
        return (String) _data.get("name");
    }

    /**
     * Returns the short ID for the App
     * 
     * @return the short ID for the App
     */
    public String getShortID()
    {
        return (String) _data.get("shortid");
    }
}
