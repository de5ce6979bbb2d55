/*
 * Defines a checked exception that can also carry an error map; setting that map marks the
 * exception as coming from the server.
 */
package io.sencha.messaging;

import java.util.Map;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;
    private Map<String, Object> _errorObject;
    private boolean _serverOriginated = false;

    public ServiceException () {}
    public ServiceException (String message) {
        super(message);
    }

    public void setErrorObject (Map<String, Object> errorObject) {
        this._errorObject = errorObject;
        // Setting any map, even null, sets this flag, and nothing clears it again.
        this._serverOriginated = true;
    }

    public Map<String, Object> getErrorObject () {
        return this._errorObject;
    }

    public boolean isServerOriginated () {
        return this._serverOriginated;
    }

}
