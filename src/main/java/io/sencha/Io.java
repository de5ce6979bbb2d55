package io.sencha;

import io.sencha.messaging.AuthenticationException;
import io.sencha.messaging.DeviceAllocator;
import io.sencha.messaging.Messaging;
import io.sencha.messaging.ServiceException;
import io.sencha.naming.IDStore;
import io.sencha.naming.Naming;
import io.sencha.object.IoObject;
import io.sencha.util.Callback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Provides the core capabilities to operate in the Io framework.
 * The built in getCurrentXXX() accessors (getCurrentApp, getCurrentDevice, etc)
 * offer access to their respective namesake data objects.  This is 
 * achieved by setting up Io via calling the setup() method which 
 * describes your Io environment.
 */
public class Io {

    public static final String VERSION = "0.7.12";
    // Config object set up in calls to setup()
    private static Config config;
    /**
     * Created by initMessaging during bootUp. It is null until init succeeds.
     */
    public static Messaging messaging;
    public static FileServiceClient fs;

    /**
     * Detected once, at class load.
     */
    public static boolean androidEnvironment;

    /**
     * Reset by setup and shutdown. Set true only at the end of a successful bootUp.
     */
    private static boolean initialized = false;

    // Id store used for storing ids across io sessions
    public static IDStore idStore = new IDStore();
    /**
     * When null, log output goes to standard output instead.
     */
    public static Logger logger;

    private static Config.LogLevelSetting logLevelSetting;

    /**
     * Keyed by object id, so a second registration with the same id replaces the first.
     */
    private static Map<String, IoObject> registeredNamingObjects;

    static {
        // set default as memory store
        idStore.setMemoryStore(true);

        // add file service client
        fs = new FileServiceClient();

        // Placeholder level until init reads the level from the config.
        logLevelSetting = new Config.LogLevelSetting("");
        androidEnvironment = isEnvironmentAndroid();
        registeredNamingObjects = new HashMap<String, IoObject>();
    }

    /**
     * Any one of these runtime properties matching is enough to treat the environment as Android.
     */
    private static boolean isEnvironmentAndroid() {
        Properties p = System.getProperties();
        
        String vendorUrl = p.getProperty("java.vendor.url");
        String vmName = p.getProperty("java.vm.name");
        String vmVendor = p.getProperty("java.vm.vendor");
        String javaVendor = p.getProperty("java.vendor");

        return vendorUrl.equals("http://www.android.com") || vmName.equals("Dalvik") || 
                vmVendor.equals("The Android Project") || javaVendor.equals("The Android Project");
    }

    /**
     * Configures and sets up the singleton Io instance.
     * The instance must be initialized again with init() afterwards.
     *
     * @param setConfig the Config object
     */
    public static synchronized void setup(Config setConfig) {
        // Only stores the config; nothing connects until init.
        config = setConfig;
        // Forces the next init to boot again with the new config.
        initialized = false;
    }

    /**
     * Issues an info log entry.
     *
     * @param message message to log at info level
     */
    public static void info(String message) {
        // Messages below the configured level are dropped. The same rule applies in every log
        // method.
        if (logLevelSetting.logAtLevel(Config.LogLevel.INFO)) {
            if (logger != null) {
                logger.info(message);
            } else {
                System.out.println("INFO: " + message);
            }
        }
    }

    /**
     * Issues a warn log entry.
     *
     * @param message message to log at warn level
     */
    public static void warn(String message) {
        if (logLevelSetting.logAtLevel(Config.LogLevel.WARN)) {
            if (logger != null) {
                logger.warn(message);
            } else {
                System.out.println("WARN: " + message);
            }
        }
    }

    /**
     * Issues a debug log entry.
     *
     * @param message message to log at debug level
     */
    public static void debug(String message) {
        if (logLevelSetting.logAtLevel(Config.LogLevel.DEBUG)) {
            if (logger != null) {
                logger.debug(message);
            } else {
                System.out.println("DEBUG: " + message);
            }
        }
        
    }

    /**
     * Issues an error log entry.
     *
     * @param error message to log at error level
     */
    public static void error(String error) {
        if (logLevelSetting.logAtLevel(Config.LogLevel.ERROR)) {
            if (logger != null) {
                logger.error(error);
            } else {
                System.out.println("ERROR: " + error);
            }
        }
    }

    /** Use this method to bootstrap the Io object. Will set up the app, 
     * device, current group and user according to the configuration.
     * Init is not presumed so you must call init() in order to
     * be able to successfully interact with the Io.
     * 
     * @throws ServiceException
     */
    public static synchronized void init() throws ServiceException {
        // The level is read from the config even when already initialized. setup must have been
        // called first, because config is dereferenced here.
        logLevelSetting = config.getLogLevel();

        if (initialized) {
            warn("Io object has already been initialized");
            return;
        }

        bootUp();

    }

    /**
     * Requires messaging, so it only works after a successful init.
     */
    public static void shutdown() {
        // close the transport
        messaging.getTransport().stop();
        initialized = false;
    }
    
    public static void setLogLevel(String level) {
        logLevelSetting = new Config.LogLevelSetting(level);
    }

