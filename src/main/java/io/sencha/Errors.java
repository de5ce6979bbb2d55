/*
 * Defines the SDK's error codes and turns each one into an Error value holding its code name, a
 * message, a kind and a suggestion. getError switches on the code and builds a new Error on each
 * call; callers read its fields through the getters. Kind is "sio" for platform-side problems and
 * "developer" for caller mistakes, and NETWORK_ERROR uses an empty kind.
 */
package io.sencha;

/**
 * Class for the error codes and error messages
 * 
 */
public class Errors
{

    /**
     * Error codes
     */
    public enum ErrorCodes
    {

        // Service version unknown
        SERVICE_VERSION_UNKNOWN,
        // Network error
        NETWORK_ERROR,
        // Websocket not ready
        WEBSOCKET_NOT_READY,
        /**
         * getError has a case for each constant listed here. A constant added without a matching
         * case makes getError return null.
         */
        UNKNOWN_ERROR, UNKNOWN_RPC_ERROR, PARAM_MISSING, PARAMS_LENGTH_MISMATCH, PARAM_TYPE_MISMATCH, RPC_PARAM_FUNCTION_ERROR, RPC_TIMEOUT, AUTH_REQUIRED, CHANNEL_NAME_MISSING, CHANNEL_APP_ID_MISSING, SERVICE_NAME_MISSING, SERVICE_DESCRIPTOR_LOAD_ERROR, MESSAGE_NOT_JSON, NO_APP_ID, FILE_PARAMS_MISSING, DEVELOPER_NOT_LOGGED_IN, NO_DEVICE_ID, NO_CURRENT_USER, USER_NOT_AUTHENTICATED, PIC_OP_NOT_SUPPORTED, PUSH_NOTIFICATIONS_NOT_SUPPORTED
    }

