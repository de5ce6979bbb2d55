/*
 * Declares a ServiceException subtype that carries only a message.
 */
package io.sencha.messaging;

public class RegistrationException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public RegistrationException (String message) {
        super(message);
    }
}
