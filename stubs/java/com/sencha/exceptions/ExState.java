package com.sencha.exceptions;

/** Stand-in for Sencha Cmd's error type: the launcher prints it as an error and exits 1. */
public class ExState extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExState(String message) {
        super(message);
    }

    public ExState(Throwable cause) {
        super(cause.toString(), cause);
    }
}
