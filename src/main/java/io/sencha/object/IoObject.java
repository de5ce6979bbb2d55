package io.sencha.object;

import com.google.gson.Gson;

import io.sencha.Channel;
import io.sencha.Io;
import io.sencha.Proxy;
import io.sencha.messaging.Envelope;
import io.sencha.messaging.ServiceException;
import io.sencha.util.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Sencha IO Object, for instance a User, a Team, etc. are
 * all examples.
 */
abstract public class IoObject {
  /**
   * The channel id for the object
   */
  private String _channelId;

  /**
   * The klass of object
   */
  protected String _klass;

  /**
   * The object id
   */
  protected String _id;

  /**
   * The data associated with the object
   */
  protected Map<String, Object> _data;

  /**
   * True if registered for Naming events
   */
  private boolean _registeredForNamingEvents = false;

  /**
   * Called when IoObject is updated
   */
  private Callback _updateCallback = null;

  /**
   * Called when the online/offline presence of the IoObject changes
   */
  private Callback _presenceCallback = null;

  /**
   * Get the kind of IoObject this represents
   */
  public String getKlass(){ return this._klass; }

  /**
   * Constructs a blank IoObject
   */
  protected IoObject(){
    this._klass = null;
    this._id = null;
    this._data = null;
  }

  /**
   * Constructs an IoObject with the given parameters
   */
  protected IoObject(String klass, String id, Map<String, Object> data){
    this._klass = klass;
    this._id = id;
    this._data = data;
  }

  /**
   * Static hash from klass to implementing object type
   */
  protected static HashMap<String, String> _typeMap = new HashMap<String, String>();
  static{
    _typeMap.put("Ext.io.App", "io.sencha.App");
    _typeMap.put("Ext.io.Channel", "io.sencha.Channel");
    _typeMap.put("Ext.io.Developer", "io.sencha.Developer");
    _typeMap.put("Ext.io.Device", "io.sencha.Device");
    _typeMap.put("Ext.io.Group", "io.sencha.Group");
    _typeMap.put("Ext.io.Replica", "io.sencha.Replica");
    _typeMap.put("Ext.io.Store", "io.sencha.Store");
    _typeMap.put("Ext.io.Team", "io.sencha.Team");
    _typeMap.put("Ext.io.User", "io.sencha.User");
    _typeMap.put("Ext.io.Version", "io.sencha.Version");
    _typeMap.put("Ext.io.Service", "io.sencha.Service");
  }

  /**
   * Factory method to instantiate the correct class for ioObjects
   * by looking up the klass name in the type map.
   */
  public static IoObject createIoObject(String klass, String id, Map<String,Object> data){
    try{
      // An unlisted klass gives Class.forName(null), which throws. That failure, like any other
      // here, becomes a RuntimeException with the cause dropped.
      IoObject ioo = (IoObject) Class.forName(IoObject._typeMap.get(klass)).newInstance();
      // Fields are set after construction because newInstance runs the no-argument constructor.
      ioo._klass = klass;
      ioo._id = id;
      ioo._data = data;
      return ioo;
    }catch(Exception e){
      throw new RuntimeException("Unable to instantiate class");
    }
  }

  /**
   * Watch this object for any state change.  When the object state changes in a naming event
   * the update callback is called with the object.
   */
  public void watch(Callback updateCallback, Callback presenceCallback) throws ServiceException {
    // Registration happens first, so if it throws, the callbacks and the flag stay unchanged.
    Io.registerForNamingEvents(this);
    this._updateCallback = updateCallback;
    this._presenceCallback = presenceCallback;
    this._registeredForNamingEvents = true;
  }

  /**
   * Stop watching the object for state change.
   */
  public void ignore() throws ServiceException {
    // If unregistering throws, the old callbacks stay in place.
    Io.unregisterForNamingEvents(this);
    this._updateCallback = null;
    this._presenceCallback = null;
    this._registeredForNamingEvents = false;
  }

  /**
   * Get a given object.  Calls user method get on naming side.
   */
  protected static IoObject getObject(String klass, String id) throws ServiceException {
    Proxy namingRpc = Io.messaging.getNamingRpc();
    ArrayList<Object> args = new ArrayList<Object>();
    args.add(klass);
    args.add(id);
    Envelope e = namingRpc.callSynchronous("subscriber", "get", args);

    try{
      IoObject ioo = (IoObject) Class.forName(IoObject._typeMap.get(klass)).newInstance();

      ioo._klass = klass;
      // The id comes from the argument, and only "data" is taken from the reply.
      ioo._id = id;
      ioo._data = (Map<String,Object>) e.getValue().get("data");
      return ioo;

    }catch(Exception ex){
      throw new RuntimeException("Unable to instantiate class");
    }
  }

