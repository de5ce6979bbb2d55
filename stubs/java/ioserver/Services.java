package ioserver;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Sencha.io cloud's services, kept in memory: each service method
 * that the io.sencha SDK calls, over objects {_key, klass, data} that are related to
 * each other with a tag. IoServer carries the envelopes; this class answers them.
 */
class Services {

    /** An error reply: {status: "error", error: {code, message}}. */
    static class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final Map<String, List<String>> DESCRIPTORS = new HashMap<String, List<String>>();

    static {
        DESCRIPTORS.put("RegistryRpcService", Arrays.asList("getServiceDescriptor"));
        DESCRIPTORS.put("TeamManager", Arrays.asList("authenticate", "logoutDeveloper", "inviteDeveloper"));
        DESCRIPTORS.put("TeamService", Arrays.asList("addDeveloper", "removeDeveloper"));
        DESCRIPTORS.put("NamingRpcService", Arrays.asList("get", "find", "update", "destroy", "createRelatedObject",
                "getRelatedObject", "getRelatedObjects", "findRelatedObjects", "getStore"));
        DESCRIPTORS.put("AppService", Arrays.asList("getDeployedVersion", "regenerateSecret", "getChannel"));
        DESCRIPTORS.put("VersionService", Arrays.asList("deploy", "undeploy"));
        DESCRIPTORS.put("GroupManager", Arrays.asList("registerUser", "authenticateUser", "logoutUser",
                "changePassword", "recoverPassword", "resetPassword"));
        DESCRIPTORS.put("PresenceService", Arrays.asList("isConnectedUser"));
        DESCRIPTORS.put("FileService", Arrays.asList("create", "read", "write", "remove", "list", "getFileInfo",
                "share", "rename"));
    }

    private final Gson _gson = new Gson();
    private final IoServer _server;
    private final Map<String, Map<String, Object>> _objects = new LinkedHashMap<String, Map<String, Object>>();
    private final List<String[]> _relations = new ArrayList<String[]>();
    private final Map<String, String> _passwords = new HashMap<String, String>();
    private final Map<String, String> _deviceSids = new HashMap<String, String>();
    private final Map<String, String> _developerSessions = new HashMap<String, String>();
    private final Map<String, String> _userSessions = new HashMap<String, String>();
    private final Map<String, String> _recoveryCodes = new HashMap<String, String>();
    private final List<String> _invitations = new ArrayList<String>();
    private final Map<String, byte[]> _contents = new HashMap<String, byte[]>();
    private final Map<String, Set<String>> _subscriptions = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> _watchers = new HashMap<String, Set<String>>();
    private final Map<String, List<String>> _outboxes = new HashMap<String, List<String>>();
    private final Map<String, Map<String, Object>> _files = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, String> _fileContents = new HashMap<String, String>();

    Services(IoServer server) {
        _server = server;
    }

    /** Adds a developer account that owns the named team; a known developer gets another team. */
    synchronized void addDeveloper(String username, String password, String teamName) {
        Map<String, Object> developer = findOne("Ext.io.Developer", "username", username);
        if (developer == null) {
            developer = create("Ext.io.Developer", map("username", username));
            _passwords.put(key(developer), password);
        }
        relate(key(developer), key(create("Ext.io.Team", map("name", teamName))), "owner");
    }

    // ---- device allocation, presence, content and the outboxes that IoServer delivers

    /** Registers a new device or re-authenticates a known one; adds the app and its group. */
    synchronized String allocate(Map<String, Object> request) {
        String deviceId = (String) request.get("deviceId");
        String deviceSid = (String) request.get("deviceSid");
        Map<String, Object> device = new HashMap<String, Object>();
        if (deviceId != null && deviceSid != null && deviceSid.equals(_deviceSids.get(deviceId))) {
            device.put("authenticate", map("result", deviceSid));
        } else {
            deviceId = key(create("Ext.io.Device", map("connected", false)));
            deviceSid = newId();
            _deviceSids.put(deviceId, deviceSid);
            device.put("register", map("result", map("deviceId", deviceId, "deviceSid", deviceSid)));
        }
        Map<String, Object> result = map("device", device);
        Map<String, Object> app = _objects.get((String) request.get("appId"));
        if (app != null && "Ext.io.App".equals(app.get("klass"))) {
            if (related(deviceId, "Ext.io.App", null).isEmpty()) {
                relate(key(app), deviceId, "");
            }
            data(_objects.get(deviceId)).put("version", data(app).get("version"));
            Map<String, Object> objects = map("app", map("status", "success", "value", app));
            Map<String, Object> group = _objects.get((String) data(app).get("group"));
            if (group != null) {
                objects.put("group", map("status", "success", "value", map("id", key(group), "_key", key(group), "data", data(group))));
            }
            result.put("objects", objects);
        }
        return _gson.toJson(map("status", "success", "result", result));
    }

