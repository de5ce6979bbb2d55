package io.sencha.naming;

import io.sencha.Config;
import io.sencha.Io;
import io.sencha.Proxy;
import io.sencha.messaging.ServiceException;
import io.sencha.util.UUIDGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Naming Service API
 *
 * The Naming Service is responsible for getting the service descriptor and other
 * naming related tasks.
 */
public class Naming {
  /**
   * The configuration for this service.
   */
  private Config _config;

  /**
   * The constructor for the Naming API.
   */
  public Naming(Config config) {
    this._config = config;
  }

  /**
   * Generates a deviceId
   */
  public String generateDeviceId() { return UUIDGenerator.generate(); }

  /**
   * Gets the service descriptor of a named service.
   */
  public Map<String,Object> getServiceDescriptor(String serviceName) throws ServiceException {
    //
    // The RegistryRpcService will be bootstrapped.
    //
    HashMap<String, Object> descriptor = new HashMap<String, Object>();
    // The registry cannot be asked for its own descriptor, so this one is built locally on every
    // call.
    descriptor.put("kind", "rpc");
    descriptor.put("style", "subscriber");
    ArrayList<String> methods = new ArrayList<String>();
    methods.add("getServiceDescriptor");
    // The methods list names the call made on the proxy below.
    descriptor.put("methods", methods);
    ArrayList<String> depends = new ArrayList<String>();
    depends.add("MessagingService");
    depends.add("RegistryService");
    descriptor.put("depends", depends);

    //
    // Retrieve service descriptors for all services except the RegistryRpcService
    // which is bootstrapped.
    //
    if (serviceName.equals("RegistryRpcService")){
      return descriptor;
    } else {
      // A new Proxy is built on each call. Every service except the registry is resolved remotely.
      Proxy proxy = new Proxy("RegistryRpcService", descriptor, Io.messaging.getRpc());
      return proxy.getServiceDescriptor(serviceName);

    }
  }
}
