package com.caltanix.sdk;

/**
 * A failure reported by the Nest API: a refused token or a write that did not complete.
 */
public class NestException extends Exception {

    public NestException(String message) {
        super(message);
    }
}