    /** Checks a device's sid, and marks the device connected. */
    synchronized boolean connect(String deviceId, String deviceSid) {
        if (deviceSid == null || !deviceSid.equals(_deviceSids.get(deviceId))) {
            return false;
        }
        setConnected(deviceId, true);
        return true;
    }

    synchronized void setConnected(String deviceId, boolean connected) {
        Map<String, Object> device = _objects.get(deviceId);
        if (device != null && !Boolean.valueOf(connected).equals(data(device).get("connected"))) {
            data(device).put("connected", connected);
            notifyWatchers(device);
        }
    }

    synchronized String storeContent(byte[] content) {
        String reference = newId();
        _contents.put(reference, content);
        return _gson.toJson(map("reference", reference));
    }

    /** Takes the envelopes (JSON) waiting for the device. */
    synchronized List<String> drain(String deviceId) {
        List<String> outbox = _outboxes.remove(deviceId);
        return outbox != null ? outbox : new ArrayList<String>();
    }

    private void push(String deviceId, Map<String, Object> envelope) {
        if (!_outboxes.containsKey(deviceId)) {
            _outboxes.put(deviceId, new ArrayList<String>());
        }
        _outboxes.get(deviceId).add(_gson.toJson(envelope));
        _server.flush(deviceId);
    }

    // ---- envelopes

    /** Answers an envelope from the device: the reply's JSON, or null where none is due. */
    @SuppressWarnings("unchecked")
    synchronized String handle(String deviceId, Map<String, Object> envelope) {
        String service = (String) envelope.get("service");
        Map<String, Object> msg = (Map<String, Object>) envelope.get("msg");
        Object corrId = msg != null ? msg.remove("corr-id") : null;
        Map<String, Object> reply = map("service", service);
        try {
            if ("CourierService".equals(service)) {
                push((String) envelope.get("to"), map("service", service, "from", deviceId, "msg", msg));
                return null;
            } else if ("ChannelService".equals(service)) {
                channel(deviceId, msg);
            } else if ("NamingEventService".equals(service)) {
                Set<String> watchers = subscribers(_watchers, (String) msg.get("id"));
                if ("on".equals(msg.get("op"))) {
                    watchers.add(deviceId);
                } else {
                    watchers.remove(deviceId);
                }
            } else {
                if (!DESCRIPTORS.containsKey(service)) {
                    throw new Fault("UNKNOWN_SERVICE", "Unknown service " + service);
                }
                reply.put("result", call(deviceId, service + "." + msg.get("method"), (List<Object>) msg.get("args")));
            }
            reply.put("status", "success");
        } catch (Fault f) {
            reply.put("status", "error");
            reply.put("error", map("code", f.code, "message", f.getMessage()));
        } catch (RuntimeException e) {
            reply.put("status", "error");
            reply.put("error", map("code", "UNKNOWN_RPC_ERROR", "message", e.toString()));
        }
        if (corrId == null) {
            return null;
        }
        reply.put("msg", map("corr-id", corrId));
        return _gson.toJson(reply);
    }

    private void channel(String deviceId, Map<String, Object> msg) {
        String queue = (String) msg.get("queue");
        if ("subscribe".equals(msg.get("api"))) {
            subscribers(_subscriptions, queue).add(deviceId);
        } else if ("unsubscribe".equals(msg.get("api"))) {
            subscribers(_subscriptions, queue).remove(deviceId);
        } else {
            for (String subscriber : subscribers(_subscriptions, queue)) {
                push(subscriber, map("service", "ChannelService", "from", deviceId,
                        "msg", map("queue", queue, "data", msg.get("data"))));
            }
        }
    }

    private Set<String> subscribers(Map<String, Set<String>> table, String name) {
        if (!table.containsKey(name)) {
            table.put(name, new LinkedHashSet<String>());
        }
        return table.get(name);
    }

    private void notifyWatchers(Map<String, Object> object) {
        for (String watcher : subscribers(_watchers, key(object))) {
            push(watcher, map("service", "NamingEventService", "msg", map("eventName", "update",
                    "objectClass", object.get("klass"), "objectId", key(object), "data", data(object))));
        }
    }

