package io.sencha.naming;

import com.google.gson.Gson;

import io.sencha.Io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Storage class for Sencha IO Ids (device id) along with cookies for
 * maintaining user sessions.
 */
public class IDStore implements Serializable {

  /**
   * The file name is resolved under fileDirectory, so with "./" the path becomes
   * ".//SIOSessionStore.obj".
   */
  public static final String defaultFilename = "SIOSessionStore.obj";

  private String _filePath;

  private HashMap<String,String> _cookieStore;
  private HashMap<String,Object> _localStore;
  private HashMap<String,Object> _sessionStore;
  private HashMap<String,Object> _configStore;

  private boolean _memoryStore = false;

  /**
   * The serial version UID used when serializing the store to disk.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The default file directory for session data
   */
  private static final String fileDirectory = "./";

  /**
   * This function creates the new object with the defaultFilePath (SIOSessionStore.obj). It
   * first tries to load from this file and if it cannot, then it
   * will use a new object.
   */
  public IDStore() {
    // Any load failure (missing file, unreadable stream, class mismatch) leaves an empty store
    // instead of throwing.
    this._filePath = defaultFilename;

    IDStore is;
    try {
      is = loadFromFile(this._filePath);
    } catch (Exception ex) {
      //
      // We were not able to load things from the file, so start empty.
      //
      this._cookieStore = new HashMap<String,String>();
      this._localStore = new HashMap<String,Object>();
      this._sessionStore = new HashMap<String,Object>();
      this._configStore = new HashMap<String,Object>();
      return;
    }

    // Only the four maps are taken from the loaded copy, so _filePath stays as set here and
    // _memoryStore starts false.
    this._cookieStore = is._cookieStore;
    this._localStore = is._localStore;
    this._sessionStore = is._sessionStore;
    this._configStore = is._configStore;
  }

  public static enum StoreType { Cookie, Local, Session, Config };

  /**
   * This function creates the new object.  It first tries to load from the 
   * filepath parameter and if it cannot, then it
   * will use a new object.
   */
  public IDStore(String filePath) {
    // If filePath cannot be loaded, the contents of the default file (or empty maps) are used
    // instead.
    IDStore is;
    try {
      is = loadFromFile(filePath);
    } catch (Exception ex) {
      //
      // We were not able to load things from the file, so fall back to
      // the default store.
      //
      is = new IDStore();
    }

    // The path is set after the fallback, so the next save writes the fallback contents to
    // filePath, not to the default file.
    this._filePath = filePath;
    this._cookieStore = is._cookieStore;
    this._localStore = is._localStore;
    this._sessionStore = is._sessionStore;
    this._configStore = is._configStore;
  }

  /**
   * Set to true if we should not save things to disk
   */
  public void setMemoryStore(boolean ms) {
    this._memoryStore = ms;
  }

  /**
   * A missing file throws FileNotFoundException so that both constructors take their fallback
   * path.
   */
  private static IDStore loadFromFile(String filepath) throws FileNotFoundException, IOException, ClassNotFoundException {
    File f = new File(fileDirectory +"/"+filepath);
    if (f.exists()) {
      FileInputStream fis = new FileInputStream(f);
      ObjectInputStream ois = new ObjectInputStream(fis);
      IDStore ss = (IDStore) ois.readObject();
      ois.close();
      return ss;
    }
    else throw new FileNotFoundException("File (" + filepath + ") not found");
  }

  /**
   * Writes the store to disk unless it is a memory-only store.
   */
  public void save() {
    // Every mutator calls save, so each change rewrites the whole object to the file.
    if(!_memoryStore){
      Io.debug("Committing idstore changes to disk");
      //
      // We save if our memorystore flag is not set.  If it is set then we do
      // not save anywhere.
      //
      File f = new File(fileDirectory);
      f.mkdirs();
      
      f = new File(fileDirectory+"/"+this._filePath);
      try {
        if (!f.exists()) f.createNewFile();
        // false truncates the file, so the file only ever holds the latest snapshot.
        FileOutputStream fos = new FileOutputStream(f, false);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(this);
        oos.close();
      } catch (Exception e) {
        // Failures are only logged; callers are never told that the change was not written.
        Io.error("Exception ("+ e.toString() +") encountered during IDStore save");
      }
    }
  }

  public boolean hasItem(StoreType storeType, String key) {
    boolean hasItem = false;

    switch(storeType) {
      case Cookie: hasItem = _cookieStore.containsKey(key); break;
      case Local: hasItem = _localStore.containsKey(key); break;
      case Session: hasItem = _sessionStore.containsKey(key); break;
      case Config: hasItem = _configStore.containsKey(key); break;
    }

    return hasItem;
  }

