/*
 * Wraps a remote object of class Ext.io.Store, loading one by id and searching its related replica
 * objects.
 */
package io.sencha;

import io.sencha.messaging.ServiceException;
import io.sencha.object.IoObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Store extends IoObject {


    public static final String STORE_CLASS = "Ext.io.Store";


    public Store() {
        super();
    }


    public Store(String bucket, String id, HashMap<String, Object> data) {
        super(STORE_CLASS, id, data);
    }


    /**
     * Loads by the given id and does not use this object's own state. The cast assumes getObject
     * yields a Store for STORE_CLASS.
     */
    public Store get(String id) throws ServiceException {
        return (Store)IoObject.getObject(STORE_CLASS, id);
    }


    /**
     * Only the query is given, with both middle filters null. Each result is cast to Replica, and
     * an empty search gives an empty list.
     */
    public List<Replica> findReplicas(String query) throws ServiceException {
        List<IoObject> objReplicas = findRelatedObjects("Ext.io.Replica", null, null, query);
        ArrayList<Replica> replicas = new ArrayList<Replica>();
        for (IoObject obj:objReplicas) {
            replicas.add((Replica)obj);
        }
        return replicas;
    }
}