  /**
   * Find some objects.  Calls user method find on naming side.
   */
  protected static List<IoObject> findObjects(String klass, String query, int start, int rows) throws ServiceException {
    Proxy namingRpc = Io.messaging.getNamingRpc();
    ArrayList<Object> args = new ArrayList<Object>();
    args.add(klass);
    args.add(query);
    args.add(start);
    args.add(rows);
    Envelope e = namingRpc.callSynchronous("subscriber", "find", args);

    // Any status other than "success" raises ServiceException.
    if(e.getStatus().equals("success")){

      ArrayList<IoObject> results = new ArrayList<IoObject>();
      List<Object> value = (List<Object>) e.getResult().get("value");
      for(Object o : value){
        Map<String,Object> mo = (Map<String,Object>) o;
        // The whole item map, including "_key", becomes the object's data, whereas the
        // related-object methods use only the "data" entry.
        IoObject ioo = IoObject.createIoObject(klass, (String) mo.get("_key"), mo);
        results.add(ioo);
      }
      return results;

    }else{
      throw new ServiceException("NamingRpc method find returned status: " + e.getStatus());
    }
  }

  /**
   * Update the object with the specified data.  Calls user method update on naming side.
   */
  public void update(Map<String, Object> newData) throws ServiceException {
    // Merges locally before sending the full merged map, so a failed call still leaves the local
    // data changed. Blank objects, whose _data is null, throw here.
    _data.putAll(newData);

    Proxy namingRpc = Io.messaging.getNamingRpc();
    ArrayList<Object> params = new ArrayList<Object>();
    Collections.addAll(params, this._klass, this._id, this._data);
    namingRpc.callSynchronous("subscriber", "update", params);
  }

  /**
   * Destroy this object.  Calls user method destroy on naming side.
   */
  public void destroy() throws ServiceException{
    Proxy namingRpc = Io.messaging.getNamingRpc();
    ArrayList<Object> params = new ArrayList<Object>();
    Collections.addAll(params, new String[]{this._klass, this._id});
    namingRpc.callSynchronous("subscriber", "destroy", params);
  }

  /**
   * Create an object and relate it to this object.
   */
  public IoObject createRelatedObject(String method, String klass, Map<String,Object> data) throws ServiceException {
    Proxy namingRpc = Io.messaging.getNamingRpc();
    ArrayList<Object> params = new ArrayList<Object>();
    // The klass argument is not sent and only picks the local class.
    Collections.addAll(params, this._klass, this._id, method, data);

    Envelope result = namingRpc.callSynchronous("subscriber", "createRelatedObject", params);
    Map<String, Object> value = result.getValue();

    return IoObject.createIoObject(klass, (String)value.get("_key"), (Map<String, Object>) value.get("data"));
  }

  /**
   * Get a related object.
   */
  public IoObject getRelatedObject(String klass, String id, String tag) throws ServiceException {
    Proxy namingRpc = Io.messaging.getNamingRpc();
    ArrayList<Object> params = new ArrayList<Object>();
    Collections.addAll(params, new String[]{this._klass, this._id, klass, id, tag});

    Envelope result = namingRpc.callSynchronous("subscriber", "getRelatedObject", params);
    Map<String, Object> value = result.getValue();

    // The class comes from the server's "klass", not from the klass argument.
    return IoObject.createIoObject((String)value.get("klass"), (String)value.get("_key"), (Map<String, Object>) value.get("data"));
  }

  /**
   * Get related objects.
   */
  public List<IoObject> getRelatedObjects(String klass, String tag) throws ServiceException {
    Proxy namingRpc = Io.messaging.getNamingRpc();
    ArrayList<Object> params = new ArrayList<Object>();
    Collections.addAll(params, new String[]{this._klass, this._id, klass, tag});

    Envelope result = namingRpc.callSynchronous("subscriber", "getRelatedObjects", params);
    List<IoObject> objects = new ArrayList<IoObject>();
    ArrayList<Map<String,Object>> values = (ArrayList<Map<String, Object>>) result.getResult().get("value");

    for(Map<String,Object> value : values) {
      // Each item's class comes from the klass argument, unlike findRelatedObjects, which uses
      // each item's "klass".
      IoObject ioObject = IoObject.createIoObject(klass, (String) value.get("_key"), (Map<String,Object>) value.get("data"));
      objects.add(ioObject);
    }

    return objects;
    
  }