  /**
   * Values are always Strings here, so the Cookie map, which only holds Strings, can share this
   * path.
   */
  public void setItem(StoreType storeType, String key, String value) {

    switch(storeType) {
      case Cookie: _cookieStore.put(key, value); break;
      case Local: _localStore.put(key, value); break;
      case Session: _sessionStore.put(key, value); break;
      case Config: _configStore.put(key, value); break;
    }

    this.save();
  }

  /**
   * Returns null both for an absent key and for a stored null.
   */
  public Object getItem(StoreType storeType, String key) {
    Object o = null;

    switch(storeType) {
      case Cookie: o = _cookieStore.get(key); break;
      case Local: o = _localStore.get(key); break;
      case Session: o = _sessionStore.get(key); break;
      case Config: o = _configStore.get(key); break;
    }

    return o;
  }

  public void removeItem(StoreType storeType, String key) {

    switch(storeType) {
      case Cookie: _cookieStore.remove(key); break;
      case Local: _localStore.remove(key); break;
      case Session: _sessionStore.remove(key); break;
      case Config: _configStore.remove(key); break;
    }

    this.save();
  }

  /**
   * Local key scheme: className "Device" gives "sencha.io.Device.id".
   */
  public String getId(String className) {
    String storeKey = "sencha.io." + className+".id";
    return (String) _localStore.get(storeKey);
  }

  public String getKey(String className) {
    String storeKey = "sencha.io." + className+".key";
    return (String) _localStore.get(storeKey);
  }

  /**
   * The cookie key is "<className>.key" with no prefix, unlike getKey's
   * "sencha.io.<className>.key" in the local store.
   */
  public String getSID(String className){
    String cookieKey = className + ".key";
    return _cookieStore.get(cookieKey);
  }

  public void setId(String className, String id) {
    Io.debug("setting " + className +" id to "+id);
    String storeKey = "sencha.io." + className+".id";
    _localStore.put(storeKey, id);
    this.save();
  }

  public void setKey(String className, String key) {
    String storeKey = "sencha.io." + className+".key";
    _localStore.put(storeKey, key);
    this.save();
  }

  public void setSID(String className, String SID) {
    Io.debug("setting " + className +" sid to "+SID);
    String cookieKey = className + ".key";
    _cookieStore.put(cookieKey, SID);
    this.save();
  }

  /**
   * Cookie and session entries use the unprefixed key and local entries use the prefixed one, so
   * one call clears all three.
   */
  public void remove(String className, String thing) {
    String cookieKey = className + "." + thing;
    String storeKey = "sencha.io." + cookieKey;
    _cookieStore.remove(cookieKey);
    _sessionStore.remove(cookieKey);
    _localStore.remove(storeKey);
    this.save();
  }

  /**
   * A cookie entry always overrides the local store. sdefault stands in only when the cookie key
   * is absent, not when it is present with a null value.
   */
  public String stash(String className, String thing, String sdefault) {
    String cookieKey = className + "." + thing;
    String storeKey = "sencha.io." + cookieKey;

    // Look in the cookie store first for the key.  this always takes
    // precedence.  Only if it is not found there, do we look at sencha.io
    String idInCookie = _cookieStore.containsKey(cookieKey) ? _cookieStore.get(cookieKey) : sdefault;
    String idInStore = (String) _localStore.get(storeKey);

    // Example: no cookie, sdefault "abc", local "xyz": local becomes "abc" and "abc" is returned.
    if (idInCookie != null) {
      if (idInStore != null) {
        if (!idInCookie.equals(idInStore)) {
          _localStore.put(storeKey, idInCookie);
        }
      } else {
        _localStore.put(storeKey, idInCookie);
      }
    }

    // Saves even when nothing changed.
    this.save();

    if (idInCookie != null) return idInCookie;
    // Reached only when the cookie lacks the key and sdefault is null.
    if (idInStore != null) return idInStore;
    return null;
  }

  public String getConfigStoreKey(String key) {
    // For example, "app" gives "sencha-io-config-app".
    return "sencha-io-config-" + key;
  }

  public Map<String,Object> getObjectConfig(String key) {
    String configStoreKey = getConfigStoreKey(key);
    String configJSON = (String) this._configStore.get(configStoreKey);
    Gson gson = new Gson();
    // A missing key gives null JSON, so this returns null. Gson fills a raw HashMap, so JSON
    // numbers come back as Double and nested objects come back as maps.
    return gson.fromJson(configJSON, HashMap.class);
  }

  public void setObjectConfig(String key, Map<String,Object> config) {
    String configStoreKey = getConfigStoreKey(key);
    Gson gson = new Gson();
    // The map is stored as a JSON string, so its values need not be Serializable for save.
    String configJSON = gson.toJson(config, HashMap.class);
    this._configStore.put(configStoreKey, configJSON);
    this.save();
  }

  public void removeObjectConfig(String key) {
    String configStoreKey = getConfigStoreKey(key);
    this._configStore.remove(configStoreKey);
    this.save();
  }
}
