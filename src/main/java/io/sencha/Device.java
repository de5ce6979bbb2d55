package io.sencha;

import io.sencha.messaging.Envelope;
import io.sencha.messaging.ServiceException;
import io.sencha.object.IoObject;
import io.sencha.util.Callback;

import java.util.List;
import java.util.Map;

/**
 * A Device instance. Devices can send and receive messages.
 * 
 */
public class Device extends IoObject
{
    public final static String DEVICE_CLASS = "Ext.io.Device";
    private static Device currentDevice;

    public Device()
    {
        super();
    }

    public Device(String key, Map<String, Object> data)
    {
        super(DEVICE_CLASS, key, data);
    }

    public static Device get(String id) throws ServiceException
    {
        return (Device) getObject(DEVICE_CLASS, id);
    }

    public static List<Device> find(String query) throws ServiceException
    {
        return Io.getCurrentApp().findDevices(query);
    }

    public static Device getCurrent() throws ServiceException
    {
        String deviceId = Io.idStore.getId("device");
        if (deviceId == null)
        {
            throw new ServiceException("No Device ID Found");
        }
        // Only the first call fetches and starts listening. Later calls return the cached device
        // even if the stored ID has changed.
        if (currentDevice == null)
        {
            currentDevice = (Device) getObject(DEVICE_CLASS, deviceId);
            // currentDevice is already set, so if receive throws, later calls return the device
            // without subscribing again.
            currentDevice.receive();
        }
        return currentDevice;
    }

    /**
     * Gets the App for a Device
     * 
     * @return instance of the related App
     * @throws ServiceException
     */
    public App getApp() throws ServiceException
    {
        return (App) getRelatedObject(App.APP_CLASS, null, null);
    };

    /**
     * Gets the current User for the device
     * 
     * @return instance of the related User
     * @throws ServiceException
     */
    public User getUser() throws ServiceException
    {
        return (User) getRelatedObject("Ext.io.User", null, null);
    }

    /**
     * Sends a message to this device
     * 
     * @param message
     *            Map containing the message to send
     */
    public void send(Map<String, Object> message)
    {
        // Goes straight to the transport with no extra argument and declares no ServiceException.
        Io.messaging.getTransport().sendToDevice(this._id, message, null);
    }

    /**
     * Listens for messages sent to the Device
     * 
     * @throws ServiceException
     */
    public void receive() throws ServiceException
    {
        // Subscribes to "CourierService" with no object ID. Each incoming value must be a Map. It
        // is wrapped in an Envelope and passed back to pub/sub for dispatch.
        Io.messaging.getPubSub().subscribe("CourierService", null, new Callback()
        {
            public void block(final Object err, final Object val)
            {
                Io.messaging.getPubSub().handleIncoming(new Envelope((Map<String, Object>) val));
            }
        });

    }

    /**
     * Gets the current Version for the device
     * 
     * @return instance of the related Version
     * @throws ServiceException
     */
    public Version getVersion() throws ServiceException
    {
        // The version is picked by this device's "version" data entry, which is null when absent.
        return (Version) getRelatedObject("Ext.io.Version", (String) _data.get("version"), null);
    }
}
