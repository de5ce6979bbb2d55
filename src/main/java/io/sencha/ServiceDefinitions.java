/*
 * Holds a public static map from service name to a version string, filled by the static block
 * below when the class is first loaded. Every entry maps to the same version string. The map is
 * neither final nor wrapped, so any caller can read, add or replace entries directly, and those
 * changes are seen by all later readers in the process.
 */
package io.sencha;

import java.util.HashMap;

public class ServiceDefinitions {
    /**
     * The field initializer runs before the static block, so the map exists before the block fills
     * it.
     */
    public static HashMap<String, String> serviceVersions = new HashMap<String, String>();
    
    static {
        // Keys are case-sensitive service names. A repeated key would overwrite the earlier value
        // without an error.
        serviceVersions.put("AppService","0.7");
        serviceVersions.put("AuthorizationService","0.7");
        serviceVersions.put("AuthProvider","0.7");
        serviceVersions.put("ChannelService","0.7");
        serviceVersions.put("CnameVerifierService","0.7");
        serviceVersions.put("ContentService","0.7");
        serviceVersions.put("CourierService","0.7");
        serviceVersions.put("DeployService","0.7");
        serviceVersions.put("DeviceAllocatorService","0.7");
        serviceVersions.put("DynectService","0.7");
        serviceVersions.put("EmailService","0.7");
        serviceVersions.put("GroupManager","0.7");
        serviceVersions.put("GroupService","0.7");
        serviceVersions.put("MessagingService","0.7");
        serviceVersions.put("NamingRpcService","0.7");
        serviceVersions.put("NamingEventService","0.7");
        serviceVersions.put("NamingService","0.7");
        serviceVersions.put("NotificationService","0.7");
        serviceVersions.put("ReaperService","0.7");
        serviceVersions.put("RegistryRpcService","0.7");
        serviceVersions.put("RegistryService","0.7");
        serviceVersions.put("RpcStubService","0.7");
        serviceVersions.put("RpcSubscriberService","0.7");
        serviceVersions.put("SeedDataService","0.7");
        serviceVersions.put("SessionService","0.7");
        serviceVersions.put("StatusService","0.7");
        serviceVersions.put("SyncRpcService","0.7");
        serviceVersions.put("SyncService","0.7");
        serviceVersions.put("TeamManager","0.7");
        serviceVersions.put("TeamService","0.7");
        serviceVersions.put("VersionService","0.7");
        serviceVersions.put("FileService","0.7");
    };
    
}