    // ---- rpc methods

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String deviceId, String method, List<Object> args) throws Fault {
        switch (method) {
        case "RegistryRpcService.getServiceDescriptor": {
            List<String> methods = DESCRIPTORS.get(arg(args, 0));
            if (methods == null) {
                throw new Fault("SERVICE_DESCRIPTOR_LOAD_ERROR", "Unknown service " + arg(args, 0));
            }
            return value(map("kind", "rpc", "style", Arrays.asList("subscriber"), "methods", methods));
        }
        case "TeamManager.authenticate": {
            Map<String, Object> options = (Map<String, Object>) args.get(0);
            Map<String, Object> developer = findOne("Ext.io.Developer", "username", options.get("username"));
            if (developer == null || !_passwords.get(key(developer)).equals(options.get("password"))) {
                throw new Fault("AUTH_FAILED", "Invalid username or password");
            }
            _developerSessions.put(deviceId, key(developer));
            Map<String, Object> result = value(developer);
            result.put("session", map("sid", newId()));
            return result;
        }
        case "TeamManager.logoutDeveloper":
            _developerSessions.remove(deviceId);
            return value(null);
        case "TeamManager.inviteDeveloper": {
            Map<String, Object> options = (Map<String, Object>) args.get(0);
            Map<String, Object> team = object("Ext.io.Team", (String) options.get("org"));
            _invitations.add(options.get("username") + " " + key(team));
            // The invitation only goes to standard output here; no email is sent.
            System.out.println("Invitation (in place of the email): " + options.get("username")
                    + " is invited to join the team " + data(team).get("name"));
            return value(null);
        }
        case "TeamService.addDeveloper":
            relate(key(object("Ext.io.Developer", arg(args, 1))), key(object("Ext.io.Team", arg(args, 0))), "member");
            return value(null);
        case "TeamService.removeDeveloper":
            unrelate(arg(args, 1), arg(args, 0));
            return value(null);
        case "NamingRpcService.get":
            return value(object(arg(args, 0), arg(args, 1)));
        case "NamingRpcService.find": {
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> o : _objects.values()) {
                if (o.get("klass").equals(arg(args, 0)) && matches(o, arg(args, 1))) {
                    found.add(o);
                }
            }
            return value(found);
        }
        case "NamingRpcService.update": {
            Map<String, Object> o = object(arg(args, 0), arg(args, 1));
            data(o).putAll((Map<String, Object>) args.get(2));
            notifyWatchers(o);
            return value(o);
        }
        case "NamingRpcService.destroy": {
            String id = key(object(arg(args, 0), arg(args, 1)));
            _objects.remove(id);
            for (Iterator<String[]> it = _relations.iterator(); it.hasNext(); ) {
                String[] r = it.next();
                if (r[0].equals(id) || r[1].equals(id)) {
                    it.remove();
                }
            }
            return value(null);
        }
        case "NamingRpcService.createRelatedObject": {
            Map<String, Object> parent = object(arg(args, 0), arg(args, 1));
            String kind = arg(args, 2).substring("create".length());
            Map<String, Object> data = new LinkedHashMap<String, Object>((Map<String, Object>) args.get(3));
            if (kind.equals("App")) {
                data.put("secret", newId().replace("-", ""));
                data.put("shortid", newId().substring(0, 8));
            }
            Map<String, Object> o = create("Ext.io." + kind, data);
            relate(key(parent), key(o), kind.equals("Team") ? "owner" : "");
            return value(o);
        }
        case "NamingRpcService.getRelatedObject": {
            Map<String, Object> o = object(arg(args, 0), arg(args, 1));
            if (arg(args, 3) != null) {
                return value(object(arg(args, 2), arg(args, 3)));
            }
            List<Map<String, Object>> found = related(key(o), arg(args, 2), arg(args, 4));
            if (!found.isEmpty()) {
                return value(found.get(0));
            }
            String shortName = arg(args, 2).substring("Ext.io.".length()).toLowerCase();
            return value(object(arg(args, 2), (String) data(o).get(shortName)));
        }
        case "NamingRpcService.getRelatedObjects":
            return value(related(key(object(arg(args, 0), arg(args, 1))), arg(args, 2), arg(args, 3)));
        case "NamingRpcService.findRelatedObjects": {
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> o : related(key(object(arg(args, 0), arg(args, 1))), arg(args, 2), arg(args, 4))) {
                if ((arg(args, 3) == null || arg(args, 3).equals(key(o))) && matches(o, arg(args, 5))) {
                    found.add(o);
                }
            }
            return value(found);
        }
        case "NamingRpcService.getStore": {
            Map<String, Object> user = object("Ext.io.User", arg(args, 0));
            Object name = ((Map<String, Object>) args.get(1)).get("name");
            Map<String, Object> store = null;
            for (Map<String, Object> s : related(key(user), "Ext.io.Store", null)) {
                if (data(s).get("name").equals(name)) {
                    store = s;
                }
            }
            if (store == null) {
                store = create("Ext.io.Store", map("name", name, "user", key(user)));
                relate(key(user), key(store), "");
                for (Map<String, Object> group : related(key(user), "Ext.io.Group", null)) {
                    relate(key(group), key(store), "");
                }
            }
            boolean replicated = false;
            for (Map<String, Object> replica : related(key(store), "Ext.io.Replica", null)) {
                replicated |= deviceId.equals(data(replica).get("device"));
            }
            if (!replicated) {
                relate(key(store), key(create("Ext.io.Replica", map("device", deviceId, "store", key(store)))), "");
            }
            return value(store);
        }
        case "AppService.getDeployedVersion": {
            Object version = data(object("Ext.io.App", arg(args, 0))).get("version");
            if (version == null) {
                throw new Fault("NO_DEPLOYED_VERSION", "The app has no deployed version");
            }
            return value(object("Ext.io.Version", (String) version));
        }
        case "AppService.regenerateSecret": {
            String secret = newId().replace("-", "");
            data(object("Ext.io.App", arg(args, 0))).put("secret", secret);
            return value(secret);
        }
        case "AppService.getChannel": {
            Map<String, Object> app = object("Ext.io.App", arg(args, 0));
            Object name = ((Map<String, Object>) args.get(1)).get("name");
            for (Map<String, Object> c : related(key(app), "Ext.io.Channel", null)) {
                if (data(c).get("name").equals(name)) {
                    return value(c);
                }
            }
            Map<String, Object> channel = create("Ext.io.Channel", map("name", name));
            relate(key(app), key(channel), "");
            return value(channel);
        }
        case "VersionService.deploy":
        case "VersionService.undeploy": {
            Map<String, Object> version = object("Ext.io.Version", arg(args, 0));
            for (Map<String, Object> app : related(key(version), "Ext.io.App", null)) {
                if (method.endsWith(".deploy")) {
                    data(app).put("version", key(version));
                } else if (key(version).equals(data(app).get("version"))) {
                    data(app).remove("version");
                }
            }
            return value(null);
        }
        case "GroupManager.registerUser": {
            Map<String, Object> options = (Map<String, Object>) args.get(0);
            Map<String, Object> authuser = (Map<String, Object>) options.get("authuser");
            Map<String, Object> group = object("Ext.io.Group", (String) options.get("groupId"));
            if (member(group, authuser.get("username")) != null) {
                throw new Fault("USER_EXISTS", "The username is taken in this group");
            }
            Map<String, Object> user = create("Ext.io.User", map("username", authuser.get("username"), "email", authuser.get("email")));
            _passwords.put(key(user), (String) authuser.get("password"));
            relate(key(group), key(user), "");
            relate(key(user), key(create("Ext.io.Channel", map("name", "Users/" + key(user)))), "");
            return signIn(deviceId, user);
        }
        case "GroupManager.authenticateUser": {
            Map<String, Object> options = (Map<String, Object>) args.get(0);
            Map<String, Object> authuser = (Map<String, Object>) options.get("authuser");
            Map<String, Object> user = member(object("Ext.io.Group", (String) options.get("groupId")), authuser.get("email"));
            if (user == null || !_passwords.get(key(user)).equals(authuser.get("password"))) {
                throw new Fault("AUTH_FAILED", "Invalid username or password");
            }
            return signIn(deviceId, user);
        }
        case "GroupManager.logoutUser": {
            String user = _userSessions.remove(deviceId);
            if (user != null) {
                unrelate(deviceId, user);
            }
            return value(null);
        }
        case "GroupManager.changePassword": {
            String user = key(object("Ext.io.User", arg(args, 0)));
            if (!_passwords.get(user).equals(arg(args, 1))) {
                throw new Fault("AUTH_FAILED", "The old password does not match");
            }
            _passwords.put(user, arg(args, 2));
            return value(null);
        }
        case "GroupManager.recoverPassword": {
            Map<String, Object> group = object("Ext.io.Group", arg(args, 0));
            Map<String, Object> user = member(group, arg(args, 1) != null ? arg(args, 1) : arg(args, 2));
            if (user == null) {
                throw new Fault("USER_NOT_FOUND", "No such user in this group");
            }
            String code = newId().substring(0, 6);
            _recoveryCodes.put(key(user), code);
            // The recovery code only goes to standard output here; no email is sent to the user.
            System.out.println("Password recovery (in place of the email to " + data(user).get("email") + "): user "
                    + data(user).get("username") + " of group " + data(group).get("name") + ", code " + code);
            return value(null);
        }
        case "GroupManager.resetPassword": {
            Map<String, Object> user = member(object("Ext.io.Group", arg(args, 0)), arg(args, 1));
            if (user == null || arg(args, 2) == null || !arg(args, 2).equals(_recoveryCodes.get(key(user)))) {
                throw new Fault("INVALID_CODE", "The recovery code does not match");
            }
            _recoveryCodes.remove(key(user));
            _passwords.put(key(user), arg(args, 3));
            return value(null);
        }
        case "PresenceService.isConnectedUser": {
            boolean connected = false;
            for (Map<String, Object> device : related(key(object("Ext.io.User", arg(args, 0))), "Ext.io.Device", null)) {
                connected |= Boolean.TRUE.equals(data(device).get("connected"));
            }
            return value(Boolean.toString(connected));
        }
        default:
            if (method.startsWith("FileService.")) {
                return file(deviceId, method.substring("FileService.".length()), args);
            }
            throw new Fault("UNKNOWN_METHOD", "Unknown method " + method);
        }
    }

    /** The FileService: entries {namespace, path, name, dir, type, size, owner} by namespace and path. */
    private Map<String, Object> file(String deviceId, String method, List<Object> args) throws Fault {
        String namespace = arg(args, 0);
        String path = folderPath(arg(args, 1));
        String name = arg(args, 2);
        String id = namespace + ":" + path + name;
        Map<String, Object> entry = _files.get(id);
        if (entry == null && !method.equals("create") && !method.equals("list")) {
            throw new Fault("FILE_NOT_EXISTS", "No file " + path + name + " in " + namespace);
        }
        switch (method) {
        case "create":
            if (entry != null) {
                throw new Fault("FILE_EXISTS", "A file " + path + name + " exists in " + namespace);
            }
            String parentPath = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
            String parentName = path.substring(parentPath.length(), path.length() - 1);
            if (!path.equals("/") && !_files.containsKey(namespace + ":" + parentPath + parentName)) {
                file(deviceId, "create", Arrays.<Object>asList(namespace, parentPath, parentName, true));
            }
            boolean folder = Boolean.TRUE.equals(args.get(3));
            String owner = _developerSessions.containsKey(deviceId) ? _developerSessions.get(deviceId)
                    : _userSessions.containsKey(deviceId) ? _userSessions.get(deviceId) : deviceId;
            _files.put(id, map("namespace", namespace, "path", path, "name", name, "dir", folder, "type", "", "size", "0", "owner", owner));
            if (!folder) {
                setContent(id, arg(args, 4));
            }
            return value(null);
        case "write":
            setContent(id, arg(args, 3));
            return value(null);
        case "read":
            return value(_fileContents.get(id));
        case "getFileInfo":
            return value(entry);
        case "share":
            entry.put("shared", map("targetClass", arg(args, 3), "targetId", arg(args, 4), "actions", arg(args, 5)));
            return value(null);
        case "list": {
            List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> e : _files.values()) {
                if (e.get("namespace").equals(namespace) && e.get("path").equals(path)) {
                    entries.add(map("data", e));
                }
            }
            return value(entries);
        }
        case "remove":
        case "rename": {
            String below = path + name + "/";
            Map<String, Map<String, Object>> moved = new LinkedHashMap<String, Map<String, Object>>();
            for (Iterator<Map<String, Object>> it = _files.values().iterator(); it.hasNext(); ) {
                Map<String, Object> e = it.next();
                String ePath = (String) e.get("path");
                if (e == entry || (e.get("namespace").equals(namespace) && ePath.startsWith(below))) {
                    String eId = namespace + ":" + ePath + e.get("name");
                    it.remove();
                    String content = _fileContents.remove(eId);
                    if (method.equals("rename")) {
                        String newBelow = path + arg(args, 3) + "/";
                        e.put("path", ePath.startsWith(below) ? newBelow + ePath.substring(below.length()) : path);
                        e.put("name", e == entry ? arg(args, 3) : e.get("name"));
                        String newId = namespace + ":" + e.get("path") + e.get("name");
                        moved.put(newId, e);
                        if (content != null) {
                            _fileContents.put(newId, content);
                        }
                    }
                }
            }
            _files.putAll(moved);
            return value(null);
        }
        default:
            throw new Fault("UNKNOWN_METHOD", "Unknown method FileService." + method);
        }
    }

    /** Keeps a file's content, a data URI "data:<type>;base64,<...>", with its type and size. */
    private void setContent(String id, String content) {
        Map<String, Object> entry = _files.get(id);
        entry.put("type", content.substring("data:".length(), content.indexOf(';')));
        entry.put("size", Integer.toString(Base64.getMimeDecoder().decode(content.substring(content.indexOf(',') + 1)).length));
        _fileContents.put(id, content);
    }

    private static String folderPath(String path) {
        String p = path == null ? "/" : path;
        p = p.startsWith("/") ? p : "/" + p;
        return p.endsWith("/") ? p : p + "/";
    }

    // ---- users

    private Map<String, Object> member(Map<String, Object> group, Object usernameOrEmail) {
        for (Map<String, Object> user : related(key(group), "Ext.io.User", null)) {
            if (data(user).get("username").equals(usernameOrEmail) || usernameOrEmail.equals(data(user).get("email"))) {
                return user;
            }
        }
        return null;
    }

    private Map<String, Object> signIn(String deviceId, Map<String, Object> user) {
        _userSessions.put(deviceId, key(user));
        for (Map<String, Object> previous : related(deviceId, "Ext.io.User", null)) {
            unrelate(deviceId, key(previous));
        }
        relate(deviceId, key(user), "");
        Map<String, Object> result = value(user);
        result.put("sid", newId());
        return result;
    }

    // ---- objects and relations

    private Map<String, Object> create(String klass, Map<String, Object> data) {
        Map<String, Object> o = map("_key", newId(), "klass", klass, "data", data);
        _objects.put(key(o), o);
        return o;
    }

    private Map<String, Object> object(String klass, String id) throws Fault {
        Map<String, Object> o = _objects.get(id);
        if (o == null || !o.get("klass").equals(klass)) {
            throw new Fault("OBJECT_NOT_FOUND", "No " + klass + " with id " + id);
        }
        return o;
    }

    private Map<String, Object> findOne(String klass, String field, Object value) {
        for (Map<String, Object> o : _objects.values()) {
            if (o.get("klass").equals(klass) && value != null && value.equals(data(o).get(field))) {
                return o;
            }
        }
        return null;
    }

    private void relate(String id, String otherId, String tag) {
        _relations.add(new String[] { id, otherId, tag });
    }

    private void unrelate(String id, String otherId) {
        for (Iterator<String[]> it = _relations.iterator(); it.hasNext(); ) {
            String[] r = it.next();
            if ((r[0].equals(id) && r[1].equals(otherId)) || (r[1].equals(id) && r[0].equals(otherId))) {
                it.remove();
            }
        }
    }

    /** The objects of the class related to the object, from either end; an empty or null tag matches any. */
    private List<Map<String, Object>> related(String id, String klass, String tag) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (String[] r : _relations) {
            String other = r[0].equals(id) ? r[1] : r[1].equals(id) ? r[0] : null;
            Map<String, Object> o = _objects.get(other);
            if (o != null && o.get("klass").equals(klass) && (tag == null || tag.isEmpty() || tag.equals(r[2]))
                    && !found.contains(o)) {
                found.add(o);
            }
        }
        return found;
    }

    /** A find query: `field: value` terms joined by AND; an empty one matches all. */
    private boolean matches(Map<String, Object> o, String query) {
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        for (String term : query.trim().split("\\s+AND\\s+")) {
            int colon = term.indexOf(':');
            if (colon < 0 || !term.substring(colon + 1).trim().equals(String.valueOf(data(o).get(term.substring(0, colon).trim())))) {
                return false;
            }
        }
        return true;
    }

    // ---- helpers

    private static String key(Map<String, Object> o) {
        return (String) o.get("_key");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> o) {
        return (Map<String, Object>) o.get("data");
    }

    private static String arg(List<Object> args, int i) {
        return args != null && i < args.size() ? (String) args.get(i) : null;
    }

    private static Map<String, Object> value(Object value) {
        return map("value", value);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }
}
