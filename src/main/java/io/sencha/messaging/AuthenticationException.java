/*
 * Signals a failed user authentication as a ServiceException subtype carrying a message.
 */
package io.sencha.messaging;

public class AuthenticationException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException (String message) {
        super(message);
    }
}