    /**
     * Function to get error messages from error codes
     */
    public static Error getError(ErrorCodes errorCode)
    {
        // A null errorCode throws NullPointerException here, as switching on a null enum does in
        // Java.
        switch (errorCode)
        {
            case SERVICE_VERSION_UNKNOWN:
                return new Error(errorCode.name(), "The SDK doesn't know which version of the service is to be used",
                        "sio", "If the service name is not misspelt, contact sencha.io support");
            // The kind is the empty string here, unlike every other case, so code that branches on
            // kind should not expect only "sio" or "developer".
            case NETWORK_ERROR:
                return new Error(errorCode.name(), "The request could not be made due to the network being down", "",
                        "Check network connectivity from your device");
            case WEBSOCKET_NOT_READY:
                return new Error(errorCode.name(), "The request could not be made as the websocket is not ready yet",
                        "sio", "The websocket should connect automatically within some time");
            case UNKNOWN_ERROR:
                return new Error(errorCode.name(), "Unknown error", "sio",
                        "Contact sencha.io support with a description of what caused the error");
            case UNKNOWN_RPC_ERROR:
                return new Error(errorCode.name(), "Unknown RPC error", "sio",
                        "Fix the RPC service to return a valid error object");
            case PARAM_MISSING:
                // Messages with tokens such as :name, :actual, :expected, :index or :kind are
                // templates. getError leaves those tokens as written, so any substitution has to
                // happen in the caller.
                return new Error(errorCode.name(), "Mandatory parameter ':name' is missing", "developer",
                        "Provide the required parameter during the method call");
            case PARAMS_LENGTH_MISMATCH:
                return new Error(errorCode.name(),
                        "The method was passed :actual params instead of the expected :expected", "developer",
                        "Check the number of parameters you are passing to the method");
            case PARAM_TYPE_MISMATCH:
                return new Error(errorCode.name(),
                        "Parameter ':name' data type mismatch. Expected ':expected', actual ':actual'", "developer",
                        "Correct the data type of the parameter");
            case RPC_PARAM_FUNCTION_ERROR:
                return new Error(errorCode.name(),
                        "Parameter number :index (:name) is a function, but only the first parameter must be a function",
                        "developer", "Ensure that only the first parameter is a function");
            // The suggestion mentions timeout settings, but nothing in this class reads or
            // enforces a timeout.
            case RPC_TIMEOUT:
                return new Error(
                        errorCode.name(),
                        "RPC request has timed out as there was no reply from the server",
                        "developer",
                        "Check if this was caused by network connectivity issues. If not, the service might be down.  Also, see documentation for Ext.Io.setup (rpcTimeoutDuration, rpcTimeoutCheckInterval) to configure the timeout check");
            case AUTH_REQUIRED:
                return new Error(errorCode.name(), "This request requires an authenticated :kind session", "developer",
                        "Retry the request with a valid session");
            case CHANNEL_NAME_MISSING:
                return new Error(errorCode.name(), "Channel name is missing", "developer", "Provide the channel name");
            // Tagged "sio" while CHANNEL_NAME_MISSING is "developer", which matches its suggestion
            // pointing at the SDK.
            case CHANNEL_APP_ID_MISSING:
                return new Error(errorCode.name(), "Channel appId is missing", "sio",
                        "Potential bug in the SIO SDK, attempting to get a channel without an appId");
            case SERVICE_NAME_MISSING:
                return new Error(errorCode.name(), "Service name is missing", "developer", "Provide the service name");
            case SERVICE_DESCRIPTOR_LOAD_ERROR:
                return new Error(errorCode.name(), "Error loading service descriptor from the server", "developer",
                        "Service name is most likely misspelt. If not, contact sencha.io support");
            case MESSAGE_NOT_JSON:
                return new Error(errorCode.name(), "message is not a JSON object", "developer",
                        "Use a valid JSON object instead of basic data types");
            case NO_APP_ID:
                return new Error(errorCode.name(), "App ID not found", "developer", "Use a valid App ID");
            // The suggestion repeats the message word for word, as PIC_OP_NOT_SUPPORTED below also
            // does.
            case FILE_PARAMS_MISSING:
                return new Error(errorCode.name(), "File or data parameters are missing", "developer",
                        "File or data parameters are missing");
            // Uses the same text that Developer.getCurrent puts in its ServiceException, although
            // that method builds the exception directly rather than through getError.
            case DEVELOPER_NOT_LOGGED_IN:
                return new Error(errorCode.name(), "Developer is not logged in", "developer",
                        "Retry the request after Developer login");
            case NO_DEVICE_ID:
                return new Error(errorCode.name(), "Device ID not found", "sio", "Might be a bug in device allocation");
            case NO_CURRENT_USER:
                return new Error(errorCode.name(), "User ID not found", "developer", "Retry with a valid User ID");
            case USER_NOT_AUTHENTICATED:
                return new Error(errorCode.name(), "User not authenticated", "developer",
                        "Retry the request after User login");
            case PIC_OP_NOT_SUPPORTED:
                return new Error(errorCode.name(), "This class of object does not support picture operations",
                        "developer", "This class of object does not support picture operations");
            case PUSH_NOTIFICATIONS_NOT_SUPPORTED:
                return new Error(errorCode.name(), "Push Notifications are not supported in this execution environment",
                        "sio", "Try building this application as a Packaged ST2 + SIO iOS Application");
            // Unreachable for the constants listed now, since every one of them has a case above.
            default:
                return null;
        }
    }

    /**
     * Class for Error messages
     */
    public static class Error
    {

        /**
         * Inside Errors, the name Error refers to this nested class, not java.lang.Error, and it
         * is a plain value rather than a Throwable. Its fields are set once in the constructor and
         * have no setters.
         */
        private String code;
        private String message;
        private String kind;
        private String suggest;

        public String getCode()
        {
            return code;
        }

        public String getMessage()
        {
            return message;
        }

        public String getKind()
        {
            return kind;
        }

        /**
         * Returns the suggest field under a longer getter name.
         */
        public String getSuggestion()
        {
            return suggest;
        }

        /**
         * Arguments are stored as given with no checks, so a getter returns null only when null
         * was passed in.
         */
        public Error(String code, String message, String kind, String suggest)
        {
            this.code = code;
            this.message = message;
            this.kind = kind;
            this.suggest = suggest;
        }
    }
}