    /** Boot up will initialise the developer, the user, the app and
     * the device, call the device allocator and, on success, set up the
     * current group and app and start the messaging transport.
     * Returns void
     */
    private static void bootUp() throws ServiceException {

        // initialize the Developer
        initDeveloper();

        // initialize the User
        initUser();

        // initialize the App
        String appId = initApp(); 

        // Init the Device (perform this last)
        Map<String,Object> deviceInfo = initDevice();

        // Call the Device Allocator
        Map<String,Object> response = DeviceAllocator.bootUp(config.getUrl(), appId, true, (String)deviceInfo.get("deviceId"), (String)deviceInfo.get("deviceSid"));

        // Any status other than "success" ends in a ServiceException that carries the response's
        // error.
        if (((String)response.get("status")).compareTo("success") == 0) {

            Map<String,Object> result = (Map<String,Object>)response.get("result");
            Map<String,Object> checkVersion = (Map<String,Object>)result.get("checkVersion");
 
            // An incompatible version stops the boot before any device ids are stored.
            if (checkVersion != null && ((String)checkVersion.get("code")).compareTo("INCOMPATIBLE_VERSIONS") == 0) {
                throw new RuntimeException((String)checkVersion.get("message"));
            }

            // Allocate a device. This device might have been allocated before and, if so, it should match
            // the one in local storage.
            registerDevice((Map<String,Object>)result.get("device"));

            // Group and app are both optional. Each is applied only when present and reported with
            // a "success" status.
            Map<String,Object> objects = (Map<String,Object>)result.get("objects");
            if (objects != null) { 
                // Add group to local store and set the current group.
                Map <String,Object> group = (Map<String,Object>)objects.get("group");
                Map <String,Object> groupValue = group != null ? (Map<String,Object>)group.get("value") : null;
                if (group != null && groupValue != null) {

                    if (((String)group.get("status")).compareTo("success") == 0) {
                        idStore.setId("group", (String)groupValue.get("id"));
                        Group.setCurrent(groupValue);
                    }
                }

                // if found allocate app
                Map<String,Object> app = (Map<String,Object>)objects.get("app");
                if (app != null) {
                    Map<String,Object> appValue = (Map<String,Object>)app.get("value");
                    if (appValue != null) {
                        if (((String)app.get("status")).compareTo("success") == 0) {
                            App.setCurrent(appValue);
                        }
                    }
                }
            }

            // create the messaging object and its transport
            initMessaging();

            // connect to server
            messaging.getTransport().start();

            // Set only after the transport has started, so a failure anywhere above leaves Io
            // uninitialized and init can run again.
            initialized = true;
        } else {
            throw new ServiceException("Device allocation failed (" + response.get("error") + ")");
        }
    }

    /**
     * An authenticated device keeps its stored id and only gets a new sid, while a newly
     * registered device gets both. The authenticate entry is checked first.
     */
    private static void registerDevice(Map<String,Object> map) {
        Map<String, Object> authenticate = (Map<String,Object>)map.get("authenticate");
        Map<String, Object> register = (Map<String,Object>)map.get("register");

        if (authenticate != null && authenticate.get("error") == null) {
            // set sid in local store
            idStore.setSID("device", (String)authenticate.get("result"));
        } else if (register != null && register.get("error") == null) {
            Map<String, Object> result = (Map<String,Object>)register.get("result");
            // set id/sid in local store 
            if (result != null) {
                idStore.setId("device", (String)result.get("deviceId"));
                idStore.setSID("device", (String)result.get("deviceSid"));
            }
        } else { // error case
            // Reports the register error when a register entry exists, otherwise the authenticate
            // error.
            Map<String, Object> error = (Map<String,Object>)(register != null ? register : authenticate).get("error");
            throw new RuntimeException("Register Device Failed : " + error.get("code"));
        }
    }
    
    /** Initialize a developer. Right now they are untracked.
     * Returns void
     */

    private static void initDeveloper() {
        // Check cache to see if there's a developer id
        // This is currently anonymous.
        idStore.stash("developer", "id", null);
    }

    /** Initialize an app. Normally if the app is not in the cache
     * we initialise using the appId from the configuration.
     * Returns appId:string
     */

    private static String initApp() {
        // Check cache to see if there's a valid appId and compare it with
        // the one provided in the configuration, if the one provided in the
        // configuration is different, we delete the stored device and group ids.
        String appId = idStore.getId("app");
        // A changed app id drops the stored device and group ids, which belong to the previous
        // app.
        if(appId != null) {
            if (config.getAppId() != null && config.getAppId().compareTo(appId) != 0) {
                System.out.println("AppId has changed from saved app Id");
                idStore.remove("device", "id");
                idStore.remove("device", "sid");
                idStore.remove("group", "id");
            }
        }

        appId = idStore.stash("app", "id", config.getAppId());
        if (appId == null) {
            throw new RuntimeException("Could not find App Id");
        }
        return appId;

    }

    /** Initialize a device. The device is taken either from the config
     * object or from the Id/SID store.
     * Returns the deviceInfo:Object containing deviceId and deviceSid
     */ 

