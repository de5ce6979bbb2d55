package io.sencha;

import io.sencha.messaging.ServiceException;
import io.sencha.object.IoObject;

import java.util.HashMap;

/**
 * Client-side model of "Ext.io.Replica" objects, fetched by id through getObject.
 */
public class Replica extends IoObject {

    public final static String REPLICA_CLASS = "Ext.io.Replica";

    public Replica() {super();}

    /** Instantiates a Replica object with the given id and data. */
    public Replica(String key, HashMap<String, Object> data) {
        super(REPLICA_CLASS, key, data);
    }

    /** Returns the replica Object with the specified id. */
    static public Replica get(String id) throws ServiceException {
        return (Replica)getObject(REPLICA_CLASS, id);
    }

}