  /**
   * Find related objects
   */
  public List<IoObject> findRelatedObjects(String klass, String id, String tag, String query) throws ServiceException {
    Proxy namingRpc = Io.messaging.getNamingRpc();
    ArrayList<Object> params = new ArrayList<Object>();
    Collections.addAll(params, new String[]{this._klass, this._id, klass, id, tag, query});

    Envelope result = namingRpc.callSynchronous("subscriber", "findRelatedObjects", params);
    List<IoObject> objects = new ArrayList<IoObject>();
    List<Map<String,Object>> values = (List<Map<String,Object>>) result.getResult().get("value");

    for (Map<String,Object> value : values){
      IoObject ioObject = IoObject.createIoObject((String)value.get("klass"), (String)value.get("_key"), (Map<String,Object>) value.get("data"));
      objects.add(ioObject);
    }

    return objects;
  }

  /**
   * Gets the object's id
   */
  public String getId() {
    return this._id;
  }

  /**
   * Gets a string representation of the object.
   */
  @Override
  public String toString() {
    Gson gson = new Gson();
    return gson.toJson(this, IoObject.class);
  }

  /**
   * Get the channel id for this object
   */
  public String getChannelId() throws ServiceException {
    // The channel id is cached after the first lookup and never refreshed.
    if(this._channelId != null){
      return this._channelId;
    }

    // The id and tag are null, so the server picks the channel. A non-Channel reply throws
    // ClassCastException.
    Channel channel = (Channel) this.getRelatedObject("Ext.io.Channel", null, null);
    this._channelId = channel.getId();

    return this._channelId;
  }

  /**
   * Get some arbitrary data attached to this object
   */
  public Object getAttribute(String key){
    return this._data.get(key);
  }

  /**
   * Set some arbitrary data attached to this object
   */
  public void setAttribute(String key, Object value){
     this._data.put(key, value);
  }

  /**
   * Set the callback function for when the object is updated
   */
  public void setUpdateCallback(Callback updateCallback){
    this._updateCallback = updateCallback;
  }

  /**
   * Set the callback function for when the object presence is changed. Pertains only to DEVICE/USER
   */
  public void setPresenceCallback(Callback presenceCallback){
    
    // Only User and Device accept a presence callback. A null _klass throws NullPointerException.
    if(this._klass.equals("Ext.io.User") || this._klass.equals("Ext.io.Device")) {
      this._presenceCallback = presenceCallback;
    } else {
      throw new RuntimeException("Presence Callback not valid for Io Object type : " + this._klass);
    }
  }

  /**
   * Applies data received from the server, then fires the update callback and,
   * if the connected state changed, the presence callback.
   */
  public void remoteUpdate(Map<String,Object> updateData){

    Boolean connectedState = false;
    final String CONNECTED_KEY = "connected";
    boolean firePresenceCallback = false;
    boolean hasPreviousConnectionState = false;
    Boolean previousConnectedState = false;

    // The previous state is read before merging, so the comparison below uses the old value.
    if(this._data.containsKey(CONNECTED_KEY)){

      Object o = this._data.get(CONNECTED_KEY);

      if(o instanceof Boolean){
        hasPreviousConnectionState = true;
        previousConnectedState = (Boolean) o;
      } else {
        throw new RuntimeException("Connected value not stored as Boolean");
      }

    }

    // A non-Boolean "connected" throws after earlier keys have already been merged.
    for (String key : updateData.keySet()){

      this._data.put(key,updateData.get(key));

      if(key.equals(CONNECTED_KEY)){
        Object o = this._data.get(CONNECTED_KEY);

        if(o instanceof Boolean){
          connectedState = (Boolean) o;
        } else {
          throw new RuntimeException("Connected value not stored as Boolean");
        }

        // Fires when no previous state existed or the value changed. For example, true to true
        // does not fire, and true to false fires with false.
        if((hasPreviousConnectionState && !connectedState.equals(previousConnectedState)) || !hasPreviousConnectionState){

          firePresenceCallback = true;

        }
      }
    }

    // Receives only updateData, not the merged data, and fires even when updateData is empty.
    if(this._updateCallback != null) this._updateCallback.block(this, updateData);
    if(firePresenceCallback && this._presenceCallback != null) this._presenceCallback.block(this, connectedState);
  }
}