    private static Map<String,Object> initDevice() throws ServiceException {
        // set to config device or from idStore
        HashMap<String, Object> result = new HashMap<String, Object>();


        // A configured device id overwrites the stored one. The sid is overwritten only when the
        // config has one, but the returned map always carries the config's sid, even when it is
        // null.
        if (config.getDeviceId() != null) {
            idStore.setId("device", config.getDeviceId());
            if (config.getDeviceSid() != null) {
                idStore.setSID("device", config.getDeviceSid());
            }
            result.put("deviceId", config.getDeviceId());
            result.put("deviceSid", config.getDeviceSid());
            debug("Setup provided the device id " + config.getDeviceId());
        } else {
            result.put("deviceId", idStore.getId("device"));
            result.put("deviceSid", idStore.getSID("device"));
        }

        return result;
    }
    
    /** Gets the device messaging server from the Id store or from config
     * and instantiates the messaging object which creates the transport.
     * Returns void
     */

    private static void initMessaging() {
        // Config is refreshed from the id store so that the transport uses the ids set during
        // device allocation.
        config.setUrl(idStore.stash("msg", "server", config.getUrl()));
        config.setDeviceId(idStore.getId("device"));
        config.setDeviceSid(idStore.getSID("device"));
        messaging = new Messaging(config, new Naming(config));
    }

    /** Initializes the user id from the Id store. */
    private static void initUser() {
        idStore.stash("user", "id", null);
    }

    /**
     * Returns the contents of the current content store.
     * Currently always returns null.
     *
     * @return null
     */
    public static List<String> getStoreDirectory() {
        return null;
    }

    /** Returns the current app. */
    public static App getCurrentApp() {
        return App.getCurrent();
    }

    public static Device getCurrentDevice() throws ServiceException {
        return Device.getCurrent();
    }

    public static Group getCurrentGroup() throws ServiceException {
        return Group.getCurrent();
    }

    public static User getCurrentUser() throws ServiceException {
        return User.getCurrent();
    }

    public static Channel getChannel(String name) throws ServiceException {
        return Channel.get(name);
    }

    public static Object getService(String name) throws ServiceException {
        return messaging.getService(name);
    }

    public static void authenticateDeveloper(String username, String password) throws ServiceException, AuthenticationException {
         Developer.authenticate(username, password);
    }
    
    public static Developer getCurrentDeveloper() throws ServiceException {
        return Developer.getCurrent();
    } 

    public static Version getCurrentVersion() throws ServiceException {
        return Device.getCurrent().getVersion();
    }

    /** Returns the IoObject registered for naming events with the given id. */ 
    public static IoObject getNamingEventRegisteredObject(String id) {
        return registeredNamingObjects.get(id);
    }

    /** Subscribes to naming events for the given IoObject. */ 
    public static void registerForNamingEvents(IoObject ioo) {
        // Recorded locally before the "on" message is sent, so later update events for this id can
        // find the object.
        registeredNamingObjects.put(ioo.getId(), ioo);
        on(ioo.getKlass(), ioo.getId(), "update", null);
        debug("Registered for naming events with server.");
    }

    /** UnSubscribes to naming events for the given IoObject. */ 
    public static void unregisterForNamingEvents(IoObject ioo) {
        registeredNamingObjects.remove(ioo.getId());
        un(ioo.getKlass(), ioo.getId(), "update", null);
        debug("Unregistered for naming events with server.");
    }

    /** Sends a naming event message to the server that will cause it to send back
     * an 'on' event for the class and id specified.
     *
     * @param klass - Class of the object the event is registered for.
     * @param id - ID of the object the event is registered for.
     * @param eventName - Name of the event.
     * @param attributes - A map of attributes sent with the message.
     */
    private static void on(String klass, String id, String eventName, Map<String, Object> attributes) {
        sendNamingEventMessage("on", klass, id, eventName, attributes);
    }

    /** Sends a naming event message to the server that will cause it to remove
     * a previous registration of a class and id.
     *
     * @param klass - Class of the object the event is registered for.
     * @param id - ID of the object the event is registered for.
     * @param eventName - Name of the event.
     * @param attributes - A map of attributes sent with the message.
     */
    private static void un(String klass, String id, String eventName, Map<String, Object> attributes) {
        sendNamingEventMessage("un", klass, id, eventName, attributes);

    }

    private static void sendNamingEventMessage(String operation, String klass, String id, String eventName, Map<String, Object> attributes) {
        Map<String, Object> message = new HashMap<String, Object>();

        message.put("op", operation);
        message.put("klass", klass);
        message.put("id", id);
        message.put("eventName", eventName);
        message.put("attributes", attributes);

        // Replies are only logged; errors are never passed back to the caller.
        Callback callback = new Callback() {

            @Override
            public void block(Object error, Object result) {
                if (error != null) {
                    Map<String, Object> errorObj = (Map<String, Object>)error;

                    debug("Error encountered during naming event message: "  + errorObj.get("message"));
                } else {
                    debug("Naming Event Message succeeded");
                }
            }

        };
        
        // Sent asynchronously through the transport, which exists only after init.
        messaging.getTransport().sendToService("NamingEventService", message, callback);

    }
}
