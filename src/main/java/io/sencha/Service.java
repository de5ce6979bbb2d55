package io.sencha;

import io.sencha.messaging.ServiceException;
import io.sencha.object.IoObject;

import java.util.Map;

/**
 * Client-side model of "Ext.io.Service" objects, fetched by id through getObject.
 */
public class Service extends IoObject {

    public final static String SERVICE_CLASS = "Ext.io.Service";

    public Service() {super();}

    /** Instantiates a Service object with the given id and data. */
    public Service(String key, Map<String, Object> data) {
        super(SERVICE_CLASS, key, data);
    }

    /** Returns the service Object with the specified id. */
    static public Service get(String id) throws ServiceException {
        return (Service)getObject(SERVICE_CLASS, id);
    }

    /** Returns the team object that this service belongs to. */
    public Team getTeam() throws ServiceException {
        // Fetches the related "Ext.io.Team" object with no filter arguments and casts it to Team.
        return (Team)getRelatedObject("Ext.io.Team", null, null);
    }

}
